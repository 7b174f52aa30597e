/*
 * One Robolectric test covers SplashActivity. It stores the install time, starts MainActivity with
 * FLAG_ACTIVITY_CLEAR_TASK set, and leaves the stored time unchanged on a second launch.
 */
package com.belvivio.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belvivio.applock.activities.MainActivity;
import com.belvivio.applock.activities.SplashActivity;
import com.belvivio.applock.util.AppPreferences;
import com.belvivio.applock.util.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.closeDatabase();
    }

    @Test
    public void splashStoresInstallTimeOnceAndOpensTheLockScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        String installed = AppPreferences.getAppInstalledTime(MyApplication.getAppContext());
        assertNotEquals("0", installed);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Waiting 5 ms makes a rewrite with the current time differ from the first value.
        Thread.sleep(5);
        Robolectric.buildActivity(SplashActivity.class).create();
        assertEquals(installed, AppPreferences.getAppInstalledTime(MyApplication.getAppContext()));
        // Waits until the tables exist before tearDown closes the database.
        TestSupport.waitForTables();
    }
}
