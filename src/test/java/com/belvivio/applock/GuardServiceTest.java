/*
 * Robolectric tests drive AppDetecterService with fake usage events and check which screens it
 * starts and when. Setup allows usage access and stores two apps: one locked, one faked. Each test
 * does the same steps. It puts an app in front with toFront and starts the service. It then sends
 * commands through the command broadcast, runs the watcher's next report with nextPoll, and
 * inspects the queued activity starts. Teardown turns the screen off and closes the database, so a
 * watcher thread does not outlive its test.
 */
package com.belvivio.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belvivio.applock.activities.MainActivity;
import com.belvivio.applock.services.AppDetecterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** The guard service: locked and faked apps coming to the front, its commands, the fake crash screen. */
@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.makeTables();
        // Marks the usage-stats app op as allowed for this app's uid and package, so foreground
        // events may be read.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The third and fourth arguments are the isLocked and isFaked flags: "Locked" is only
        // locked, "Faked" only faked.
        TestSupport.addApp("Locked", "org.example.locked", "true", "false");
        TestSupport.addApp("Faked", "org.example.faked", "false", "true");
    }

    @After
    public void tearDown() throws Exception {
        // screen off stops the watcher's thread and forgets the allowed app
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs the screen-off receiver before the database is closed under it.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.closeDatabase();
    }

    /**
     * Adds a MOVE_TO_FOREGROUND event one second in the past, so a query ending now already sees
     * the app in front.
     */
    private void toFront(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(pkg, System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** Sends the service a command, then forgets the screens started so far. */
    private void command(String action, String process) {
        // The command's process travels in an extra whose key is the same string as the
        // "last_allowed_fg_process" action.
        Intent intent = new Intent("com.belvivio.applock.services.DbChangeReceiver").putExtra("action", action);
        app.sendBroadcast(intent.putExtra("last_allowed_fg_process", process));
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every queued activity start, so later assertions only see screens opened after
        // this command.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    /** Waits for the watcher's next report on the main looper and runs it. */
    private void nextPoll() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Sleeps 20 ms at a time until the watcher posts to the main looper, failing after 250
        // tries (about 5 seconds), then runs what was posted.
        for (int i = 0; main.isIdle(); i++) {
            assertTrue("no poll", i < 250);
            Thread.sleep(20);
        }
        main.idle();
    }

    private Intent started() throws Exception {
        // Polls until an activity start is queued, then removes and returns it.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void lockedAppInFrontOpensTheConfirmScreenUntilAllowed() throws Exception {
        toFront("org.example.locked");
        Robolectric.buildService(AppDetecterService.class).create().startCommand(0, 1);
        Intent confirm = started();
        assertEquals(MainActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("confirm_pattern", confirm.getStringExtra("action"));
        assertEquals("org.example.locked", confirm.getStringExtra("process"));

        // Allowing the locked app means the next poll starts nothing; clearing the foreground app
        // brings the confirm screen back.
        command("last_allowed_fg_process", "org.example.locked");
        nextPoll();
        assertNull(shadowOf(app).getNextStartedActivity());
        command("fg_app_clear", null);
        assertEquals("confirm_pattern", started().getStringExtra("action"));

        command("last_allowed_fg_process", "org.example.locked");
        // A screen off then on forgets the allowed app, so the same app asks again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("confirm_pattern", started().getStringExtra("action"));

        command("lock_disabled", null);
        nextPoll();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void onlyThisAppMaySendCommandsAndARestartKeepsOneWatcher() throws Exception {
        toFront("org.example.locked");
        // Two start commands on one service; the rest of the test checks that only one watcher
        // keeps polling.
        Robolectric.buildService(AppDetecterService.class).create().startCommand(0, 1).startCommand(0, 2);
        ShadowApplication.Wrapper commands = shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.belvivio.applock.services.DbChangeReceiver")).findFirst().get();
        // Commands are only delivered from senders holding this permission.
        assertEquals("com.belvivio.applock.permission.SERVICE_COMMAND", commands.broadcastPermission);

        // Consumes the first confirm screen, then stops the watcher with a screen-off.
        started();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // three poll intervals: a watcher left running would open the confirm screen again
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fakedAppInFrontShowsTheFakeCrashDialog() throws Exception {
        toFront("org.example.faked");
        Robolectric.buildService(AppDetecterService.class).create().startCommand(0, 1);
        Intent crash = started();
        assertEquals("fake_crash", crash.getStringExtra("action"));
        // The fake crash is followed at once by a start of the home screen.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        command("fake_crash_disabled", null);
        nextPoll();
        assertNull(shadowOf(app).getNextStartedActivity());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, crash).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title is the stored app name followed by " keeps stopping".
        assertEquals("Faked keeps stopping", ((TextView) dialog.findViewById(R.id.lblTitle)).getText().toString());
        dialog.findViewById(R.id.lblClose).performClick();
        assertFalse(dialog.isShowing());
        // Closing hides the dialog at once, but the activity finishes only after 500 ms of looper
        // time have passed.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(MainActivity.class, crash).setup().get();
        View popup = (View) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lblTitle).getParent();
        // Back on the dialog's content goes to the home screen and finishes the activity after the
        // same 500 ms.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.isFinishing());
    }
}
