/*
 * Runnable that creates two SQLite tables when they are absent: one row per app keyed by package
 * name with lock and fake flags, and one row per intrusion keyed by its time with photo, type, pin
 * and pattern columns. Both statements go to the database object held by MyApplication; because of
 * IF NOT EXISTS, running it again leaves existing tables and rows as they are.
 */
package com.belvivio.applock.database;

import android.app.Activity;

import com.belvivio.applock.util.MyApplication;

public class DatabaseSetupTask implements Runnable {

    Activity activity;

    public DatabaseSetupTask(Activity activity) {
        this.activity = activity;
    }


    @Override
    public void run() {
        String tbl_AppInfoBean="CREATE TABLE IF NOT EXISTS [tbl_AppInfoBean] (\n[appname] TEXT  NULL,\n" +
                "[pname] TEXT  NOT NULL PRIMARY KEY,\n" +
                "[icon] TEXT  NULL,\n" +
                "[versionName] TEXT  NULL,\n" +
                "[versionCode] TEXT  NULL,\n" +
                "[isLocked] TEXT DEFAULT false NULL,\n" +
                "[isFaked] TEXT DEFAULT false NULL\n)";
        String tbl_Intruders="CREATE TABLE IF NOT EXISTS tbl_intruders " +
                "(INTRUSION_TIME TEXT PRIMARY KEY NOT NULL,PHOTO TEXT NULL," +
                "INTRUSION_TYPE TEXT NULL,SECURITY_PIN TEXT NULL,PATTERN TEXT NULL)";

        try {
            // Both statements share one try, so if the first throws, the second is skipped and the
            // error is only printed.
            MyApplication.getDatabase().executeSql(tbl_AppInfoBean);
            MyApplication.getDatabase().executeSql(tbl_Intruders);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
