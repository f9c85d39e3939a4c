package fourier.chart.listener;

import android.view.MotionEvent;

/**
 * Told about the gestures made on a chart.
 */
public interface OnChartGestureListener {

    /**
     * A touch began; lastPerformedGesture is the gesture of the previous touch.
     */
    void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

    /**
     * A touch ended; lastPerformedGesture is what it did (DRAG, PINCH_ZOOM, SINGLE_TAP, ...).
     */
    void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

    void onChartLongPressed(MotionEvent me);

    void onChartDoubleTapped(MotionEvent me);

    void onChartSingleTapped(MotionEvent me);

    /**
     * me1 is the event that started the fling and me2 the one that ended it.
     */
    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

    /**
     * The chart was zoomed by the given factors (1 = unchanged).
     */
    void onChartScale(MotionEvent me, float scaleX, float scaleY);

    /**
     * The chart was moved by the given pixels.
     */
    void onChartTranslate(MotionEvent me, float dX, float dY);
}
