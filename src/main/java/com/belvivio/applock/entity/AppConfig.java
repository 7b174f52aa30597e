package com.belvivio.applock.entity;

import java.io.Serializable;

/**
 * Every field is a String, including flags and numbers, which default to "false" and "0".
 */
public class AppConfig implements Serializable
{
	public String label = "";
    public String description = "";
    public String mode = "0";
    public String secret = "";
    public String delay = "0";
    public String enabled = "false";
    public String hidden = "false";
}
