/*
 * Stores the app's settings as single key-value entries in one private SharedPreferences file and
 * reads them back with fixed defaults. Each setter opens an editor, writes one key and calls
 * commit(), which writes synchronously. The boolean-returning setters pass on commit's success
 * flag, and the void ones drop it. A getter and its setter are linked only by sharing a literal
 * key string, so renaming a key in one method without its partner makes the getter fall back to
 * its default. Some methods go through the application context and some through the given context,
 * and both reach the same named file.
 */
package com.belvivio.applock.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.belvivio.applock.config.AppConfig;

/**
 * This class has utility methods to work with app preferences.
 * It enables to save and fetch specific preferences of the application.
 */
public class AppPreferences {

    /**
     * Every accessor in this class uses the same private preferences file named "key".
     */
    public static String getUpdateAvailable(Context ctx) {
        // Returns "no" until setUpdateAvailable has stored a value; the value is a free-form
        // string, not a boolean.
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        return pref.getString("UPDATE_AVAILABLE", "no");
    }

    /**
     * commit() blocks the calling thread until the write reaches storage and returns false if it
     * failed, and that result is what this method returns.
     */
    public static boolean setUpdateAvailable(Context ctx, String value) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("UPDATE_AVAILABLE", value);
        return e.commit();
    }

    /**
     * The commit result is dropped here, so a failed write is not reported; isStealthMode then
     * keeps returning the previous value or false.
     */
    public static void setStealthMode(Context ctx, boolean stealthMode) {
        SharedPreferences pref = ctx.getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("STEALTH_MODE", stealthMode);
        e.commit();
    }

    public static boolean isStealthMode(Context ctx) {
        SharedPreferences pref = ctx.getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
        return pref.getBoolean("STEALTH_MODE", false);
    }

    /**
     * Stores the time as text; AppUtils.shouldShowAds parses it with Long.parseLong, so it must be
     * a decimal count of milliseconds.
     */
    public static boolean setAppInstalledTime(Context ctx, String time) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("APP_INSTALLED_TIME", time);
        return e.commit();
    }

    /**
     * The key includes a trailing space, and isLogger reads the same "logger " string, so both
     * must change together. The AppUtils log helpers check isLogger before each log call.
     */
    public static boolean setLogger(Context ctx, boolean value) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("logger ", value);
        return e.commit();
    }

    /**
     * The default "0" treats an unset install time as the epoch, so elapsed time measured from it
     * equals the current clock value.
     */
    public static String getAppInstalledTime(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        return pref.getString("APP_INSTALLED_TIME", "0");
    }

    /**
     * The key carries a trailing space that any reader has to match exactly.
     */
    public static void setVisible(Context ctx, boolean isVisible) {
        SharedPreferences pref = ctx.getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("isvisible ", isVisible);
        e.commit();
    }

    public static boolean setBaseUri(Context ctx, String value) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("BASE_URI", value);
        return e.commit();
    }

    /**
     * Falls back to a built-in server address when no base URI has been saved.
     */
    public static String getBaseUri(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        return pref.getString("BASE_URI", "https://server.example/rest/");
    }

    public static void setTestAdsOnly(Context ctx, boolean flag) {
        SharedPreferences pref = ctx.getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("TEST_ADS_ONLY", flag);
        e.commit();
    }

    /**
     * Expects a JSON document that AppUtils.getVersionInfo can parse into an AppConfig.
     */
    public static boolean setAppVersionData(Context ctx, String value) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("APP_VERSION_DATA", value);
        return e.commit();
    }

    /**
     * The default is built by serializing a fresh AppConfig with Gson, so callers get parseable
     * JSON even before setAppVersionData has run. Java evaluates that argument before getString,
     * so the serialization happens even when a stored value exists.
     */
    public static String getAppVersionData(Context ctx) {
        Gson gson = new Gson();
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        return pref.getString("APP_VERSION_DATA",gson.toJson(new AppConfig(),AppConfig.class));
    }

    /**
     * Stored and returned as text; getLastUpdatePopupTime yields "0" when no time has been
     * written.
     */
    public static boolean setLastUpdatePopupTime(Context ctx, String time) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("LAST_UPDATE_POPUP_TIME", time);
        return e.commit();
    }

    public static boolean setConsumeAd(Context ctx, boolean consumeAd) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("CONSUME_AD", consumeAd);
        return e.commit();
    }

    public static String getLastUpdatePopupTime(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        return pref.getString("LAST_UPDATE_POPUP_TIME", "0");
    }

    public static void setDisableFingerprint(Context ctx, boolean disableFingerprint) {
        SharedPreferences pref = ctx.getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("DISABLE_FINGERPRINT", disableFingerprint);
        e.commit();
    }

    /**
     * The key is "DB_PATH " with a trailing space, matched by getDbPath;
     * MyApplication.initDatabase writes the database file location here.
     */
    public static boolean setDbPath(Context ctx, String path) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("DB_PATH ", path);
        return e.commit();
    }

    public static boolean isLogger(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        return pref.getBoolean("logger ", false);
    }

    public static boolean setPatternKey(Context ctx, String value) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("PATTERN_KEY", value);
        return e.commit();
    }

    /**
     * Returns an empty string when no path has been stored.
     */
    public static String getDbPath(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        return pref.getString("DB_PATH ", "");
    }

    /**
     * getSecurityPin returns an empty string when nothing has been set.
     */
    public static boolean setSecurityPin(Context ctx, String value) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("SECURITY_PIN", value);
        return e.commit();
    }

    /**
     * Returns an empty string when no pattern has been saved.
     */
    public static String getPatternKey(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        return pref.getString("PATTERN_KEY", "");
    }

    /**
     * Kept as a string; getDisableLock returns "no" when unset.
     */
    public static boolean setDisableLock(Context ctx, String value) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("DISABLE_LOCK", value);
        return e.commit();
    }

    public static String getSecurityPin(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        return pref.getString("SECURITY_PIN", "");
    }

    public static boolean setFakeCrash(Context ctx, String value) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("FAKE_CRASH", value);
        return e.commit();
    }

    public static String getDisableLock(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        return pref.getString("DISABLE_LOCK", "no");
    }

    /**
     * Unlike the other switches, getIntruderAlertSwitch defaults to "yes", so the switch reads as
     * on until a value is stored.
     */
    public static boolean setIntruderAlertSwitch(Context ctx, String value) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("INTRUDER_ALERT_SWITCH", value);
        return e.commit();
    }

    public static String getFakeCrash(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        return pref.getString("FAKE_CRASH", "no");
    }

    /**
     * getAppType defaults to "free". AppUtils.shouldShowAds compares it exactly with "premium", so
     * only that lowercase value suppresses ads.
     */
    public static boolean setAppType(Context ctx, String value) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("APP_TYPE", value);
        return e.commit();
    }

    public static String getIntruderAlertSwitch(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        return pref.getString("INTRUDER_ALERT_SWITCH", "yes");
    }

    public static String getAppType(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("key", Context.MODE_PRIVATE);
        return pref.getString("APP_TYPE", "free");
    }

    /**
     * Reads through the application context like setTestAdsOnly and returns false until a value is
     * stored.
     */
    public static boolean isTestAdsOnly(Context ctx) {
        SharedPreferences pref = ctx.getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
        return pref.getBoolean("TEST_ADS_ONLY",false);
    }

    /**
     * Returns false until setDisableFingerprint stores true.
     */
    public static boolean isDisableFingerprint(Context ctx) {
        SharedPreferences pref = ctx.getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
        return pref.getBoolean("DISABLE_FINGERPRINT",false);
    }

}
