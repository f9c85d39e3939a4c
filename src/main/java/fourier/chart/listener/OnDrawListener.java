package fourier.chart.listener;

import fourier.chart.data.DataSet;
import fourier.chart.data.Entry;

/**
 * Told about entries drawn by finger and about finished frames.
 */
public interface OnDrawListener {

    /**
     * Called for each entry a finger adds to a drawing.
     */
    void onEntryAdded(Entry entry);

    void onEntryMoved(Entry entry);

    /**
     * Called after a drawing; the chart passes null after every frame it draws.
     */
    void onDrawFinished(DataSet<?> dataSet);
}
