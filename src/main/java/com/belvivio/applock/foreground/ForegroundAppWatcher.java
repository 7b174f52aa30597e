/*
 * Polls the package of the app in the foreground on one background thread and reports it to
 * listeners on the main thread. The constructor picks a detector by platform level, and start
 * builds the executor and the first poll task. Each task dispatches the current package and then
 * schedules the next one. dispatchForeground sends the package to a matching per-package listener,
 * or else to the default listener, and always to the general listener. notifyListener moves every
 * callback onto the main looper.
 */
package com.belvivio.applock.foreground;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belvivio.applock.foreground.usage.ForegroundDetector;
import com.belvivio.applock.foreground.usage.PreLollipopDetector;
import com.belvivio.applock.foreground.usage.UsageStatsDetector;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ForegroundAppWatcher  {

    ScheduledExecutorService executor;
    /**
     * Delay in milliseconds between polls. It is read at every reschedule, so setInterval takes
     * effect on the next scheduled poll.
     */
    int interval = 1000;

    ForegroundDetector detector;
    ForegroundAppWatcher.Listener listener;
    Map<String, ForegroundAppWatcher.Listener> packageListeners = new HashMap<>();
    ForegroundAppWatcher.Listener defaultListener;
    Runnable pollTask;
    /**
     * Bound to the main looper so that every listener callback runs on the UI thread rather than
     * on the executor thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public ForegroundAppWatcher() {
        if (UsageAccessHelper.isLollipopOrNewer()) {
            detector = new UsageStatsDetector();
        } else {
            detector = new PreLollipopDetector();
        }
    }

    // Each run reschedules a fresh task, so polling continues until the executor is shut down.
    private Runnable createPollTask(final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                dispatchForeground(context);
                // The next poll is scheduled only after this dispatch finishes, so polls run a
                // fixed delay apart rather than at a fixed rate.
                executor.schedule(createPollTask(context), interval, TimeUnit.MILLISECONDS);
            }
        };
    }

    private void dispatchForeground(Context context) {
        String foregroundPkg = currentPackage(context);
        boolean exists = false;
        // A null package skips the package and default listeners, yet the general listener below
        // still receives the null.
        if (foregroundPkg != null) {
            for (String pkg : packageListeners.keySet()) {
                if (pkg.equalsIgnoreCase(foregroundPkg)) {
                    exists = true;
                    notifyListener(packageListeners.get(foregroundPkg), foregroundPkg);
                }
            }
            // The default listener fires only when no key matched; for example, with no keys
            // registered, every non-null package goes to it.
            if (!exists && defaultListener != null) {
                notifyListener(defaultListener, foregroundPkg);
            }
        }
        if (listener != null) {
            notifyListener(listener,foregroundPkg);
        }
    }

    public ForegroundAppWatcher setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public ForegroundAppWatcher setListener(ForegroundAppWatcher.Listener listener) {
        this.listener = listener;
        return this;
    }

    public void stop() {
        if (executor != null) {
            // shutdownNow cancels the queued poll, and the null lets a later start build a fresh
            // executor.
            executor.shutdownNow();
            executor = null;
        }
        pollTask = null;
    }

    public ForegroundAppWatcher start(Context context) {
        // The application context is kept rather than the caller's, because the task chain holds
        // it for as long as polling lasts.
        pollTask = createPollTask(context.getApplicationContext());
        executor = new ScheduledThreadPoolExecutor(1);
        executor.schedule(pollTask, interval, TimeUnit.MILLISECONDS);
        return this;
    }

    void notifyListener(final ForegroundAppWatcher.Listener target, final String packageName) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onPackageChanged(packageName);
            }
        });
    }

    public String currentPackage(Context context) {
        // Returns whatever the detector reports, which may be null.
        return detector.getForegroundPackage(context);
    }

    public interface Listener {
        void onPackageChanged(String packageName);
    }


}
