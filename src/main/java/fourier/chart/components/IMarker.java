package fourier.chart.components;

import fourier.chart.data.Entry;
import fourier.chart.highlight.Highlight;

/**
 * Shows the value of a highlight.
 */
public interface IMarker {

    /**
     * Shows the given entry of the given highlight.
     */
    void refreshContent(Entry e, Highlight highlight);
}
