/*
 * Base for the chart's touch handling. The gesture detector is built with this object as its
 * listener, so its tap, press and fling callbacks arrive here. Subclasses keep the current
 * interaction in mTouchMode and its outcome in mLastGesture. startAction and endAction pass
 * mLastGesture to the chart's gesture listener.
 */
package fourier.chart.listener;

import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import fourier.chart.charts.Chart;

/**
 * Base of the chart's touch handling: the gesture detector, the gesture in progress and the
 * start and end notifications.
 */
public abstract class ChartTouchListener<T extends Chart<?>> extends GestureDetector.SimpleOnGestureListener
        implements View.OnTouchListener {

    public enum ChartGesture {
        NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }

    /**
     * Integer touch modes used by mTouchMode, separate from ChartGesture; POST_ZOOM and
     * CURSOR_DRAG have no matching ChartGesture value.
     */
    protected static final int NONE = 0;
    protected static final int DRAG = 1;
    protected static final int X_ZOOM = 2;
    protected static final int Y_ZOOM = 3;
    protected static final int PINCH_ZOOM = 4;
    protected static final int POST_ZOOM = 5;
    protected static final int CURSOR_DRAG = 6;

    /**
     * Both startAction and endAction report this field, so what a listener sees depends on when a
     * subclass updates it.
     */
    protected ChartGesture mLastGesture = ChartGesture.NONE;

    protected int mTouchMode = NONE;

    protected final GestureDetector mGestureDetector;

    protected final T mChart;

    public ChartTouchListener(T chart) {
        this.mChart = chart;
        // The main looper's handler lets a chart be built off the main thread (for printing).
        mGestureDetector = new GestureDetector(chart.getContext(), this, new Handler(Looper.getMainLooper()));
    }

    protected void startAction(MotionEvent me) {
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        // With no gesture listener set, the notification is skipped.
        if (l != null)
            l.onChartGestureStart(me, mLastGesture);
    }

    protected void endAction(MotionEvent me) {
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null)
            l.onChartGestureEnd(me, mLastGesture);
    }

    /**
     * Euclidean distance between two points, with arguments ordered x, startX, y, startY; an
     * offset of (3, 4) gives 5.
     */
    protected static float distance(float eventX, float startX, float eventY, float startY) {
        float dx = eventX - startX;
        float dy = eventY - startY;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
