/*
 * Lets the user pinch-zoom a shown image. Every touch goes to a ScaleGestureDetector, and each
 * scale step is clamped so that the running total stays between 1 and 4. The step is then applied
 * to one shared Matrix about the gesture's focus point and set as the image matrix. The matrix and
 * the running scale persist between gestures, so zoom builds up across pinches.
 */
package com.belvivio.applock.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user zooms with two fingers, between 1x and 4x about the pinch point.
 */
public class TouchImageView extends ImageView {

    private Matrix matrix = new Matrix();
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Without the MATRIX scale type, the view ignores setImageMatrix when drawing.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is cut so the total scale stays between 1 and 4.
                float newScale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 4f));
                // The step is taken relative to the clamped total: at scale 3.5 with a detector
                // factor of 1.5, newScale is 4 and the applied factor is 4/3.5, about 1.14.
                float factor = newScale / scale;
                scale = newScale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps the move and up events of a gesture arriving here.
        scaleDetector.onTouchEvent(event);
        return true;
    }
}
