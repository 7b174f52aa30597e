/*
 * Checks how the app fetches and uses its version data, with ConfigServer serving files from a
 * temporary folder on port 8765 and serve writing applock.json there. The sync test starts
 * HomeActivity under different network states and stored data, then checks what AppPreferences
 * keeps. Other tests avoid a sync by storing fresh data with store, then inspect the home screen's
 * update badge, menu item and dialog, and the lock screen's ad banner. The last test calls
 * HttpRequest directly. Tables are made and the server started before each test, and the database
 * closed and the server stopped after it.
 */
package com.belvivio.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belvivio.applock.activities.HomeActivity;
import com.belvivio.applock.activities.MainActivity;
import com.belvivio.applock.http.HttpRequest;
import com.belvivio.applock.http.NameValuePair;
import com.belvivio.applock.util.AppPreferences;
import com.belvivio.applock.util.AppUtils;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigSyncTest {

    /**
     * The message that picks the update dialog out of all shown dialogs.
     */
    private static final String UPDATE_MESSAGE = "New version of App locker available in play store!";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.makeTables();
        // The file must exist before the server answers; version 3 is the first served.
        serve("3");
        server = ConfigServer.start(8765, folder.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.closeDatabase();
        // stop(0) frees the port at once; tests that stop the server restart it before ending, so
        // this stop has a server to act on.
        server.stop(0);
    }

    @Test
    public void homeFetchesOncePerCheckIntervalAndKeepsDataWhileTheServerIsDown() throws Exception {
        // No sync while roaming.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A connected mobile network marked roaming replaces the active one, and the saved
        // original is restored afterwards.
        NetworkInfo roaming = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        roaming.setRoaming(true);
        shadowOf(connectivity).setActiveNetworkInfo(roaming);
        String before = AppPreferences.getAppVersionData(app);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Waiting for background work means a fetch, had one started, would be complete before the
        // comparison.
        TestSupport.waitForWorkers();
        assertEquals(before, AppPreferences.getAppVersionData(app));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // A nonzero lastUpdated marks the first stored fetch.
        TestSupport.waitFor(() -> AppUtils.getVersionInfo().lastUpdated > 0);
        assertEquals("http://127.0.0.1:8765/api/v1/", AppPreferences.getBaseUri(app));
        assertEquals("3", AppUtils.getVersionInfo().latestVersion);
        assertEquals("http://127.0.0.1:8765/privacy", AppUtils.getVersionInfo().privacyPolicyUrl);
        String stored = AppPreferences.getAppVersionData(app);

        // Version 4 is served, but the stored lastUpdated is within the 3600000 ms checkInterval,
        // so no fetch runs and the data stays.
        serve("4");
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.waitForWorkers();
        assertEquals(stored, AppPreferences.getAppVersionData(app));

        server.stop(0);
        // Setting lastUpdated to 1 makes the data stale and a fetch due; with the server down the
        // fetch fails, and both the data and the base URI are kept.
        String old = stored.replaceAll("\"lastUpdated\":\\d+", "\"lastUpdated\":1");
        AppPreferences.setAppVersionData(app, old);
        AppPreferences.setBaseUri(app, "http://127.0.0.1:8765/old/");
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.waitForWorkers();
        assertEquals(old, AppPreferences.getAppVersionData(app));
        assertEquals("http://127.0.0.1:8765/old/", AppPreferences.getBaseUri(app));
        server = ConfigServer.start(8765, folder.getRoot());
    }

    @Test
    public void newerVersionShowsBadgeRedMenuItemAndADialogThatWaitsAfterMaybeLater() throws Exception {
        // The test expects stored version 6 to count as newer than the running app, and 5 not to.
        store("6", "true");
        View home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.lblNoti).getVisibility());
        assertEquals("1", ((TextView) home.findViewById(R.id.lblNoti)).getText().toString());
        MenuItem update = menu(home).findItem(R.id.action_update);
        // The update item's title is a SpannableString whose first character carries a red
        // ForegroundColorSpan.
        ForegroundColorSpan span = ((SpannableString) update.getTitle()).getSpans(0, 1, ForegroundColorSpan.class)[0];
        assertEquals(app.getResources().getColor(R.color.red), span.getForegroundColor());

        // No dialog appears at once; it shows within 10 s of main-looper time.
        assertNull(updateDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AlertDialog dialog = updateDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // "Maybe later" stores a nonzero popup time, and with updatePopupInterval at 86400000 ms,
        // the next home screen shows no dialog.
        assertTrue(Long.parseLong(AppPreferences.getLastUpdatePopupTime(app)) > 0);

        // Clears earlier dialogs so the dismissed one cannot match.
        ShadowDialog.reset();
        home();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(updateDialog());

        store("5", "true");
        home = home();
        assertEquals(View.GONE, home.findViewById(R.id.lblNoti).getVisibility());
        // Without a newer version, the update entry is absent from the menu, not merely hidden.
        assertNull(menu(home).findItem(R.id.action_update));
    }

    @Test
    public void lockScreenShowsTheBannerOnlyForOldFreeInstallsWithAdsEnabled() throws Exception {
        // A stored pattern key makes MainActivity show the lock screen.
        AppPreferences.setPatternKey(app, "012");
        store("0", "true");
        ViewGroup ad = lockScreenAd();
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.getChildAt(0) instanceof AdView);

        // The banner is expected to be hidden when ads are disabled, when the install is newer
        // than the 86400000 ms adsDelay, or when the app type is premium.
        store("0", "false");
        assertEquals(View.GONE, lockScreenAd().getVisibility());
        store("0", "true");
        AppPreferences.setAppInstalledTime(app, "" + System.currentTimeMillis());
        assertEquals(View.GONE, lockScreenAd().getVisibility());
        AppPreferences.setAppInstalledTime(app, "0");
        AppPreferences.setAppType(app, "premium");
        assertEquals(View.GONE, lockScreenAd().getVisibility());
    }

    @Test
    public void httpGetSendsQueryParametersAndAnswersEmptyOnFailure() throws Exception {
        // A lowercase get is expected to return the served file's exact contents.
        String data = new String(Files.readAllBytes(new File(folder.getRoot(), "applock.json").toPath()), StandardCharsets.UTF_8);
        assertEquals(data, get("http://127.0.0.1:8765/api/v1/version_data/applock", "get"));
        // An uppercase method, an invalid URL and a stopped server are each expected to give an
        // empty string rather than an exception.
        assertEquals("", get("http://127.0.0.1:8765/api/v1/version_data/applock", "GET"));
        assertEquals("", get("not a url", "get"));
        server.stop(0);
        assertEquals("", get("http://127.0.0.1:8765/api/v1/version_data/applock", "get"));
        server = ConfigServer.start(8765, folder.getRoot());
    }

    private String get(String url, String method) {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("a", "1"));
        params.add(new NameValuePair("b", "2"));
        HttpRequest request = new HttpRequest(app);
        request.setUrl(url);
        request.setQueryParams(params);
        request.setMethod(method);
        return request.execute();
    }

    /** The server's version data for this app. */
    private void serve(String latestVersion) throws Exception {
        // All values, including the intervals in milliseconds, are JSON strings; there is no
        // lastUpdated, which the client records itself.
        Files.write(new File(folder.getRoot(), "applock.json").toPath(), ("{\"latestVersion\":\"" + latestVersion
                + "\",\"adsDelay\":\"86400000\",\"adsEnabled\":\"true\",\"updatePopupInterval\":\"86400000\","
                + "\"privacyPolicyUrl\":\"http://127.0.0.1:8765/privacy\",\"checkInterval\":\"3600000\"}")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Fresh stored version data, so no sync runs. */
    private void store(String latestVersion, String adsEnabled) {
        // lastUpdated is set to now, so it falls within checkInterval and no fetch starts.
        AppPreferences.setAppVersionData(app, "{\"latestVersion\":\"" + latestVersion + "\",\"adsDelay\":\"86400000\","
                + "\"adsEnabled\":\"" + adsEnabled + "\",\"updatePopupInterval\":\"86400000\",\"checkInterval\":\"3600000\","
                + "\"lastUpdated\":" + System.currentTimeMillis() + "}");
    }

    private View home() throws Exception {
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.waitForTables();
        return activity.getFragmentManager().findFragmentById(R.id.frmRoot).getView();
    }

    private static Menu menu(View home) {
        // Clicking frmMenu shows a PopupMenu; it is dismissed at once and only its Menu model is
        // read.
        home.findViewById(R.id.frmMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.dismiss();
        return menu.getMenu();
    }

    private static AlertDialog updateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getMessage returns a CharSequence, so it is turned into a String before comparing.
            if (dialog.isShowing() && UPDATE_MESSAGE.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private ViewGroup lockScreenAd() throws Exception {
        Activity lock = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForTables();
        // rytAd is the lock screen's banner container.
        return (ViewGroup) lock.findViewById(R.id.rytAd);
    }
}
