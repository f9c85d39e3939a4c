/*
 * Holds a zoom factor between 1 and MAX_SCALE and a matrix that follows it. Every touch event goes
 * to a ScaleGestureDetector, whose onScale callback clamps the new factor and applies the change
 * around the pinch focus. It switches the view to matrix scaling on the first zoom step and back
 * to fit-centre at 1.
 */
package fourier.milab.ui.workbook.ebook.pdf;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image of one PDF page that the user can pinch to zoom in (up to 4 times) and back out to the
 * whole page.
 */
public class MiLABXPDFZoomImageView extends AppCompatImageView {

    static final float MAX_SCALE = 4f;

    private final Matrix mZoomMatrix = new Matrix();
    private float mScale = 1f;
    private ScaleGestureDetector mScaleDetector;

    public MiLABXPDFZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public MiLABXPDFZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // With mScale at 3.5 and a gesture factor of 1.5, the product 5.25 is clamped to
                // 4. The matrix is then scaled by 4/3.5 ≈ 1.14, which keeps it in step with
                // mScale.
                float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                float factor = scale / mScale;
                mScale = scale;
                if (mScale == 1f) {
                    // Back at the whole page, the image fits the view again.
                    mZoomMatrix.reset();
                    setScaleType(ScaleType.FIT_CENTER);
                    return true;
                }
                if (getScaleType() != ScaleType.MATRIX) {
                    // Starting from the current image matrix keeps the first zoom step continuous
                    // with the fitted page already on screen.
                    mZoomMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // Scaling about the focus point keeps the content under the fingers in place.
                mZoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mZoomMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // While zoomed in, the page keeps the gesture, so the pager does not turn the page.
        if (mScale > 1f && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        // Claiming ACTION_DOWN keeps the later events of the gesture coming to this view, so a
        // second finger can start a pinch.
        return mScale > 1f || mScaleDetector.isInProgress() || super.onTouchEvent(event)
                || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }
}
