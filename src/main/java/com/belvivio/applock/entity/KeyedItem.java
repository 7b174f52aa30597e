/*
 * A serializable content item whose equals and hashCode use only key. Sets and maps therefore
 * treat items with the same key as one.
 */
package com.belvivio.applock.entity;

import java.io.Serializable;

public class KeyedItem implements Serializable
{
	public String key = "";
    public String title = "";
    public String content = "";
    public String image = "";
    public String link = "";
    public String status = "no";

    /**
     * Each equals or hashCode call prints a trace line to standard output.
     */
    @Override
    public boolean equals(Object o) {
        System.out.println("In equals");
        if ( o instanceof KeyedItem) // make sure not null and right type
            return ((KeyedItem)o).key.equals(key);
        else
            return false;
    }

    @Override
    public int hashCode() {
        System.out.println("In hashcode");
        int result = 0;
        result += this.key.hashCode();
        return result;
    }
}
