/*
 * Robolectric tests exercise HomeActivity and AppUtils against a fake set of installed launcher
 * apps. Setup grants the camera, allows usage access and removes the network. Several tests undo
 * one of these to reach the matching request dialog. Helpers register launcher apps, read a stored
 * flag straight from tbl_AppInfoBean, wait for the listed rows, read a row's icon resource and
 * send back keys to the root fragment. The list fills asynchronously, so tests poll its visible
 * text with TestSupport.waitFor.
 */
package com.belvivio.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.belvivio.applock.activities.HomeActivity;
import com.belvivio.applock.entity.AppInfo;
import com.belvivio.applock.fragments.IntruderListFragment;
import com.belvivio.applock.fragments.SettingsFragment;
import com.belvivio.applock.permission.PermissionRequest;
import com.belvivio.applock.util.AppUtils;
import com.belvivio.applock.util.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;

/** Home: the app list, its toggles, search, back, menu, and the usage access and camera requests. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    Application app;
    HomeActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.makeTables();
        // With the camera granted no rationale dialog opens;
        // cameraRationaleShowsUntilGrantedThenTheListenerRuns denies it to see one.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Usage access starts allowed; withoutUsageAccessHomeAsksForIt sets it to MODE_IGNORED
        // before opening Home.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // no network: Home's version sync stays off
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.closeDatabase();
    }

    private void usageAccess(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Builds a ResolveInfo whose label is the given name and whose activity is pkg + ".Main". It
     * registers it for the MAIN/LAUNCHER intent, so a launcher query on the package manager
     * returns it.
     */
    private void addLauncherApp(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    private String flag(String column, String pkg) {
        // Reads one column of the row for pkg and returns it as text, or null when the package has
        // no row.
        Cursor c = MyApplication.getDatabase().getWritableDatabase().rawQuery("select " + column + " from tbl_AppInfoBean where pname = ?", new String[]{pkg});
        return c.moveToNext() ? c.getString(0) : null;
    }

    /** Opens Home with Beta and Zeta installed and waits for their rows. */
    private RecyclerView homeWithApps() throws Exception {
        // Zeta is added before Beta, yet the rows read "Beta\nZeta\n": the list is ordered by
        // name, not by insertion.
        addLauncherApp("org.example.zeta", "Zeta");
        addLauncherApp("org.sample.beta", "Beta");
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rvApps);
        TestSupport.waitFor(() -> TestSupport.visibleTexts(rv).equals("Beta\nZeta\n"));
        return rv;
    }

    private int icon(RecyclerView rv, int id) {
        // Runs pending main-looper work so the row is rebound after a click, then reads row 0's
        // drawable resource id.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView view = (ImageView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void back() {
        // Sends an ACTION_UP back key to the root fragment's view, where the fragment's key
        // handling receives it.
        View root = activity.getFragmentManager().findFragmentById(R.id.frmRoot).getView();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void emptyListShowsProgressAndRefreshReadsTheLauncherApps() throws Exception {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rvApps);
        // With no launcher apps the list stays empty; waiting for this app's own package row means
        // the first load has written the table.
        TestSupport.waitFor(() -> AppUtils.getAppInfoList().isEmpty() && flag("pname", "com.belvivio.applock") != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.prgLoading).getVisibility());
        assertEquals(View.GONE, rv.getVisibility());

        addLauncherApp("org.example.zeta", "Zeta");
        addLauncherApp("org.sample.beta", "Beta");
        activity.findViewById(R.id.frmRefresh).performClick();
        TestSupport.waitFor(() -> TestSupport.visibleTexts(rv).equals("Beta\nZeta\n"));
        assertEquals(View.GONE, activity.findViewById(R.id.prgLoading).getVisibility());

        // With apps listed, a refresh also shows an app installed since.
        addLauncherApp("org.example.gamma", "Gamma");
        // Gamma falls between Beta and Zeta, so refreshed rows are merged into the sorted list.
        activity.findViewById(R.id.frmRefresh).performClick();
        TestSupport.waitFor(() -> TestSupport.visibleTexts(rv).equals("Beta\nGamma\nZeta\n"));
    }

    @Test
    public void lockAndFakeIconsToggleTheStoredFlags() throws Exception {
        RecyclerView rv = homeWithApps();
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        // Row 0 is Beta; each click flips its stored flag and swaps the icon.
        row.findViewById(R.id.imgLocker).performClick();
        assertEquals("true", flag("isLocked", "org.sample.beta"));
        assertEquals(R.drawable.lock_blue, icon(rv, R.id.imgLocker));
        // The row is looked up again after each click instead of reusing the first row view.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgLocker).performClick();
        assertEquals("false", flag("isLocked", "org.sample.beta"));
        assertEquals(R.drawable.unlock_white, icon(rv, R.id.imgLocker));

        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgFaker).performClick();
        assertEquals("true", flag("isFaked", "org.sample.beta"));
        assertEquals(R.drawable.fake_lock_blue, icon(rv, R.id.imgFaker));
        int changes = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("db_changed".equals(sent.getStringExtra("action"))) {
                changes++;
            }
        }
        // Three toggles give three "db_changed" broadcasts, one per click.
        assertEquals(3, changes);
    }

    @Test
    public void searchNarrowsTheListAndBackClosesItThenTheActivity() throws Exception {
        final RecyclerView rv = homeWithApps();
        activity.findViewById(R.id.frmSearch).performClick();
        SearchView search = (SearchView) activity.findViewById(R.id.svAppList);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setQuery("zet", false);
        TestSupport.waitFor(() -> TestSupport.visibleTexts(rv).equals("Zeta\n"));
        // "sample" matches Beta only through its package name org.sample.beta, so search covers
        // package names as well as labels.
        search.setQuery("sample", false);
        TestSupport.waitFor(() -> TestSupport.visibleTexts(rv).equals("Beta\n"));
        final View none = activity.findViewById(R.id.lblNoApps);
        search.setQuery("nothing", false);
        TestSupport.waitFor(() -> none.getVisibility() == View.VISIBLE);
        // A query with no match shows the "no apps" label and hides the list.
        assertEquals(View.GONE, rv.getVisibility());

        // The first back closes search and restores the full list.
        back();
        assertEquals(View.GONE, search.getVisibility());
        TestSupport.waitFor(() -> TestSupport.visibleTexts(rv).equals("Beta\nZeta\n"));
        assertEquals(View.GONE, none.getVisibility());
        back();
        // A back press, 1500 ms of looper time, then another press does not finish. Only the
        // following press, sent at once, finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        back();
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuOpensSettingsAndBreakInAttempts() throws Exception {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FragmentManager fm = activity.getFragmentManager();
        activity.findViewById(R.id.frmMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // With no network in this setup, the menu has no update item.
        assertNull(menu.findItem(R.id.action_update));
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.action_settings));
        fm.executePendingTransactions();
        assertTrue(fm.findFragmentById(R.id.frmRoot) instanceof SettingsFragment);
        // Two back stack entries: Home's and the settings screen placed over it.
        assertEquals(2, fm.getBackStackEntryCount());

        fm.popBackStackImmediate();
        // Started again, Home still has one receiver.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.belvivio.applock.fragments.HomeFragment")).count());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.action_intruder_list));
        fm.executePendingTransactions();
        assertTrue(fm.findFragmentById(R.id.frmRoot) instanceof IntruderListFragment);
        assertEquals(2, fm.getBackStackEntryCount());
    }

    @Test
    public void withoutUsageAccessHomeAsksForIt() throws Exception {
        usageAccess(AppOpsManager.MODE_IGNORED);
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("usage access"));
        // The positive button opens the system usage access settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // On a second Home, the negative button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraRationaleShowsUntilGrantedThenTheListenerRuns() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("we need Camera permission"));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        final boolean[] granted = {false};
        // With the permission now granted, start() calls the listener before returning and opens
        // no new dialog, as the same-instance check below shows.
        new PermissionRequest(activity).setListener(() -> granted[0] = true)
                .setPermissions(new String[]{Manifest.permission.CAMERA}).start();
        assertTrue(granted[0]);
        assertTrue(dialog == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void appListIsGroupedByFlagsAndRefreshKeepsThem() throws Exception {
        // This app's own package and the unlaunchable "Plain" are stored. "Faked" is stored but
        // listed by the launcher as "Renamed".
        TestSupport.addApp("Own", "com.belvivio.applock", "true", "true");
        TestSupport.addApp("Plain", "p.plain", "false", "false");
        TestSupport.addApp("Faked", "p.faked", "false", "true");
        TestSupport.addApp("Locked B", "p.lockedb", "true", "false");
        TestSupport.addApp("Locked A", "p.lockeda", "true", "false");
        TestSupport.addApp("Both", "p.both", "true", "true");
        addLauncherApp("p.faked", "Renamed");
        addLauncherApp("p.new", "New");
        AppUtils.refreshAppList();
        ArrayList<String> names = new ArrayList<>();
        for (AppInfo info : AppUtils.getAppInfoList()) {
            names.add(info.appName + ":" + info.isLocked + info.isFaked);
        }
        // Both flags sort first, then locked only, then faked only, then neither. Names are sorted
        // within a group (Locked A before Locked B, New before Plain). The stored name "Faked"
        // wins over the launcher label, the new launcher app joins unflagged, and this app's own
        // package is left out.
        assertEquals("[Both:truetrue, Locked A:truefalse, Locked B:truefalse, Faked:falsetrue, "
                + "New:falsefalse, Plain:falsefalse]", names.toString());
    }
}
