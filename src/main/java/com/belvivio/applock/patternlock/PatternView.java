package com.belvivio.applock.patternlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3 x 3 grid of dots that the user joins by dragging. The view is split into 3 x 3 equal
 * squares and a touch inside the inner circle of a square chooses that square's cell. The
 * finished drawing goes to the PatternListener as the cells in the order they were chosen.
 */
public class PatternView extends View {

    public static class PatternCell {
        public final int row;
        public final int column;

        public PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /**
     * How the drawn path is shown. No display mode (null) is the normal drawing state.
     */
    public enum DisplayMode {
        Correct, Wrong
    }

    public interface PatternListener {
        void onPatternStart(List<PatternCell> pattern);

        void onPatternCleared();

        void onPatternCorrect();

        void onPatternDetected(List<PatternCell> pattern);
    }

    private final List<PatternCell> cells = new ArrayList<PatternCell>();
    private final boolean[][] used = new boolean[3][3];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PatternListener listener;
    private DisplayMode displayMode;
    private boolean inStealthMode;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.WHITE);
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    /**
     * In stealth mode the path is not drawn; the dots still are.
     */
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        resetCells();
        invalidate();
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    private void resetCells() {
        cells.clear();
        used[0] = new boolean[3];
        used[1] = new boolean[3];
        used[2] = new boolean[3];
        displayMode = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                resetCells();
                hitCell(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                hitCell(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (!cells.isEmpty() && listener != null) {
                    listener.onPatternDetected(new ArrayList<PatternCell>(cells));
                }
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Adds the cell under (x, y), if any and not chosen yet. A cell lying exactly between the last
     * cell and the new one is added first, so a straight drag cannot skip it.
     */
    private void hitCell(float x, float y) {
        float width = getWidth() / 3f;
        float height = getHeight() / 3f;
        int row = (int) Math.floor(y / height);
        int column = (int) Math.floor(x / width);
        if (row < 0 || row > 2 || column < 0 || column > 2 || used[row][column]) {
            return;
        }
        float dx = x - (column + 0.5f) * width;
        float dy = y - (row + 0.5f) * height;
        float radius = Math.min(width, height) / 3;
        if (dx * dx + dy * dy > radius * radius) {
            return;
        }
        if (cells.isEmpty()) {
            addCell(row, column);
            if (listener != null) {
                listener.onPatternStart(cells);
            }
            return;
        }
        PatternCell last = cells.get(cells.size() - 1);
        if ((last.row + row) % 2 == 0 && (last.column + column) % 2 == 0
                && !used[(last.row + row) / 2][(last.column + column) / 2]) {
            addCell((last.row + row) / 2, (last.column + column) / 2);
        }
        addCell(row, column);
    }

    private void addCell(int row, int column) {
        used[row][column] = true;
        cells.add(new PatternCell(row, column));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() / 3f;
        float height = getHeight() / 3f;
        float size = Math.min(width, height);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                canvas.drawCircle((column + 0.5f) * width, (row + 0.5f) * height, size / 12, dotPaint);
            }
        }
        if (inStealthMode) {
            return;
        }
        if (displayMode == DisplayMode.Correct) {
            pathPaint.setColor(Color.GREEN);
        } else if (displayMode == DisplayMode.Wrong) {
            pathPaint.setColor(Color.RED);
        } else {
            pathPaint.setColor(Color.WHITE);
        }
        pathPaint.setStrokeWidth(size / 15);
        for (int i = 0; i < cells.size(); i++) {
            PatternCell cell = cells.get(i);
            float cx = (cell.column + 0.5f) * width;
            float cy = (cell.row + 0.5f) * height;
            canvas.drawCircle(cx, cy, size / 8, pathPaint);
            if (i > 0) {
                PatternCell previous = cells.get(i - 1);
                canvas.drawLine((previous.column + 0.5f) * width, (previous.row + 0.5f) * height,
                        cx, cy, pathPaint);
            }
        }
    }
}
