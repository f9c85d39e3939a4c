package fourier.chart.highlight;

/**
 * Finds the value under a touch point.
 */
public interface IHighlighter {

    /**
     * The highlight for the entry nearest to the pixel position (x, y), or null. A dataSetIndex of
     * 0 or more limits the search to that data set.
     */
    Highlight getHighlight(float x, float y, int dataSetIndex);
}
