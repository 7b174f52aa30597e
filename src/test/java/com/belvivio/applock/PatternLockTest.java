/*
 * Robolectric tests drive MainActivity's PatternFragment through setting, using and confirming an
 * unlock pattern. They also cover cancel and back. Patterns are drawn with TestSupport.draw as
 * cell indexes 0 to 8, where index = row * 3 + column. The stored key is those indexes as a digit
 * string, so 0,1,2,4 is "0124". Helpers read private PatternView fields by reflection and advance
 * the main looper clock so timed resets run.
 */
package com.belvivio.applock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivio.applock.activities.HomeActivity;
import com.belvivio.applock.activities.MainActivity;
import com.belvivio.applock.fragments.PatternFragment;
import com.belvivio.applock.patternlock.PatternUtils;
import com.belvivio.applock.patternlock.PatternView;
import com.belvivio.applock.util.AppPreferences;
import com.belvivio.applock.util.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.makeTables();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.closeDatabase();
    }

    @Test
    public void firstRunSetsThePatternAfterAConfirmingDrawing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForTables();
        // The first screen asks for the camera.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the permission request posted by the camera dialog's positive button.
        idle(0);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("set_pattern", fragment(activity).getArguments().getString("mode"));
        assertEquals("startup", fragment(activity).getArguments().getString("from"));
        PatternView pattern = (PatternView) activity.findViewById(R.id.pvPattern);
        assertEquals("Draw your unlock pattern", TestSupport.guide(activity));

        // The first drawing is kept and, after 500 ms, the view is cleared and asks for a
        // confirming drawing.
        TestSupport.draw(pattern, 0, 1, 2, 5);
        idle(500);
        assertEquals("Draw pattern again to confirm", TestSupport.guide(activity));
        assertEquals(0, cells(pattern).size());

        // A different second drawing shows the mismatch in Wrong mode and stores no key; 1000 ms
        // lets the wrong display clear before retrying.
        TestSupport.draw(pattern, 0, 3, 6);
        assertEquals("Pattern doesn't match.", TestSupport.guide(activity));
        assertEquals(PatternView.DisplayMode.Wrong, field(pattern, "displayMode"));
        assertEquals("", AppPreferences.getPatternKey(app));
        idle(1000);

        // Repeating the first drawing stores "0125" and opens Home carrying the "lstApps" extra.
        TestSupport.draw(pattern, 0, 1, 2, 5);
        assertEquals("0125", AppPreferences.getPatternKey(app));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.hasExtra("lstApps"));

        // With the key cleared again, the set-pattern screen's cancel button finishes the
        // activity.
        AppPreferences.setPatternKey(app, "");
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForTables();
        second.findViewById(R.id.btnCancel).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void unlockOpensHomeOnlyForTheStoredPattern() throws Exception {
        AppPreferences.setPatternKey(app, "0124");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForTables();
        assertEquals("use_pattern", fragment(activity).getArguments().getString("mode"));
        PatternView pattern = (PatternView) activity.findViewById(R.id.pvPattern);

        // A wrong drawing turns the guide text red, counts one failed attempt in the saved state,
        // vibrates and shows the disabler overlay.
        TestSupport.draw(pattern, 0, 1, 2);
        assertEquals(app.getString(R.string.pl_wrong_pattern), TestSupport.guide(activity));
        assertEquals(app.getResources().getColor(R.color.red),
                ((TextView) activity.findViewById(R.id.lblGuideText)).getCurrentTextColor());
        assertEquals(PatternView.DisplayMode.Wrong, field(pattern, "displayMode"));
        Bundle saved = new Bundle();
        fragment(activity).onSaveInstanceState(saved);
        assertEquals(1, saved.getInt("num_failed_attempts"));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        View disabler = activity.findViewById(R.id.frmDisabler);
        assertEquals(View.VISIBLE, disabler.getVisibility());
        // After 2000 ms the drawing is cleared but input stays blocked; the disabler goes away
        // only after 4000 ms in all.
        idle(2000);
        assertEquals(0, cells(pattern).size());
        assertEquals(View.VISIBLE, disabler.getVisibility());
        idle(2000);
        assertEquals(View.GONE, disabler.getVisibility());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        TestSupport.draw(pattern, 0, 1, 2, 4);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void confirmShowsTheLockedAppAndAllowsItForTheRightPattern() throws Exception {
        AppPreferences.setPatternKey(app, "0124");
        // Stores a row for this app's own package with a name and icon resource, so the confirm
        // screen has something to show.
        MyApplication.getDatabase().getWritableDatabase().execSQL(
                "insert into tbl_AppInfoBean (appname, pname, icon) values (?, ?, ?)",
                new Object[]{"Locked App", app.getPackageName(), R.mipmap.ic_launcher});
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("action", "confirm_pattern").putExtra("process", app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("Locked App", ((TextView) activity.findViewById(R.id.lblAppName)).getText().toString());
        ImageView icon = (ImageView) activity.findViewById(R.id.imgAppIcon);
        // The icon view's tag holds an object whose "model" field is the android.resource URI
        // built from the package name and resource id.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.mipmap.ic_launcher),
                field(icon.getTag(), "model"));
        PatternView pattern = (PatternView) activity.findViewById(R.id.pvPattern);

        TestSupport.draw(pattern, 0, 1, 2);
        assertEquals(app.getString(R.string.pl_wrong_pattern), TestSupport.guide(activity));
        // In confirm mode a wrong drawing shows the error but neither blocks input nor finishes.
        assertEquals(View.GONE, activity.findViewById(R.id.frmDisabler).getVisibility());
        assertFalse(activity.isFinishing());

        // The right drawing broadcasts the same "last_allowed_fg_process" command that
        // GuardServiceTest sends, then finishes.
        TestSupport.draw(pattern, 0, 1, 2, 4);
        Intent allowed = lastBroadcast();
        assertEquals("com.belvivio.applock.services.DbChangeReceiver", allowed.getAction());
        assertEquals("last_allowed_fg_process", allowed.getStringExtra("action"));
        assertEquals(app.getPackageName(), allowed.getStringExtra("last_allowed_fg_process"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changingThePatternFromSettingsReturnsOnCancelAndBack() throws Exception {
        AppPreferences.setPatternKey(app, "0124");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForTables();
        openFromSettings(activity);
        // Cancel on the settings screen pops back to one entry; back below does the same without
        // finishing.
        fragment(activity).getView().findViewById(R.id.btnCancel).performClick();
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());

        openFromSettings(activity);
        back(fragment(activity));
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnTheLockScreenGoesHomeAndClearsTheForegroundApp() throws Exception {
        AppPreferences.setPatternKey(app, "0124");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForTables();
        // Back on the unlock screen starts the home screen, broadcasts "fg_app_clear" and
        // finishes.
        back(fragment(activity));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("fg_app_clear", lastBroadcast().getStringExtra("action"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void patternStringIsTheCellIndexesAndADragFillsTheSkippedMiddleCell() {
        // (0,0), (0,1), (1,1) give 0*3+0, 0*3+1 and 1*3+1, that is "014", so the first coordinate
        // is the row.
        assertEquals("014", PatternUtils.toPatternString(Arrays.asList(new PatternView.PatternCell(0, 0),
                new PatternView.PatternCell(0, 1), new PatternView.PatternCell(1, 1))));
        assertEquals("", PatternUtils.toPatternString(null));
        PatternView pattern = new PatternView(app);
        final String[] detected = new String[1];
        pattern.setOnPatternListener(new PatternView.PatternListener() {
            public void onPatternStart(List<PatternView.PatternCell> cells) { }
            public void onPatternCleared() { }
            public void onPatternCorrect() { }
            public void onPatternDetected(List<PatternView.PatternCell> cells) {
                detected[0] = PatternUtils.toPatternString(cells);
            }
        });
        // A drag from 0 to 8 crosses the centre, so 4 is filled in. Returning to 0 adds nothing
        // because a cell is only used once, giving "048".
        TestSupport.draw(pattern, 0, 8, 0);
        assertEquals("048", detected[0]);
    }

    /**
     * Pushes a set-pattern fragment opened "from settings" onto the back stack and lets it settle
     * for 100 ms, giving two entries.
     */
    private void openFromSettings(Activity activity) {
        Bundle args = new Bundle();
        args.putString("mode", "set_pattern");
        args.putString("from", "settings");
        PatternFragment settings = new PatternFragment();
        settings.setArguments(args);
        activity.getFragmentManager().beginTransaction().replace(R.id.frmRoot, settings)
                .addToBackStack("settings").commit();
        activity.getFragmentManager().executePendingTransactions();
        idle(100);
        assertEquals(2, activity.getFragmentManager().getBackStackEntryCount());
    }

    private static void back(Fragment fragment) {
        fragment.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Returns the most recent broadcast sent by the application.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertNotNull(sent);
        return sent.get(sent.size() - 1);
    }

    private static Fragment fragment(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.frmRoot);
    }

    private static void idle(long millis) {
        // Advances the main looper clock by the given time, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<?> cells(PatternView view) throws Exception {
        return (List<?>) field(view, "cells");
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, not its superclasses.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
