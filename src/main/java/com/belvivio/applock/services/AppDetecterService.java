/*
 * Runs a background service that watches the foreground app through ForegroundAppWatcher and, when
 * the package is in a stored list, either sends the user home and shows a fake crash or opens
 * MainActivity to confirm a pattern. refreshAppLists loads the locked and faked package names from
 * the database, and onStartCommand reloads them and replaces any running watcher with one whose
 * listener checks each package change. CommandReceiver lets other components reload the lists, set
 * or clear lastAllowedProcess and toggle the two preference flags. ScreenStateReceiver stops
 * watching on screen off and restarts on screen on, and onDestroy unregisters both receivers and
 * sets an alarm to restart the service.
 */
package com.belvivio.applock.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.belvivio.applock.activities.MainActivity;
import com.belvivio.applock.foreground.ForegroundAppWatcher;
import com.belvivio.applock.util.AppPreferences;
import com.belvivio.applock.util.MyApplication;

import java.util.ArrayList;

public class AppDetecterService extends Service {

  /**
   * Current watcher, null until the first start command; replaced on each onStartCommand, stopped
   * on screen off and in onDestroy.
   */
  ForegroundAppWatcher appMonitor;
  String currentProcess = "";
  /**
   * Package the listener lets through without a pattern prompt; static, so it outlives a single
   * service instance. Cleared on screen off and by the fg_app_clear command.
   */
  public static String lastAllowedProcess = "";
  CommandReceiver dbChangeReceiver;
  ScreenStateReceiver screenReceiver;

  /**
   * Both lists are replaced whole by refreshAppLists, and the listener only calls contains on them
   * for each package change.
   */
  ArrayList<String> lockedApps = new ArrayList<String>();
  ArrayList<String> fakedApps = new ArrayList<String>();

  /**
   * Passed to ForegroundAppWatcher.setInterval both when a watcher is created and when the screen
   * turns back on.
   */
  int pollInterval = 500;

  /**
   * Collects pname for rows whose isLocked or isFaked column holds the text 'true', then swaps
   * copies into lockedApps and fakedApps. An empty result leaves that list empty, so no package is
   * locked or faked.
   */
  void refreshAppLists() {
    ArrayList<String> lockedAppsTemp = new ArrayList<String>();
    ArrayList<String> fakedAppsTemp = new ArrayList<String>();

    fakedAppsTemp.clear();
    lockedAppsTemp.clear();

    Cursor rsLockedAppsUpdate, rsFakedAppsUpdate;
    // Both queries are issued inside one transaction that is marked successful and ended before
    // either cursor is read.
    MyApplication.getDatabase().getWritableDatabase().beginTransaction();
    rsLockedAppsUpdate =
        MyApplication.getDatabase().getWritableDatabase().rawQuery(
            "select pname from tbl_AppInfoBean where isLocked = 'true'", null);
    rsFakedAppsUpdate = MyApplication.getDatabase().getWritableDatabase().rawQuery(
        "select pname from tbl_AppInfoBean where isFaked = 'true'", null);
    MyApplication.getDatabase().getWritableDatabase().setTransactionSuccessful();
    MyApplication.getDatabase().getWritableDatabase().endTransaction();

    if (rsLockedAppsUpdate.getCount() > 0) {
      while (rsLockedAppsUpdate.moveToNext()) {
        lockedAppsTemp.add(
            rsLockedAppsUpdate.getString(rsLockedAppsUpdate.getColumnIndex("pname")));
      }
    }
    if (rsFakedAppsUpdate.getCount() > 0) {
      while (rsFakedAppsUpdate.moveToNext()) {
        fakedAppsTemp.add(
            rsFakedAppsUpdate.getString(rsFakedAppsUpdate.getColumnIndex("pname")));
      }
    }
    rsLockedAppsUpdate.close();
    rsFakedAppsUpdate.close();

    lockedApps = (ArrayList<String>) lockedAppsTemp.clone();
    fakedApps = (ArrayList<String>) fakedAppsTemp.clone();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Registers the command receiver and the screen receiver on the application context; onDestroy
   * unregisters both.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    dbChangeReceiver = new CommandReceiver();
    // With this permission argument only senders holding SERVICE_COMMAND reach the receiver; the
    // null handler means onReceive runs on the main thread.
    MyApplication.getAppContext().registerReceiver(dbChangeReceiver,
        new IntentFilter("com.belvivio.applock.services.DbChangeReceiver"),
        "com.belvivio.applock.permission.SERVICE_COMMAND", null);

    // SCREEN_ON and SCREEN_OFF reach only receivers registered at runtime, so they are registered
    // here.
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    screenReceiver = new ScreenStateReceiver();
    MyApplication.getAppContext().registerReceiver(screenReceiver, filter);
  }

  @Override
  public void onDestroy() {

    super.onDestroy();
    Context appContext = MyApplication.getAppContext();
    try {
      if (appMonitor != null) {
        appMonitor.stop();
      }
      // screenReceiver is unregistered under the same check because onCreate registers the two
      // receivers together.
      if (dbChangeReceiver != null) {
        appContext.unregisterReceiver(dbChangeReceiver);
        dbChangeReceiver = null;

        appContext.unregisterReceiver(screenReceiver);
        screenReceiver = null;
      }
      AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
      Intent intent = new Intent(this, AppDetecterService.class);
      // Request code 0 and flags 0 yield a matching PendingIntent each time, so AlarmManager.set
      // replaces a pending restart alarm instead of adding another.
      PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

      // Restart the service in 30 seconds
      alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30 * 1000, pIntent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs on every start request, including the alarm restart and the receivers' startService
   * calls.
   */
  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {

    try {
      refreshAppLists();

      // Stopping the old watcher first keeps repeated start requests from leaving two watchers
      // running.
      if (appMonitor != null) {
        appMonitor.stop();
      }
      appMonitor = new ForegroundAppWatcher().setListener(new ForegroundAppWatcher.Listener() {
        @Override
        public void onPackageChanged(final String packageName) {

          // The fake-crash check runs first, so a package that is both faked and locked gets the
          // fake crash and never the pattern prompt. The preference holds "yes" when the feature
          // is off, matching the fake_crash_disabled command.
          if (!AppPreferences.getFakeCrash(MyApplication.getAppContext())
              .equalsIgnoreCase("yes")) {//not disabled
            if (fakedApps.contains(packageName)) {
              showFakeCrash(packageName);
              return;
            }
          }

          // Example: with lastAllowedProcess equal to package A, a change to A returns without a
          // prompt, while any other locked package opens the pattern screen.
          if (!AppPreferences.getDisableLock(MyApplication.getAppContext())
              .equalsIgnoreCase("yes")) {//not disabled
            if (lockedApps.contains(packageName)) {

              // Skip the process the user was last allowed into
              if (!lastAllowedProcess.equalsIgnoreCase(packageName)) {
                showConfirmPattern(packageName);
                return;
              }
            }
          }
        }
      }).setInterval(pollInterval).start(MyApplication.getAppContext());
    } catch (Exception e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }

    // START_STICKY asks the system to recreate the service after it is killed.
    return START_STICKY;
  }

  /**
   * Opens MainActivity in a new, cleared task with action confirm_pattern and the package under
   * "process"; NEW_TASK is required because the start comes from the application context, not an
   * activity.
   */
  void showConfirmPattern(String packageName) {
    try {
      Bundle extras = new Bundle();
      Intent nextScreen = new Intent(MyApplication.getAppContext(), MainActivity.class);
      extras.putString("action", "confirm_pattern");
      extras.putString("process", packageName);
      nextScreen.putExtras(extras);
      nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
          | Intent.FLAG_ACTIVITY_NO_ANIMATION);//No animation
      MyApplication.getAppContext().startActivity(nextScreen);
    } catch (Exception e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }
  }

  /**
   * Sends the user to the home screen first, then opens MainActivity with action fake_crash on
   * top, so the matched app leaves the foreground before the fake message shows.
   */
  void showFakeCrash(String packageName) {
    try {

      //Go directly to home screen
      Intent startMain = new Intent(Intent.ACTION_MAIN);
      startMain.addCategory(Intent.CATEGORY_HOME);
      //Intent.FLAG_ACTIVITY_NEW_TASK - compulsory
      startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
          | Intent.FLAG_ACTIVITY_NO_ANIMATION);//No animation
      MyApplication.getAppContext().startActivity(startMain);

      //show Fake popup dialog and fake text on homepage
      Bundle extras = new Bundle();
      Intent nextScreen = new Intent(MyApplication.getAppContext(), MainActivity.class);
      extras.putString("action", "fake_crash");
      extras.putString("process", packageName);

      nextScreen.putExtras(extras);
      nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
          | Intent.FLAG_ACTIVITY_NO_ANIMATION);//No animation
      MyApplication.getAppContext().startActivity(nextScreen);
    } catch (Exception e) {
      e.printStackTrace();
      Crashlytics.logException(e);
    }
  }

  /**
   * Dispatches on the "action" extra, compared case-insensitively; unknown actions and intents
   * without "action" change nothing, and a null extras bundle throws inside the try and is only
   * logged. The enabled and disabled commands store the opposite word because the preferences
   * record whether a feature is disabled.
   */
  class CommandReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      try {
        Bundle data = intent.getExtras();
        if (data.containsKey("action")) {
          String action = data.getString("action");

          if (action.equalsIgnoreCase("db_changed")) {
            refreshAppLists();
          } else if (action.equalsIgnoreCase("fg_app_clear")) {
            lastAllowedProcess = "";
          } else if (action.equalsIgnoreCase("last_allowed_fg_process")) {
            // The value comes from an extra whose key equals the action name.
            lastAllowedProcess = data.getString("last_allowed_fg_process");
          } else if (action.equalsIgnoreCase("lock_enabled")) {
            AppPreferences.setDisableLock(MyApplication.getAppContext(), "no");
          } else if (action.equalsIgnoreCase("lock_disabled")) {
            AppPreferences.setDisableLock(MyApplication.getAppContext(), "yes");
          } else if (action.equalsIgnoreCase("fake_crash_enabled")) {
            AppPreferences.setFakeCrash(MyApplication.getAppContext(), "no");
          } else if (action.equalsIgnoreCase("fake_crash_disabled")) {
            AppPreferences.setFakeCrash(MyApplication.getAppContext(), "yes");
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        Crashlytics.logException(e);
      }
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    Log.d("", "TASK REMOVED");
  }

  //Screen state reciever
  public class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        // Screen off stops the watcher and clears lastAllowedProcess, so after the screen returns
        // even the last allowed app prompts again. Screen on restarts that same watcher with
        // pollInterval.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
          Log.e("", "ACTION_SCREEN_OFF");
          if (appMonitor != null) {
            appMonitor.stop();
          }
          lastAllowedProcess = "";//Now have to do confirm_pattern
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
          Log.e("", "ACTION_SCREEN_ON");
          if (appMonitor != null) {
            // Restarts only if onStartCommand has already created a watcher.
            appMonitor.setInterval(pollInterval).start(MyApplication.getAppContext());
          }
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
          Log.e("", "ACTION_USER_PRESENT");
        }
      } catch (Exception e) {
        e.printStackTrace();
        Crashlytics.logException(e);
      }
    }
  }
  //end screen state reciever
}
