/*
 * Finds the foreground app by scanning the usage-stats event log for the latest move to the
 * foreground, and returns null when usage access is not granted.
 */
package com.belvivio.applock.foreground.usage;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.text.format.DateUtils;

import com.belvivio.applock.foreground.UsageAccessHelper;

public class UsageStatsDetector implements ForegroundDetector {

    @Override
    @TargetApi(21)
    public String getForegroundPackage(Context context) {
        // Stays null without usage access, or when no move to the foreground happened in the
        // window.
        String currentApp = null;
        if (UsageAccessHelper.hasUsageStatsPermission(context)) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // The last app moved to the foreground within the past hour wins.
            UsageEvents usageEvents = usm.queryEvents(time - DateUtils.SECOND_IN_MILLIS * 60 * 60, time);
            // One Event instance is reused, and getNextEvent overwrites its fields on each step.
            UsageEvents.Event event = new UsageEvents.Event();
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                // Events come in time order, so each match overwrites the previous one and the
                // latest remains.
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    currentApp = event.getPackageName();
                }
            }
        }
        return currentApp;
    }
}
