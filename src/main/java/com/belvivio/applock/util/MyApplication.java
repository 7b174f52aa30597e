/*
 * Sets up process-wide state when the app starts: it keeps the application context and singleton,
 * starts crash reporting and the ads SDK, and opens the database. initDatabase chooses the
 * database file location, saves it in AppPreferences, then creates and opens the DatabaseHelper.
 * getDatabase returns that helper and creates one itself if the field is still empty.
 */
package com.belvivio.applock.util;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.belvivio.applock.R;
import com.belvivio.applock.util.database.DatabaseHelper;

import io.fabric.sdk.android.Fabric;

/**
 * Application class to initialize different resources required by app.
 */
public class MyApplication extends MultiDexApplication {
    public static final String TAG = MyApplication.class.getSimpleName();
    public static DatabaseHelper database;
    private static Context appContext;
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return MyApplication.appContext;
    }

    /**
     * Creates and opens the helper on first use if initDatabase has not set it, without writing a
     * path first.
     */
    public static DatabaseHelper getDatabase(){
        if(database==null){
            database=DatabaseHelper.getInstance();
            database.openDatabase();
        }
        return database;
    }

    /**
     * When the build_type resource is "beta" the file goes under the external cache directory,
     * otherwise under the app's data directory, and the path is saved before the helper is
     * created. Exceptions are printed and swallowed, so a failed path lookup leaves any earlier
     * stored path in place.
     */
    public static void initDatabase() {
        if (database == null) {
            try {
                if (getAppContext().getResources().getString(R.string.build_type).equals("beta")) {
                    AppUtils.logVerbose("DB_PATH: beta debug");
                    AppPreferences.setDbPath(getAppContext(), getAppContext().getExternalCacheDir().getAbsolutePath() + "/databases/PrimaryDatabase.db");
                } else {
                    AppUtils.logVerbose("DB_PATH: other");
                    AppPreferences.setDbPath(getAppContext(), getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0).applicationInfo.dataDir + "/databases/PrimaryDatabase.db");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            AppUtils.logVerbose("DB_PATH: " + AppPreferences.getDbPath(getAppContext()));
            try {
                // The field is assigned before initDatabase and openDatabase run, so if either
                // throws, database stays non-null and getDatabase returns it without retrying.
                database = DatabaseHelper.getInstance();
                database.initDatabase();
                database.openDatabase();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before any class in them is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because initDatabase and the log helpers it calls read getAppContext.
        MyApplication.appContext = getApplicationContext();
        Fabric.with(this, new Crashlytics());
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        MyApplication.instance = this;
        initDatabase();
    }

}
