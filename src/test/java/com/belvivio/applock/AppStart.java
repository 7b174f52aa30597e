package com.belvivio.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.belvivio.applock.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: runs SplashActivity under Robolectric, follows the screen it
 * opens and prints the activity, its fragment and the visible texts. Run it with
 * `mvn -q test -Dtest=AppStart` (it is left out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.waitForTables();
        Intent next = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.frmRoot);
        System.out.println("Activity: " + activity.getClass().getSimpleName());
        System.out.println("Fragment: " + (fragment == null ? "none" : fragment.getClass().getSimpleName()
                + " " + fragment.getArguments()));
        System.out.println("Screen texts:\n" + TestSupport.visibleTexts(fragment.getView()));
    }
}
