package fourier.chart.data;

import fourier.chart.components.YAxis;
import fourier.chart.interfaces.datasets.IDataSet;
import fourier.chart.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the entries of one series, kept in ascending x order by the ordered adds, and caches
 * their x and y range. Removing entries only marks the range stale; it is recomputed on the next
 * read, so removing many entries in a row stays cheap.
 */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {

    protected List<T> mValues;

    protected float mYMax = -Float.MAX_VALUE;
    protected float mYMin = Float.MAX_VALUE;
    protected float mXMax = -Float.MAX_VALUE;
    protected float mXMin = Float.MAX_VALUE;

    /**
     * True after a removal. The cached range may then be too wide until calcMinMax runs on the
     * next read.
     */
    private boolean mRangeStale = false;

    private String mLabel;
    private String mUnit;

    protected YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private int mIndexInAxisList = 0;

    private boolean mVisible = true;
    protected boolean mHighlightEnabled = true;
    private int mColor = ColorTemplate.getHoloBlue();
    private boolean mDrawValues = true;
    private float mValueTextSize = 9f;

    public DataSet(List<T> values, String label) {
        this(values, label, null);
    }

    public DataSet(List<T> values, String label, String unit) {
        // The given list is kept as is, not copied, so the caller's later changes show here. Null
        // gives an empty list.
        mValues = values == null ? new ArrayList<T>() : values;
        mLabel = label;
        mUnit = unit;
        calcMinMax();
    }

    @Override
    public void calcMinMax() {
        mYMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mXMin = Float.MAX_VALUE;
        // Cleared first, so a removal made while recomputing is not lost.
        mRangeStale = false;
        for (int i = 0; i < mValues.size(); i++) {
            T e = mValues.get(i);
            // Null entries are skipped for the range but stay in the list.
            if (e != null)
                calcMinMax(e);
        }
    }

    protected void calcMinMax(T e) {
        if (e.getX() < mXMin) mXMin = e.getX();
        if (e.getX() > mXMax) mXMax = e.getX();
        if (e.getY() < mYMin) mYMin = e.getY();
        if (e.getY() > mYMax) mYMax = e.getY();
    }

    private void refreshRange() {
        if (mRangeStale)
            calcMinMax();
    }

    @Override
    public float getYMin() {
        refreshRange();
        return mYMin;
    }

    @Override
    public float getYMax() {
        refreshRange();
        return mYMax;
    }

    @Override
    public float getXMin() {
        refreshRange();
        return mXMin;
    }

    @Override
    public float getXMax() {
        refreshRange();
        return mXMax;
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    /**
     * The live list of entries.
     */
    public List<T> getValues() {
        return mValues;
    }

    public void setValues(List<T> values) {
        mValues = values == null ? new ArrayList<T>() : values;
        calcMinMax();
    }

    @Override
    public T getEntryForIndex(int index) {
        // An index outside the list throws, as List.get does.
        return mValues.get(index);
    }

    /**
     * Appends the entry at the end, whatever its x.
     */
    @Override
    public boolean addEntry(T e) {
        if (e == null)
            return false;
        mValues.add(e);
        // While stale, the range is recomputed on the next read anyway, so widening it now would
        // be wasted.
        if (!mRangeStale)
            calcMinMax(e);
        return true;
    }

    /**
     * Inserts the entry after the last entry whose x is not larger, so the x order is kept and
     * entries with equal x stay in the order they were added. Searching from the end makes the
     * usual case, a new largest x, cheap.
     */
    public void addEntryOrdered(T e) {
        if (e == null)
            return;
        int i = mValues.size();
        // With x values 1, 3, 3, 5, a new 3 is placed at index 3, after both existing 3s. A new 6
        // needs no step back.
        while (i > 0 && mValues.get(i - 1).getX() > e.getX())
            i--;
        mValues.add(i, e);
        if (!mRangeStale)
            calcMinMax(e);
    }

    /**
     * Inserts the entry at its place in the x order found by binary search, before any entries
     * with the same x.
     */
    public void addEntrySorted(T e) {
        if (e == null)
            return;
        int low = 0, high = mValues.size();
        while (low < high) {
            // The unsigned shift keeps the midpoint right even if low + high overflows an int.
            int mid = (low + high) >>> 1;
            if (mValues.get(mid).getX() < e.getX())
                low = mid + 1;
            else
                high = mid;
        }
        // low is the first index whose x is not smaller. With 1, 3, 3, 5, a new 3 goes to index 1.
        mValues.add(low, e);
        if (!mRangeStale)
            calcMinMax(e);
    }

    @Override
    public boolean removeEntry(T e) {
        if (e == null)
            return false;
        // List.remove uses equals. Entry does not override it, so only this exact object is
        // removed.
        boolean removed = mValues.remove(e);
        if (removed)
            mRangeStale = true;
        return removed;
    }

    public boolean removeEntry(int index) {
        if (index < 0 || index >= mValues.size())
            throw new IndexOutOfBoundsException("index " + index + ", size " + mValues.size());
        mValues.remove(index);
        mRangeStale = true;
        return true;
    }

    @Override
    public void clear() {
        mValues.clear();
        // Resets the range to its starting values, so min > max marks the set as empty.
        calcMinMax();
    }

    @Override
    public List<T> getEntriesForXValue(float xValue) {
        List<T> entries = new ArrayList<>();
        int low = 0, high = mValues.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (mValues.get(mid).getX() < xValue)
                low = mid + 1;
            else
                high = mid;
        }
        // Matches by exact float equality, on a list sorted by x. An x off by rounding finds
        // nothing.
        for (int i = low; i < mValues.size() && mValues.get(i).getX() == xValue; i++)
            entries.add(mValues.get(i));
        return entries;
    }

    @Override
    public int getEntryIndex(float xValue, float closestToY) {
        int size = mValues.size();
        if (size == 0)
            return -1;

        // high starts at the last index, so low always names an entry. When every x is below
        // xValue, low ends at the last one.
        int low = 0, high = size - 1;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (mValues.get(mid).getX() < xValue)
                low = mid + 1;
            else
                high = mid;
        }
        // low is the first entry with x >= xValue; the one before may be closer.
        int closest = low;
        // On a tie the lower index is kept: for x values 1 and 3 and xValue 2, the entry at 1 is
        // chosen.
        if (low > 0 && Math.abs(mValues.get(low - 1).getX() - xValue) <= Math.abs(mValues.get(low).getX() - xValue))
            closest = low - 1;

        // NaN means no y preference. Otherwise, among entries sharing the chosen x, the one
        // closest in y is picked.
        if (!Float.isNaN(closestToY)) {
            float x = mValues.get(closest).getX();
            int first = closest;
            // Steps back to the first entry with this x, since the search may land inside a run of
            // equal x values.
            while (first > 0 && mValues.get(first - 1).getX() == x)
                first--;
            float best = Float.MAX_VALUE;
            for (int i = first; i < size && mValues.get(i).getX() == x; i++) {
                float d = Math.abs(mValues.get(i).getY() - closestToY);
                // Strict less-than keeps the earliest entry on a tie in y.
                if (d < best) {
                    best = d;
                    closest = i;
                }
            }
        }
        return closest;
    }

    @Override
    public int getEntryIndex(T e) {
        // Linear search by equals, which for entries means identity. Gives -1 when absent.
        return mValues.indexOf(e);
    }

    @Override
    public T getEntryForXValue(float xValue, float closestToY) {
        int index = getEntryIndex(xValue, closestToY);
        return index < 0 ? null : mValues.get(index);
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getUnit() {
        return mUnit;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    @Override
    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    @Override
    public int getIndexInAxisList() {
        return mIndexInAxisList;
    }

    @Override
    public void setIndexInAxisList(int index) {
        mIndexInAxisList = index;
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    @Override
    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }

    @Override
    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    @Override
    public float getValueTextSize() {
        return mValueTextSize;
    }

    /**
     * Size of value labels in dp.
     */
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", label: " + mLabel + ", entries: " + mValues.size();
    }
}
