/*
 * Drives the lock screen and the break-in list under Robolectric against the app's tables. Each
 * test starts MainActivity with a stored pattern, two cameras and camera permission. Drawing a
 * different pattern and advancing the main looper makes the lock screen add a CameraPreview, write
 * an IMG_ picture in the external cache, and store a tbl_intruders row whose PHOTO lies under
 * intruders/. The list tests insert rows with empty photo files directly, swap
 * IntruderListFragment into frmRoot, and work its RecyclerView rows with clicks, long presses, the
 * count label's popup and the back key.
 */
package com.belvivio.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivio.applock.activities.MainActivity;
import com.belvivio.applock.camera.CameraConfig;
import com.belvivio.applock.camera.CameraPreview;
import com.belvivio.applock.fragments.IntruderListFragment;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** Break-ins: the hidden front-camera photo on a wrong pattern, and the break-in list. */
@RunWith(RobolectricTestRunner.class)
public class BreakInTest {

    /**
     * Two INTRUSION_TIME values 100000 ms apart; OLDER is inserted first, yet the list is expected
     * to show NEWER on top.
     */
    private static final long OLDER = 1500000000000L, NEWER = 1500000100000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private View list;

    @Before
    public void setUp() throws Exception {
        // Tables exist before the activity starts, since the lock screen and the list read them.
        TestSupport.makeTables();
        // The device: a back camera 0, a front camera 1, and the camera permission granted.
        TestSupport.addCameras();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AppPreferences.setPatternKey(app, "0124");
        // setup() runs create, start and resume, so the PatternView is on screen when each test
        // begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitForTables();
    }

    @After
    public void tearDown() throws Exception {
        // Releases the shared handle that the activity and the row queries opened.
        TestSupport.closeDatabase();
    }

    @Test
    public void wrongPatternRecordsABreakInWithAPhoto() throws Exception {
        drawWrongPattern();
        // The row does not exist right after the delay, so the count is polled until it reaches 1.
        TestSupport.waitFor(() -> rows() == 1);
        Cursor row = MyApplication.getDatabase().getWritableDatabase().rawQuery("select * from tbl_intruders", null);
        row.moveToFirst();
        assertEquals("security_pattern", row.getString(row.getColumnIndex("INTRUSION_TYPE")));
        File photo = new File(row.getString(row.getColumnIndex("PHOTO")));
        // The kept photo lives in the intruders folder of the external cache, not beside the IMG_
        // files.
        assertEquals(new File(app.getExternalCacheDir(), "intruders"), photo.getParentFile());
        assertTrue(photo.length() > 0);
    }

    @Test
    public void breakInNeedsCameraPermissionAndTheAlertSwitch() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        drawWrongPattern();
        // Without the permission, the preview added for the attempt never starts previewing.
        assertFalse(lastPreview().isPreviewing());

        // Switch "no": the picture is taken and written, but it is not kept as a break-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AppPreferences.setIntruderAlertSwitch(app, "no");
        drawWrongPattern();
        // written, then handed to the lock screen, which releases the camera
        TestSupport.waitFor(() -> pictures().length == 1 && !lastPreview().isPreviewing());
        // list() returns bare names, so the later existence check rebuilds the path under the
        // external cache.
        String picture = pictures()[0];

        // A later break-in with the switch "yes" is the only row, and the first picture stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        AppPreferences.setIntruderAlertSwitch(app, "yes");
        drawWrongPattern();
        // A single row proves the attempt with the switch at "no" added none.
        TestSupport.waitFor(() -> rows() == 1);
        assertTrue(new File(app.getExternalCacheDir(), picture).exists());
    }

    @Test
    public void cameraConfigPicksTheFrontCameraAndNamesAJpeg() {
        // Facing 1 is the front camera added by addCameras; the builder is expected to map it to
        // camera id 1 and name, but not create, a timestamped .jpeg in the external cache.
        CameraConfig config = new CameraConfig().getBuilder(app).setCameraFacing(1)
                .setCameraResolution(2006).setImageFormat(CameraConfig.FORMAT_JPEG).build();
        assertEquals(1, config.getCameraId());
        assertEquals(app.getExternalCacheDir(), config.getImageFile().getParentFile());
        assertTrue(config.getImageFile().getName().matches("IMG_\\d+\\.jpeg"));
        assertFalse(config.getImageFile().exists());
        // A format other than FORMAT_JPEG, here 0, is expected to give a .png name.
        assertTrue(new CameraConfig().getBuilder(app).setImageFormat(0).build().getImageFile().getName().endsWith(".png"));
    }

    @Test
    public void listShowsBreakInsNewestFirst() throws Exception {
        openList();
        // lblIntrusion is the empty-list label: visible with no rows, gone once rows exist.
        assertEquals(View.VISIBLE, list.findViewById(R.id.lblIntrusion).getVisibility());
        openListWithRows();
        assertEquals(View.GONE, list.findViewById(R.id.lblIntrusion).getVisibility());
        // Stored type keys appear as words: finger_print as "Finger print" and security_pattern as
        // "Security pattern".
        assertEquals(shownAs(NEWER, "Finger print"), TestSupport.visibleTexts(row(0)));
        assertEquals(shownAs(OLDER, "Security pattern"), TestSupport.visibleTexts(row(1)));
    }

    @Test
    public void tappingAPhotoOpensItFullScreen() throws Exception {
        openListWithRows();
        // Tapping the photo frame opens a full-screen dialog, and its imgDelete control is
        // expected to close it.
        row(0).findViewById(R.id.frmIntruder).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.imgDelete).performClick();
        assertFalse(dialog.isShowing());

        // A break-in without a photo, rebound into a row that showed one, opens nothing.
        MyApplication.getDatabase().getWritableDatabase().execSQL("update tbl_intruders set PHOTO = '' where INTRUSION_TIME = ?",
                new Object[]{String.valueOf(NEWER)});
        // Entering selection mode with a long press and leaving it with back makes the list
        // rebind, so row 0 (NEWER) now carries the empty PHOTO.
        row(1).performLongClick();
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        row(0).findViewById(R.id.frmIntruder).performClick();
        // The same latest dialog means the tap opened no new one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void longPressSelectsAndTheCountMenuSelectsAll() throws Exception {
        openListWithRows();
        // Unlike performLongClick, hold goes through real touch timing, so the row's gesture
        // handling is exercised.
        hold(row(0));
        assertEquals("1 Selected", count().getText().toString());
        // The single menu item toggles: first Select all makes it 2 of 2, then Deselect all clears
        // the selection and hides the bar.
        chooseFromCountMenu();
        assertEquals("2 Selected", count().getText().toString());
        chooseFromCountMenu();
        assertEquals(View.GONE, list.findViewById(R.id.rytSelectionBar).getVisibility());

        row(1).performLongClick();
        // Back leaves selection mode, and a plain click afterwards must not start it again.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, list.findViewById(R.id.rytSelectionBar).getVisibility());
        row(0).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.rytSelectionBar).getVisibility());
    }

    @Test
    public void clicksInSelectionModeToggleRows() throws Exception {
        openListWithRows();
        // Trace: a long press on row 0 gives 1, a click on row 1 gives 2, on row 0 gives 1, and on
        // row 1 gives 0, which closes the bar; the last click, outside selection mode, changes
        // nothing.
        row(0).performLongClick();
        row(1).performClick();
        assertEquals("2 Selected", count().getText().toString());
        row(0).performClick();
        assertEquals("1 Selected", count().getText().toString());
        row(1).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.rytSelectionBar).getVisibility());
        row(1).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.rytSelectionBar).getVisibility());
    }

    @Test
    public void deleteRemovesSelectedRowsAndTheirPhotos() throws Exception {
        openListWithRows();
        // The lower (older) row first, after a frame: the list then shows only the newer row,
        // which can be selected again.
        row(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.imgDelete).performClick();
        assertEquals(1L, rows());
        // Idling lets the list redraw after the delete before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shownAs(NEWER, "Finger print"), TestSupport.visibleTexts(list.findViewById(R.id.rvIntruders)));
        // Deleting a row also removes its photo file.
        assertFalse(new File(app.getExternalCacheDir(), "intruders/intruder_" + OLDER + ".jpeg").exists());

        row(0).performLongClick();
        assertEquals("1 Selected", count().getText().toString());
        list.findViewById(R.id.imgDelete).performClick();
        assertEquals(0L, rows());
        // With both rows gone, the intruders folder is empty.
        assertEquals(0, new File(app.getExternalCacheDir(), "intruders").list().length);
        assertEquals(View.VISIBLE, list.findViewById(R.id.lblIntrusion).getVisibility());
    }

    /** Draws a pattern other than the stored one and lets the 1 s picture delay pass. */
    private void drawWrongPattern() {
        // A node sequence that differs from the key stored in setUp.
        TestSupport.draw((PatternView) activity.findViewById(R.id.pvPattern), 0, 3, 6, 7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private CameraPreview lastPreview() {
        ViewGroup root = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.frmRoot).getView();
        // The lock screen's fragment appends a preview per attempt, so the last child is the
        // newest one.
        return (CameraPreview) root.getChildAt(root.getChildCount() - 1);
    }

    private String[] pictures() {
        // Camera pictures sit directly in the external cache under IMG_ names, apart from the
        // intruders folder.
        return app.getExternalCacheDir().list((dir, name) -> name.startsWith("IMG_"));
    }

    private void openList() {
        activity.getFragmentManager().beginTransaction().replace(R.id.frmRoot, new IntruderListFragment()).commit();
        // Runs the replace now, so the fragment and its view exist on the next line.
        activity.getFragmentManager().executePendingTransactions();
        list = activity.getFragmentManager().findFragmentById(R.id.frmRoot).getView();
    }

    private void openListWithRows() throws Exception {
        // Inserted older first, so newest-first order must come from the time, not the insert
        // order.
        addRow(OLDER, "security_pattern");
        addRow(NEWER, "finger_print");
        openList();
    }

    private void addRow(long time, String type) throws Exception {
        File photo = new File(app.getExternalCacheDir(), "intruders/intruder_" + time + ".jpeg");
        photo.getParentFile().mkdirs();
        // An empty file is enough, since the tests only check whether the file exists.
        new FileOutputStream(photo).close();
        ContentValues values = new ContentValues();
        values.put("INTRUSION_TIME", String.valueOf(time));
        values.put("PHOTO", photo.getPath());
        values.put("INTRUSION_TYPE", type);
        MyApplication.getDatabase().getWritableDatabase().insert("tbl_intruders", null, values);
    }

    /** Puts a finger on a row, keeps it there until the long press, then lifts it. */
    private static void hold(View row) {
        long down = SystemClock.uptimeMillis();
        // Point (5, 5) lies inside the row, and the up event reuses the down time so that both
        // belong to one gesture.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing by the long-press timeout fires the pending long-press callback while the
        // finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // Idling first applies pending adapter and layout work before the attached child at that
        // index is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) list.findViewById(R.id.rvIntruders)).getChildAt(position);
    }

    /** A row's visible texts: its time as the list formats it, then its type. */
    private static String shownAs(long time, String type) {
        // SimpleDateFormat here uses the JVM's default locale and time zone.
        return "Intrusion time: " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(time))
                + "\nIntrusion type: " + type + "\n";
    }

    private TextView count() {
        return (TextView) list.findViewById(R.id.lblAlbumSelectedCount);
    }

    /** Opens the count label's menu and picks its one visible item (Select all or Deselect all). */
    private void chooseFromCountMenu() {
        count().performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
    }

    private long rows() {
        // Counts rows in the table directly, independent of what the list shows.
        return DatabaseUtils.queryNumEntries(MyApplication.getDatabase().getWritableDatabase(), "tbl_intruders");
    }
}
