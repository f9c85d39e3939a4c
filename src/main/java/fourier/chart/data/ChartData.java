package fourier.chart.data;

import fourier.chart.components.YAxis;
import fourier.chart.highlight.Highlight;
import fourier.chart.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets shown by a chart. Ranges are read from the data sets each time, so entries added
 * to a set show up in the chart's range without further calls.
 */
public abstract class ChartData<T extends IDataSet<? extends Entry>> {

    protected final List<T> mDataSets = new ArrayList<>();

    public ChartData() {
    }

    /**
     * Recomputes the range of every data set from its entries, for entries changed in place.
     */
    public void calcMinMax() {
        // Needed after entries are changed through setX or setY, which do not update the cached
        // ranges.
        for (T set : getDataSets())
            set.calcMinMax();
    }

    public void notifyDataChanged() {
        calcMinMax();
    }

    public void addDataSet(T set) {
        // A null set is dropped without any error.
        if (set == null)
            return;
        mDataSets.add(set);
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return getDataSets().size();
    }

    /**
     * The data set at the index, or null when there is none.
     */
    public T getDataSetByIndex(int index) {
        List<T> sets = getDataSets();
        // Out-of-range indexes give null rather than throwing.
        if (index < 0 || index >= sets.size())
            return null;
        return sets.get(index);
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : getDataSets())
            count += set.getEntryCount();
        return count;
    }

    /**
     * The entry a highlight points at: in the highlight's data set, the entry at the highlight's x
     * (the one closest to its y when several share that x). Null when the set is gone or no entry
     * has that x.
     */
    public Entry getEntryForHighlight(Highlight highlight) {
        if (highlight == null)
            return null;
        IDataSet<? extends Entry> set = getDataSetForHighlight(highlight);
        if (set == null)
            return null;
        Entry best = null;
        for (Entry e : set.getEntriesForXValue(highlight.getX())) {
            // Strict less-than keeps the earlier entry when two are equally close.
            if (best == null || Math.abs(e.getY() - highlight.getY()) < Math.abs(best.getY() - highlight.getY()))
                best = e;
        }
        return best;
    }

    /**
     * The data set a highlight points into, or null.
     */
    public IDataSet<? extends Entry> getDataSetForHighlight(Highlight highlight) {
        // Only the data set index is read here. The data index matters only in CombinedData.
        return getDataSetByIndex(highlight.getDataSetIndex());
    }

    /**
     * Empties every data set.
     */
    public void clearValues() {
        for (T set : getDataSets())
            set.clear();
    }

    public float getYMin() {
        // With no sets the result stays Float.MAX_VALUE, above any maximum. YAxis.calculate reads
        // min > max as no data.
        float min = Float.MAX_VALUE;
        for (T set : getDataSets())
            min = Math.min(min, set.getYMin());
        return min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T set : getDataSets())
            max = Math.max(max, set.getYMax());
        return max;
    }

    /**
     * Smallest y of the sets drawn against the given side.
     */
    public float getYMin(YAxis.AxisDependency axis) {
        // Sets on the other side are skipped. If no set is on this side, the result is
        // Float.MAX_VALUE.
        float min = Float.MAX_VALUE;
        for (T set : getDataSets())
            if (set.getAxisDependency() == axis)
                min = Math.min(min, set.getYMin());
        return min;
    }

    public float getYMax(YAxis.AxisDependency axis) {
        float max = -Float.MAX_VALUE;
        for (T set : getDataSets())
            if (set.getAxisDependency() == axis)
                max = Math.max(max, set.getYMax());
        return max;
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (T set : getDataSets())
            min = Math.min(min, set.getXMin());
        return min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (T set : getDataSets())
            max = Math.max(max, set.getXMax());
        return max;
    }
}
