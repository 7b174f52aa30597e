package com.belvivio.applock.entity;

import java.io.Serializable;

/**
 * One row of tbl_AppInfoBean. Every field is a String, including flags and numbers; the flags
 * default to "false".
 */
public class AppInfo implements Serializable
{
	public String appName = "";
    public String packageName = "";
    public String icon = "";
    public String versionName = "";
    public String versionCode = "";
    public String isLocked = "false";
    public String isFaked = "false";
}
