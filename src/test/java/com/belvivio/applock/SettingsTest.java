package com.belvivio.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;
import com.belvivio.applock.activities.HomeActivity;
import com.belvivio.applock.activities.MainActivity;
import com.belvivio.applock.activities.PrivacyPolicyAndTermsActivity;
import com.belvivio.applock.fragments.PatternFragment;
import com.belvivio.applock.fragments.PinFragment;
import com.belvivio.applock.fragments.SettingsFragment;
import com.belvivio.applock.patternlock.PatternView;
import com.belvivio.applock.receivers.AdminReceiver;
import com.belvivio.applock.services.AppDetecterService;
import com.belvivio.applock.ui.CustomScrollView;
import com.belvivio.applock.util.AppPreferences;
import com.belvivio.applock.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The privacy policy address written into the version data; the privacy screen must load
     * exactly this value.
     */
    private static final String POLICY = "http://127.0.0.1:8765/privacy";
    /**
     * The web store page expected both as the rating fallback and as the shared text.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.belvivio.applock";

    private Application app;
    /**
     * Set by openSettings. shown() and the pause/resume calls act on this activity, so opening
     * settings again moves every later read to the new one.
     */
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The tables are made first because the home screen's workers read them as soon as it
        // starts.
        TestSupport.makeTables();
        // Fresh version data: the home screen starts no sync and shows no update prompt.
        AppPreferences.setAppVersionData(app, "{\"latestVersion\":\"0\",\"privacyPolicyUrl\":\"" + POLICY
                + "\",\"checkInterval\":\"3600000\",\"lastUpdated\":" + System.currentTimeMillis() + "}");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.closeDatabase();
    }

    @Test
    public void switchesShowTheStoredStateAndATapChangesIt() throws Exception {
        AppPreferences.setDisableLock(app, "yes");
        AppPreferences.setDisableFingerprint(app, true);
        AppPreferences.setIntruderAlertSwitch(app, "no");
        // Reports the app as exempt from battery optimisation, so the battery switch should start
        // checked.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Robolectric.buildService(AppDetecterService.class).create();
        View settings = openSettings();
        // The title is in the asset font, and the rows sit in the app's own scroll view.
        TextView title = (TextView) ((ViewGroup) ((ViewGroup) settings).getChildAt(0)).getChildAt(1);
        assertNotNull(AppUtils.typefaceCache.get("fonts/roboto_medium.ttf"));
        // assertSame requires the very Typeface held in AppUtils' cache under the asset path, not
        // just an equal font.
        assertSame(AppUtils.typefaceCache.get("fonts/roboto_medium.ttf"), title.getTypeface());
        assertTrue(((ViewGroup) settings).getChildAt(1) instanceof CustomScrollView);

        // Rows and switches are paired by index, and stored holds each switch's starting state.
        // Disable lock yes and fingerprint disabled give true; the unset fake crash and stealth
        // flags and intruder alert no give false.
        int[] rows = {R.id.frmDisableLock, R.id.frmDisableFakeCrash, R.id.frmDisableFingerPrint,
                R.id.frmBreakinAlert, R.id.frmStealthMode};
        int[] switches = {R.id.switchDisableLock, R.id.switchDisableFakeCrash, R.id.switchDisableFingerPrint,
                R.id.switchBreakinAlert, R.id.switchStealthMode};
        boolean[] stored = {true, false, true, false, false};
        // For each pair, the switch is checked first, then its row is tapped rather than the
        // switch itself, and the switch must show the opposite state.
        for (int i = 0; i < rows.length; i++) {
            assertEquals(stored[i], checked(settings, switches[i]));
            tap(settings, rows[i]);
            assertEquals(!stored[i], checked(settings, switches[i]));
        }
        // The taps are saved in each preference's own form: disable lock, fake crash and intruder
        // alert as yes/no strings, fingerprint and stealth as booleans. Fingerprint started
        // disabled, so it now reads false.
        assertEquals("no", AppPreferences.getDisableLock(app));
        assertEquals("yes", AppPreferences.getFakeCrash(app));
        assertFalse(AppPreferences.isDisableFingerprint(app));
        assertEquals("yes", AppPreferences.getIntruderAlertSwitch(app));
        assertTrue(AppPreferences.isStealthMode(app));

        assertTrue(checked(settings, R.id.switchIgnoreBatteryOpt));
        // The battery row starts the system's request intent, which next() pops from the
        // started-activity queue.
        tap(settings, R.id.frmIgnoreBatteryOpt);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next().getAction());
    }

    @Test
    public void stealthModeDrawsNoPathOnTheLockScreen() {
        AppPreferences.setStealthMode(app, true);
        // Stealth mode is on and a pattern is stored, so MainActivity opens its pattern view.
        AppPreferences.setPatternKey(app, "012");
        PatternView view = (PatternView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.pvPattern);
        // Laid out at 300 by 300 pixels, each cell is 100 pixels square, so cell centres fall at
        // 50, 150 and 250 on each axis.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        long now = SystemClock.uptimeMillis();
        // Down at (50,50) is the centre of cell 0, and the move to (150,50) reaches cell 1. No up
        // event follows, so the gesture is still in progress when the view is drawn.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 150, 50, 0));
        int[] lines = {0};
        // A canvas that only counts drawLine calls; with stealth on, drawing the two-cell gesture
        // must make none.
        view.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines[0]++;
            }
        });
        assertEquals(0, lines[0]);
    }

    @Test
    public void uninstallShieldRequestsDeviceAdminAndRemovesIt() throws Exception {
        View settings = openSettings();
        // The admin component that the request must name is the app's AdminReceiver.
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        assertFalse(checked(settings, R.id.switchUninstallShield));
        tap(settings, R.id.frmUninstallShield);
        Intent request = next();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        DevicePolicyManager manager = app.getSystemService(DevicePolicyManager.class);
        // The shadow marks the admin active as if the user had accepted, and the pause and resume
        // that follow make the switch show it.
        shadowOf(manager).setActiveAdmin(admin);
        controller.pause().resume();
        assertTrue(checked(settings, R.id.switchUninstallShield));
        // A second tap while the admin is active deactivates it, and the switch follows.
        tap(settings, R.id.frmUninstallShield);
        assertFalse(manager.isAdminActive(admin));
        assertFalse(checked(settings, R.id.switchUninstallShield));
    }

    @Test
    public void changePinAndPatternOpenFromSettingsAndBackReturns() throws Exception {
        View settings = openSettings();
        // With no PIN stored, the row reads Set PIN.
        assertEquals("Set PIN", text(settings, R.id.lblChangePin));
        int[] rows = {R.id.rytChangePin, R.id.rytChangePattern};
        Class<?>[] screens = {PinFragment.class, PatternFragment.class};
        String[] modes = {"set_pin", "set_pattern"};
        // Each row is tapped and the screen it opens is checked for its class and mode. Back is
        // then dispatched to that screen's view, and after the looper idles the settings screen
        // must be shown again.
        for (int i = 0; i < rows.length; i++) {
            tap(settings, rows[i]);
            Fragment lock = shown();
            assertEquals(screens[i], lock.getClass());
            assertEquals(modes[i], lock.getArguments().getString("mode"));
            // A lone ACTION_UP Back key, sent to the fragment's view rather than to the activity,
            // must be enough to close the screen.
            lock.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SettingsFragment.class, shown().getClass());
        }
        AppPreferences.setSecurityPin(app, "1234");
        // After a PIN is stored, a pause and resume makes the label read Change PIN.
        controller.pause().resume();
        assertEquals("Change PIN", text(settings, R.id.lblChangePin));
    }

    @Test
    public void upgradeGrantsPremiumOnlyWhenTheStoreSaysOwned() throws Exception {
        tap(openSettings(), R.id.rytUpgrade);
        // No billing service is registered for the bind intent yet, so the upgrade row reports
        // that upgrading is unavailable.
        assertEquals("Upgrade is unavailable", text(shown().getView(), R.id.lblUpgradeSubtitle));

        StoreStandIn store = new StoreStandIn();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);
        View settings = openSettings();
        tap(settings, R.id.rytUpgrade);
        assertEquals("free", AppPreferences.getAppType(app));
        assertEquals("Premium is not offered now", text(settings, R.id.lblUpgradeSubtitle));
        store.setOwned("premium_version");
        tap(settings, R.id.rytUpgrade);
        assertEquals("premium", AppPreferences.getAppType(app));
        assertEquals("Premium version", text(settings, R.id.lblUpgradeSubtitle));
    }

    @Test
    public void rateShareContactPrivacyAndAboutRows() throws Exception {
        View settings = openSettings();
        tap(settings, R.id.rytRateUs);
        // The first rating attempt opens the store's market: address for this package.
        assertEquals("market://details?id=com.belvivio.applock", next().getDataString());
        // Without a store app the web page opens.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) above makes a start fail when nothing resolves it. Only this
        // browser entry resolves the web page, so the market address fails and the web page is
        // started instead.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), browser);
        tap(settings, R.id.rytRateUs);
        assertEquals(STORE_PAGE, next().getDataString());
        // Resolution checking is turned off again so the later rows' intents start without resolve
        // entries.
        shadowOf(app).checkActivities(false);

        tap(settings, R.id.rytShareUs);
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(STORE_PAGE, share.getStringExtra(Intent.EXTRA_TEXT));

        tap(settings, R.id.rytContactUs);
        Intent mail = next();
        assertTrue(mail.getDataString().startsWith("mailto:support@example.com?"));
        // started from the application context, so it needs a task of its own
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, mail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        tap(settings, R.id.rytPrivacyPolicy);
        // The intent that the row started is used to build the privacy screen, whose WebView must
        // load the policy address from the version data set in setUp.
        Activity privacy = Robolectric.buildActivity(PrivacyPolicyAndTermsActivity.class, next()).setup().get();
        assertEquals(POLICY, shadowOf((WebView) privacy.findViewById(R.id.viewWeb)).getLastLoadedUrl());

        tap(settings, R.id.rytAbout);
        // visibleTexts walks the about screen depth-first, one line per visible non-empty text, so
        // exactly these two lines must show.
        assertEquals("App Locker\nVersion 1.0\n", TestSupport.visibleTexts(shown().getView()));
    }

    /** Home screen, then its menu's Settings item; returns the settings view. */
    private View openSettings() throws Exception {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.waitForTables();
        controller.get().findViewById(R.id.frmMenu).performClick();
        // The menu button shows a popup, and its click listener is called directly with the
        // Settings item, as a touch on that item would do.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_settings));
        shadowOf(Looper.getMainLooper()).idle();
        while (next() != null) {
            // drops what the home screen started
        }
        // The menu item puts SettingsFragment in frmRoot, and its view is what the tests read.
        return shown().getView();
    }

    private Fragment shown() {
        return controller.get().getFragmentManager().findFragmentById(R.id.frmRoot);
    }

    /**
     * Each call removes and returns the next started intent, or null once none remain.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
        // Idling runs the work that the click posts to the main looper before the test reads any
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(View root, int id) {
        return ((Checkable) root.findViewById(id)).isChecked();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
