package fourier.chart.listener;

import android.view.GestureDetector;
import android.view.View;

/**
 * Receives the chart's touches while draw-line mode is on; the subclass builds the line in
 * onTouch (View.OnTouchListener).
 */
public abstract class OnDrawLineChartTouchListener extends GestureDetector.SimpleOnGestureListener
        implements View.OnTouchListener {

    /**
     * The gesture callbacks inherited from SimpleOnGestureListener already do nothing, so a
     * subclass needs only onTouch.
     */
    public OnDrawLineChartTouchListener() {
    }
}
