package com.belvivio.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvivio.applock.database.DatabaseSetupTask;
import com.belvivio.applock.patternlock.PatternView;
import com.belvivio.applock.util.MyApplication;

import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.Callable;

/** Shared steps of the tests: waiting for the app's worker threads, touches, a fresh database. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Idles the main looper until the condition holds; the app's executor threads run meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the app's setup task has made both tables. */
    public static void waitForTables() throws Exception {
        waitFor(() -> MyApplication.getDatabase().getWritableDatabase().rawQuery(
                "select name from sqlite_master where name in ('tbl_AppInfoBean','tbl_intruders')", null).getCount() == 2);
    }

    /** Waits until the app's executor threads have ended. */
    public static void waitForWorkers() throws Exception {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("pool-")));
    }

    /**
     * The tables as the splash screen's setup task left them, for tests that open a later screen
     * directly: its workers read them at once.
     */
    public static void makeTables() {
        new DatabaseSetupTask(null).run();
    }

    /**
     * Each test gets its own database file: once the app's executor threads have ended, the helper
     * is closed and forgotten, so no late worker reopens it for the next test.
     */
    public static void closeDatabase() throws Exception {
        waitForWorkers();
        if (MyApplication.database != null) {
            MyApplication.database.getWritableDatabase().close();
            MyApplication.database = null;
        }
    }

    /** The device's cameras: a back camera 0 and a front camera 1. */
    public static void addCameras() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
    }

    /** A row of the app table with its lock and fake flags. */
    public static void addApp(String name, String pkg, String locked, String faked) {
        MyApplication.getDatabase().getWritableDatabase().execSQL("insert into tbl_AppInfoBean (appname, pname, isLocked, isFaked) values (?, ?, ?, ?)",
                new Object[]{name, pkg, locked, faked});
    }

    /** The number of break-ins of one type. */
    public static long breakIns(String type) {
        return DatabaseUtils.queryNumEntries(MyApplication.getDatabase().getWritableDatabase(),
                "tbl_intruders", "INTRUSION_TYPE = ?", new String[]{type});
    }

    /** The lock screen's guide text. */
    public static String guide(Activity activity) {
        return ((TextView) activity.findViewById(R.id.lblGuideText)).getText().toString();
    }

    /** Drags a finger over the given cells (row * 3 + column) of a laid out pattern view. */
    public static void draw(PatternView view, int... cells) {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 300, 300);
        }
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = (cells[i] % 3 + 0.5f) * view.getWidth() / 3f;
            float y = (cells[i] / 3 + 0.5f) * view.getHeight() / 3f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.onTouchEvent(MotionEvent.obtain(down, down + i * 10, action, x, y, 0));
            if (i == cells.length - 1) {
                view.onTouchEvent(MotionEvent.obtain(down, down + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /** The visible texts under a view, one per line. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
