package fourier.chart.data;

import fourier.chart.interfaces.datasets.IBarDataSet;

/**
 * The bar series of a chart and the width of their bars.
 */
public class BarData extends BarLineScatterCandleBubbleData<IBarDataSet> {

    /**
     * Bar width in x units.
     */
    private float mBarWidth = 0.85f;

    public BarData() {
        super();
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    /**
     * Width of one group of bars (one bar of every set) in x units.
     */
    public float getGroupWidth(float groupSpace, float barSpace) {
        // Two sets with bar width 0.85, barSpace 0.05 and groupSpace 0.1 give 2 * 0.9 + 0.1 = 1.9.
        return getDataSetCount() * (mBarWidth + barSpace) + groupSpace;
    }

    /**
     * Places the i-th entries of all sets side by side as group i, starting at fromX: each group
     * is getGroupWidth wide, with groupSpace / 2 at both ends and barSpace / 2 on both sides of
     * every bar. This rewrites the entries' x values.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        int setCount = getDataSetCount();
        // With no sets there is nothing to place, and no x values change.
        if (setCount == 0)
            return;

        int maxEntries = 0;
        for (IBarDataSet set : getDataSets())
            maxEntries = Math.max(maxEntries, set.getEntryCount());

        float groupWidth = getGroupWidth(groupSpace, barSpace);
        float slot = mBarWidth + barSpace;

        for (int i = 0; i < maxEntries; i++) {
            float groupStart = fromX + i * groupWidth + groupSpace / 2f;
            for (int j = 0; j < setCount; j++) {
                IBarDataSet set = getDataSets().get(j);
                // Sets shorter than the longest leave an empty slot in the later groups. Their
                // bars are not moved up to fill it.
                if (i < set.getEntryCount())
                    set.getEntryForIndex(i).setX(groupStart + j * slot + barSpace / 2f + mBarWidth / 2f);
            }
        }
        // Entries were moved in place, so the cached x ranges are recomputed.
        notifyDataChanged();
    }
}
