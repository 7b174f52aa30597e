/*
 * Platform checks that pick and gate foreground detection based on usage stats.
 */
package com.belvivio.applock.foreground;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

public class UsageAccessHelper {

    public static boolean isLollipopOrNewer(){
        // KITKAT_WATCH is API 20, so this is true from API 21 up.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH;
    }

    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int usage_stats_mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS
                , android.os.Process.myUid(), context.getPackageName());
        // Only an explicit allow counts, so a default or ignored mode returns false.
        return usage_stats_mode == AppOpsManager.MODE_ALLOWED;
    }
}
