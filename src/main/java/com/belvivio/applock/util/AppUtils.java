/*
 * Groups stateless helpers with a few shared static caches used across the app. refreshAppList
 * reloads the lockedPackages and fakedPackages lists from tbl_AppInfoBean, then inserts a row for
 * each launcher activity, built by toContentValues from those lists. getAppInfoList reads the rows
 * back through cursorToAppInfo. The log helpers write only while the logger preference is on, and
 * shouldShowAds combines the stored version JSON, the install time and the app type. Most helpers
 * reach the database and context through MyApplication, so its onCreate must have run first.
 */
package com.belvivio.applock.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.belvivio.applock.R;
import com.belvivio.applock.config.AppConfig;
import com.belvivio.applock.entity.AppInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility class for application repeated utilities. It has methods to resolve direct tasks.
 */
public class AppUtils {
    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );

    /**
     * Maps asset font paths to loaded Typefaces so that getTypeface creates each one only once;
     * Hashtable synchronizes each get and put.
     */
    public static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>(4);
    /**
     * Overwritten by each log helper before use, so it holds the application's resources whenever
     * they log.
     */
    static Resources resources;
    static String logTag = "";
    public static ArrayList<SpannableStringBuilder> spannableCache = new ArrayList<>();
    public static HashMap<Long, Object> objectCache = new HashMap<>();
    /**
     * Hold the package names whose rows are flagged 'true' in tbl_AppInfoBean. refreshAppList
     * rebuilds both lists and toContentValues reads them, so they must be loaded before rows are
     * built.
     */
    public static ArrayList<String> lockedPackages = new ArrayList<>();
    public static ArrayList<String> fakedPackages = new ArrayList<>();

    /**
     * On API 23 and above the ContextCompat path is taken; older releases use the
     * Resources.getColor call that the suppression annotation covers.
     */
    @SuppressWarnings("deprecation")
    public static final int getColorCompat(Context ctx, int id) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= 23) {
            return ContextCompat.getColor(ctx, id);
        } else {
            return ctx.getResources().getColor(id);
        }
    }

    /**
     * Turns a launcher ResolveInfo into a tbl_AppInfoBean row. The flags are written as the
     * strings "true" or "false" because the queries in this class compare against those literals.
     */
    public static ContentValues toContentValues(ResolveInfo info) {
        ContentValues values = new ContentValues();

        // The label is loaded through the application-wide PackageManager, so MyApplication must
        // already hold its context.
        values.put("appname", info.loadLabel(MyApplication.getAppContext().getPackageManager()).toString());
        values.put("pname", info.activityInfo.packageName);
        values.put("icon", info.activityInfo.getIconResource());

        if (lockedPackages.contains(info.activityInfo.packageName))
            values.put("isLocked", "true");
        else
            values.put("isLocked", "false");

        if (fakedPackages.contains(info.activityInfo.packageName))
            values.put("isFaked", "true");
        else
            values.put("isFaked", "false");

        return values;
    }

    /**
     * Reads the cursor's current row, so the caller must position it first. All seven named
     * columns must be in the result, which select * provides in getAppInfoList.
     */
    public static AppInfo cursorToAppInfo(Cursor cursor) {

        AppInfo obj = new AppInfo();

        obj.appName = cursor.getString(cursor.getColumnIndex("appname"));
        obj.packageName = cursor.getString(cursor.getColumnIndex("pname"));
        obj.versionName = cursor.getString(cursor.getColumnIndex("versionName"));
        obj.versionCode = cursor.getString(cursor.getColumnIndex("versionCode"));
        obj.icon = cursor.getString(cursor.getColumnIndex("icon"));
        obj.isLocked = cursor.getString(cursor.getColumnIndex("isLocked"));
        obj.isFaked = cursor.getString(cursor.getColumnIndex("isFaked"));

        return obj;
    }

    /**
     * A new SimpleDateFormat is made on each call with the default locale and time zone, so the
     * same millisecond value can format differently on devices in different zones.
     */
    public static String formatDate(long time, String outputPattern) {
        SimpleDateFormat outputSDF = new SimpleDateFormat(outputPattern);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return outputSDF.format(calendar.getTime());
    }

    public static void refreshAppList() {
        // The lists are cleared and refilled before the insert loop below because toContentValues
        // reads them for each row it builds.
        fakedPackages.clear();
        lockedPackages.clear();
        MyApplication.getDatabase().getWritableDatabase().beginTransaction();
        Cursor lockedCursor = MyApplication.getDatabase().getWritableDatabase().rawQuery("select pname from tbl_AppInfoBean where isLocked = 'true'", null);
        MyApplication.getDatabase().getWritableDatabase().setTransactionSuccessful();
        MyApplication.getDatabase().getWritableDatabase().endTransaction();
        // moveToNext returns false on an empty result, which leaves the list empty.
        while (lockedCursor.moveToNext()) {
            lockedPackages.add(lockedCursor.getString(lockedCursor.getColumnIndex("pname")));
        }
        lockedCursor.close();
        MyApplication.getDatabase().getWritableDatabase().beginTransaction();
        Cursor fakedCursor = MyApplication.getDatabase().getWritableDatabase().rawQuery("select pname from tbl_AppInfoBean where isFaked = 'true'", null);
        MyApplication.getDatabase().getWritableDatabase().setTransactionSuccessful();
        MyApplication.getDatabase().getWritableDatabase().endTransaction();
        while (fakedCursor.moveToNext()) {
            fakedPackages.add(fakedCursor.getString(fakedCursor.getColumnIndex("pname")));
        }
        fakedCursor.close();
        // This transaction stays open across the package query and the whole insert loop, so all
        // the inserts commit together at the end.
        MyApplication.getDatabase().getWritableDatabase().beginTransaction();

        final PackageManager pm = MyApplication.getAppContext().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only activities that answer MAIN with the LAUNCHER category are returned, so an app with
        // no launcher entry gets no row here.
        List<ResolveInfo> packages = pm.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA);

        // Existing rows are kept so their lock and fake flags survive
        for (int i = 0; i < packages.size(); i++) {
            MyApplication.getDatabase().getWritableDatabase().insertWithOnConflict("tbl_AppInfoBean", null, AppUtils.toContentValues(packages.get(i)), SQLiteDatabase.CONFLICT_IGNORE);
        }
        MyApplication.getDatabase().getWritableDatabase().setTransactionSuccessful();
        MyApplication.getDatabase().getWritableDatabase().endTransaction();

    }

    /**
     * Nothing happens when no view has focus, because there is then no window token to hide the
     * keyboard from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getApplicationWindowToken(), 0);
        }
    }

    /**
     * Starts the class with a plain explicit intent and no extra flags, in the given activity's
     * task.
     */
    public static void openActivity(Activity activity, Class<?> requiredClass) {
        Intent intent = new Intent(activity, requiredClass);
        activity.startActivity(intent);
    }

    public static void showToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null message becomes empty because android.util.Log rejects null messages. The app name
     * resource is the tag, and output appears only while AppPreferences.isLogger is true.
     */
    public static void logVerbose(String message) {
        resources = MyApplication.getAppContext().getResources();
        if (message == null)
            message = "";
        if (AppPreferences.isLogger(MyApplication.getAppContext())) {
            Log.v(resources.getString(R.string.app_name), message);
        }
    }

    /**
     * Tries a mailto: view intent with the subject and body URI-encoded. If starting it throws,
     * for example when no app handles mailto:, it falls back to a text/plain ACTION_SEND wrapped
     * in a chooser.
     */
    public static void sendEmail(String recipient, String subject, String body) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("mailto:" + recipient + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getAppContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent email = new Intent(Intent.ACTION_SEND);
            // Put recipient, subject and text into email intent
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            email.putExtra(Intent.EXTRA_TEXT, body);
            email.setType("text/plain");
            MyApplication.getAppContext().startActivity(Intent.createChooser(email, "Choose action").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Returns true only when there is an active network that is connected and reports roaming;
     * with no active network it returns false.
     */
    public static boolean isNetworkRoaming(Context ctx) {
        boolean isNetworkRoaming = false;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            isNetworkRoaming = activeNetwork.isRoaming();
            if (isNetworkRoaming)
                return true;
            else
                return false;
        } else
            return false;
    }

    /**
     * On a cache miss the font is loaded from assets and stored, so later calls with the same path
     * return the same Typeface. If the path is not in assets, createFromAsset throws and nothing
     * is cached.
     */
    public static Typeface getTypeface(Context context, String font) {
        Typeface tf = typefaceCache.get(font);
        if (tf == null) {
            AppUtils.logError("Font path: " + font);
            tf = Typeface.createFromAsset(context.getResources().getAssets(), font);
            typefaceCache.put(font, tf);
        }

        return tf;
    }

    /**
     * Returns every row except this app's own package, grouped by flags in a fixed order: locked
     * and faked, locked only, faked only, then neither, with each group sorted by appname. For
     * example rows A (neither), B (locked) and C (locked and faked) come back as C, B, A. Rows
     * whose flags are anything other than 'true' or 'false' appear in no group.
     */
    public static ArrayList<AppInfo> getAppInfoList() {
        ArrayList<AppInfo> list = new ArrayList<>();
        MyApplication.getDatabase().getWritableDatabase().beginTransaction();
        Cursor lockedAndFaked = MyApplication.getDatabase().getWritableDatabase().rawQuery("select * from tbl_AppInfoBean where (isLocked = 'true' and isFaked = 'true') and pname != 'com.belvivio.applock' order by appname", null);
        Cursor lockedOnly = MyApplication.getDatabase().getWritableDatabase().rawQuery("select * from tbl_AppInfoBean where (isLocked = 'true' and isFaked = 'false') and pname != 'com.belvivio.applock' order by appname", null);
        Cursor fakedOnly = MyApplication.getDatabase().getWritableDatabase().rawQuery("select * from tbl_AppInfoBean where (isLocked = 'false' and isFaked = 'true') and pname != 'com.belvivio.applock' order by appname", null);
        Cursor unmarked = MyApplication.getDatabase().getWritableDatabase().rawQuery("select * from tbl_AppInfoBean where (isLocked = 'false' and isFaked = 'false') and pname != 'com.belvivio.applock' order by appname", null);
        MyApplication.getDatabase().getWritableDatabase().setTransactionSuccessful();
        MyApplication.getDatabase().getWritableDatabase().endTransaction();
        // Each cursor starts before its first row, so one moveToNext per counted row visits rows 0
        // to count-1.
        for (int i = 0; i < lockedAndFaked.getCount(); i++) {
            lockedAndFaked.moveToNext();
            list.add(cursorToAppInfo(lockedAndFaked));
        }
        for (int i = 0; i < lockedOnly.getCount(); i++) {
            lockedOnly.moveToNext();
            list.add(cursorToAppInfo(lockedOnly));
        }
        for (int i = 0; i < fakedOnly.getCount(); i++) {
            fakedOnly.moveToNext();
            list.add(cursorToAppInfo(fakedOnly));
        }
        for (int i = 0; i < unmarked.getCount(); i++) {
            unmarked.moveToNext();
            list.add(cursorToAppInfo(unmarked));
        }
        lockedAndFaked.close();
        lockedOnly.close();
        fakedOnly.close();
        unmarked.close();
        return list;
    }

    /**
     * Same null handling and logger check as logVerbose, at debug level.
     */
    public static void logDebug(String message) {
        resources = MyApplication.getAppContext().getResources();
        if (message == null)
            message = "";
        if (AppPreferences.isLogger(MyApplication.getAppContext())) {
            Log.d(resources.getString(R.string.app_name), message);
        }
    }

    /**
     * Parses the stored version JSON. Before any is saved, AppPreferences supplies a serialized
     * default AppConfig, so Gson always has a document to read.
     */
    public static AppConfig getVersionInfo() {
        Gson gson = new Gson();
        AppConfig appConfig = gson.fromJson(AppPreferences.getAppVersionData(MyApplication.getAppContext()), AppConfig.class);
        return appConfig;
    }

    /**
     * Same as logVerbose at error level; getTypeface uses it to report font paths.
     */
    public static void logError(String message) {
        resources = MyApplication.getAppContext().getResources();
        if (message == null)
            message = "";
        if (AppPreferences.isLogger(MyApplication.getAppContext())) {
            Log.e(resources.getString(R.string.app_name), message);
        }
    }

    /**
     * Ads are shown only when the app type is not "premium", more than adsDelay milliseconds have
     * passed since the stored install time, and adsEnabled is not "false" in any letter case. For
     * example, with adsDelay "60000", install time 1000 and a clock of 62000, 61000 ms have
     * passed, which exceeds 60000. An unset install time of "0" makes the elapsed time equal the
     * clock. Long.parseLong throws NumberFormatException when either value is not a decimal
     * number.
     */
    public static boolean shouldShowAds() {
        long delay = Long.parseLong(AppUtils.getVersionInfo().adsDelay);
        long oldInstalledTime = Long.parseLong(AppPreferences.getAppInstalledTime(MyApplication.getAppContext()));
        long currentTime = System.currentTimeMillis();
        long timePassed = currentTime - oldInstalledTime;
        AppConfig appConfig = AppUtils.getVersionInfo();
        if (!AppPreferences.getAppType(MyApplication.getAppContext()).equals("premium") && timePassed > delay && !appConfig.adsEnabled.equalsIgnoreCase("false")) {
            return true;
        } else {
            return false;
        }
    }

}
