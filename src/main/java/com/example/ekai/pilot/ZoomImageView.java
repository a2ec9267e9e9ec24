package com.example.ekai.pilot;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms its picture with two fingers, between its fitted size and four times
 * that, around the point between the fingers.
 */
public class ZoomImageView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private final Matrix matrix = new Matrix();
    private float scale = 1f;
    private final ScaleGestureDetector detector;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps each step so the scale stays between 1 and 4. At scale 3, a gesture
                // factor of 1.5 becomes 4/3.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                // The first zoom copies the fitted matrix from the current scale type, so zooming
                // starts from the shown size rather than the raw bitmap.
                if (getScaleType() != ScaleType.MATRIX) {
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    /** Takes every touch on the picture, so that only a touch elsewhere reaches the screen. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only pinch gestures change the picture; other touches are swallowed.
        detector.onTouchEvent(event);
        return true;
    }
}
