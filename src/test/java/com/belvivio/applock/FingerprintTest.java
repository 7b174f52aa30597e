/*
 * Runs MainActivity's lock screen with a shadowed fingerprint sensor that has hardware and one
 * enrolled finger, a secure keyguard, a JVM provider registered as AndroidKeyStore, and a stored
 * pattern key. The tests feed authentication results through the shadow and advance the main
 * looper to reach the delayed outcomes. These are opening HomeActivity, finishing with an allow
 * broadcast for a locked app, or a break-in. Each precondition is then removed in turn to check
 * the icon and the toasts.
 */
package com.belvivio.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import com.belvivio.applock.activities.HomeActivity;
import com.belvivio.applock.activities.MainActivity;
import com.belvivio.applock.util.AppPreferences;

import devicekeystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.security.Security;
import java.time.Duration;

/** Fingerprint unlock on the lock screen, on a device with a sensor, a key store and a lock screen. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() throws Exception {
        TestSupport.makeTables();
        // The lock screen's key store lookups go through a provider named AndroidKeyStore, which
        // tearDown removes by that name so that it does not pile up across tests.
        Security.addProvider(new AndroidKeyStoreProvider());
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        AppPreferences.setPatternKey(app, "0124");
    }

    @After
    public void tearDown() throws Exception {
        Security.removeProvider("AndroidKeyStore");
        TestSupport.closeDatabase();
    }

    private Activity lockScreen(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.waitForTables();
        return activity;
    }

    @Test
    public void recognisedFingerOpensHomeOrAllowsTheLockedApp() throws Exception {
        Activity activity = lockScreen(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgFingerPrint).getVisibility());
        sensor.authenticationSucceeds();
        // The outcome arrives between 600 and 700 ms: nothing has started at 600 ms, and
        // HomeActivity has started by 700 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With action confirm_pattern and a process name, success finishes the lock screen instead
        // of opening home.
        activity = lockScreen(new Intent().putExtra("action", "confirm_pattern").putExtra("process", "com.example.mail"));
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(activity.isFinishing());
        // The newest broadcast carries the allowed process name under last_allowed_fg_process.
        Intent allowed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.example.mail", allowed.getStringExtra("last_allowed_fg_process"));
    }

    @Test
    public void unrecognisedFingerIsABreakIn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        TestSupport.addCameras();
        Activity activity = lockScreen(null);
        sensor.authenticationFails();
        // The guide text changes at once, before any delay.
        assertEquals("Authentication failed!", TestSupport.guide(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // After 700 ms the frmDisabler overlay is shown and the phone vibrates for 500 ms; the
        // further 1000 ms covers the picture delay before a finger_print row is written.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frmDisabler).getVisibility());
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        TestSupport.waitFor(() -> TestSupport.breakIns("finger_print") == 1);
    }

    @Test
    public void fingerprintNeedsSensorSettingLockScreenAndFinger() throws Exception {
        AppPreferences.setDisableFingerprint(app, true);
        Activity activity = lockScreen(null);
        assertEquals(View.GONE, activity.findViewById(R.id.imgFingerPrint).getVisibility());
        // The shadow throws because no authentication was started, which proves the lock screen
        // did not listen.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);

        AppPreferences.setDisableFingerprint(app, false);
        sensor.setIsHardwareDetected(false);
        activity = lockScreen(null);
        assertEquals(View.GONE, activity.findViewById(R.id.imgFingerPrint).getVisibility());
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);

        sensor.setIsHardwareDetected(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
        lockScreen(null);
        // With no secure keyguard, the lock screen only shows a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Secure lock screen hasn't set up."));

        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        sensor.setHasEnrolledFingerprints(false);
        lockScreen(null);
        assertEquals("Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint",
                ShadowToast.getTextOfLatestToast());

        // A device without the fingerprint feature has no such service.
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.FINGERPRINT_SERVICE);
        // Without the service, the lock screen still starts and hides the fingerprint icon.
        activity = lockScreen(null);
        assertEquals(View.GONE, activity.findViewById(R.id.imgFingerPrint).getVisibility());
    }
}
