/*
 * Robolectric tests of the PIN path of the lock screen. They cover unlocking from the pattern
 * screen's PIN button, and setting a PIN through PinFragment in set_pin mode. Each test stores a
 * pattern key first, so MainActivity opens on its pattern screen; the tests then drive the PIN
 * form through enterPin, which fills etPin and clicks btnPinOk. Results are read back from the
 * guide text, the started or broadcast intents, the stored preferences and the intruders table.
 * Database work runs on executor threads, so tests wait with TestSupport's polling helpers, and
 * tearDown waits for those threads to end before dropping the database for the next test.
 */
package com.belvivio.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belvivio.applock.activities.HomeActivity;
import com.belvivio.applock.activities.MainActivity;
import com.belvivio.applock.fragments.PinFragment;
import com.belvivio.applock.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The tables are made up front because MainActivity is launched directly, skipping the
        // splash screen whose setup task would otherwise make them.
        TestSupport.makeTables();
        // A stored pattern key puts MainActivity on its pattern screen, which holds the PIN button
        // that openPin clicks.
        AppPreferences.setPatternKey(app, "0124");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.closeDatabase();
    }

    @Test
    public void pinButtonUnlocksWithTheStoredPinAndRecordsAWrongOne() throws Exception {
        AppPreferences.setSecurityPin(app, "1234");
        // Intruder alerts are on, the camera permission is granted, and a back and a front camera
        // are registered, so that a wrong PIN can be recorded as a break-in.
        AppPreferences.setIntruderAlertSwitch(app, "yes");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        TestSupport.addCameras();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForTables();
        openPin(activity);

        enterPin(activity, "9999");
        assertEquals("Wrong PIN, try again", TestSupport.guide(activity));
        // Runs whatever is posted on the main looper within the next second of its clock, before
        // the intruders table is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Polls for up to 30 seconds until exactly one row of type security_pin is in
        // tbl_intruders.
        TestSupport.waitFor(() -> TestSupport.breakIns("security_pin") == 1);
        // A wrong PIN must start no activity. This call also empties the started-activity queue,
        // so the next read sees only what the correct PIN starts.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        enterPin(activity, "1234");
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.hasExtra("lstApps"));
    }

    @Test
    public void pinAllowsTheLockedAppAndFinishes() throws Exception {
        AppPreferences.setSecurityPin(app, "1234");
        // These extras launch the lock screen as it is when guarding com.example.locked, where a
        // correct PIN should let that package through and close the screen.
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("action", "confirm_pattern").putExtra("process", "com.example.locked");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        openPin(activity);

        enterPin(activity, "1234");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, because it is the one sent by the correct PIN.
        Intent allowed = sent.get(sent.size() - 1);
        assertEquals("last_allowed_fg_process", allowed.getStringExtra("action"));
        assertEquals("com.example.locked", allowed.getStringExtra("last_allowed_fg_process"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsStoreAPinEnteredTwiceAndThePatternScreenOffersIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForTables();
        // With no PIN stored, the pattern screen hides its PIN button.
        assertEquals(View.GONE, activity.findViewById(R.id.imgUsePass).getVisibility());
        openSetPin(activity);
        assertEquals("Enter new PIN", TestSupport.guide(activity));

        enterPin(activity, "4321");
        assertEquals("Enter PIN again to confirm", TestSupport.guide(activity));
        enterPin(activity, "4321");
        // The second OK click commits a fragment change, which is applied here before the back
        // stack and the pattern screen's views are read.
        activity.getFragmentManager().executePendingTransactions();
        assertEquals("4321", AppPreferences.getSecurityPin(app));
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgUsePass).getVisibility());
    }

    @Test
    public void setPinRefusesAnEmptyPinAndAMismatch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForTables();
        openSetPin(activity);

        // A single space is refused as empty, so input made only of whitespace counts as no PIN.
        enterPin(activity, " ");
        assertEquals("PIN can't be empty", TestSupport.guide(activity));
        enterPin(activity, "1111");
        // A second entry that differs from the first restarts the flow at its first step.
        enterPin(activity, "2222");
        assertEquals("PIN doesn't match. Enter new PIN", TestSupport.guide(activity));
        // 2222 is now taken as a new first entry and is not compared with 1111.
        enterPin(activity, "2222");
        assertEquals("Enter PIN again to confirm", TestSupport.guide(activity));
        // Nothing was saved, and an unset PIN reads as the empty string.
        assertEquals("", AppPreferences.getSecurityPin(app));
        assertEquals(2, activity.getFragmentManager().getBackStackEntryCount());
    }

    private static void openPin(Activity activity) {
        View button = activity.findViewById(R.id.imgUsePass);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        activity.getFragmentManager().executePendingTransactions();
        // The pending transaction is run first so that the PIN screen is already in frmRoot when
        // it is checked.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frmRoot) instanceof PinFragment);
    }

    private static void openSetPin(Activity activity) {
        Bundle args = new Bundle();
        args.putString("mode", "set_pin");
        args.putString("from", "settings");
        PinFragment pin = new PinFragment();
        pin.setArguments(args);
        // Builds the PIN screen as the settings row opens it, with mode set_pin and from settings,
        // and puts it on the back stack so that Back returns to the previous screen.
        activity.getFragmentManager().beginTransaction().replace(R.id.frmRoot, pin)
                .addToBackStack("PinFragment").commit();
        activity.getFragmentManager().executePendingTransactions();
    }

    private static void enterPin(Activity activity, String pin) {
        ((EditText) activity.findViewById(R.id.etPin)).setText(pin);
        activity.findViewById(R.id.btnPinOk).performClick();
    }
}
