package fourier.chart.listener;

import fourier.chart.data.Entry;
import fourier.chart.highlight.Highlight;

/**
 * Told when a cursor is placed, dragged or removed. The chart calls the three-argument
 * onValueSelected; a listener that only implements the two-argument form gets it through the
 * default.
 */
public interface OnChartValueSelectedListener {

    /**
     * A value was selected; isDragging is true while a cursor is being dragged.
     */
    default void onValueSelected(Entry e, Highlight h, boolean isDragging) {
        // Forwards to the two-argument form, so a listener that overrides only that one still
        // hears of every selection; isDragging is dropped on the way.
        onValueSelected(e, h);
    }

    /**
     * Does nothing unless overridden.
     */
    default void onValueSelected(Entry e, Highlight h) {
    }

    /**
     * A cursor was dragged from one value to another.
     */
    default void onValueDragged(Entry e, Highlight fromHighlight, Highlight toHighlight) {
    }

    /**
     * A cursor was removed.
     */
    void onNothingSelected();
}
