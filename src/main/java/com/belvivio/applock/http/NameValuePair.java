/*
 * A mutable name and value pair of strings, used for headers and params.
 */
package com.belvivio.applock.http;

public class NameValuePair {
    public String name = "";
    public String value = "";

    public NameValuePair(String name, String value){
        this.name = name;
        this.value = value;
    }
}
