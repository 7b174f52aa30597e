package com.belvivio.applock.config;

/**
 * The version data that VersionChecker fetches and stores. The defaults stand while nothing is
 * stored and parse where the callers parse them. lastUpdated is the fetch time in milliseconds.
 */
public class AppConfig {
    public String latestVersion = "0";
    public String adsDelay = "86400000";
    public String adsEnabled = "true";
    public String updatePopupInterval = "86400000";
    public String privacyPolicyUrl = "";
    public String checkInterval = "3600000";
    public long lastUpdated = 0;
}
