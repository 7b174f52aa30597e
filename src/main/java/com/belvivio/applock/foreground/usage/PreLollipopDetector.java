package com.belvivio.applock.foreground.usage;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Reports the package of the top activity of the most recent running task. Used below API 21,
 * where getRunningTasks still lists other apps.
 */
public class PreLollipopDetector implements ForegroundDetector {

    @Override
    @SuppressWarnings("deprecation")
    public String getForegroundPackage(Context context) {
        // Stays null when no task is listed.
        String currentApp = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            currentApp = tasks.get(0).topActivity.getPackageName();
        }
        return currentApp;
    }
}
