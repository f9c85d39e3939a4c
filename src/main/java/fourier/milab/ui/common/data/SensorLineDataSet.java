/*
 * Adapts a chart LineDataSet to the SensorData contract so sensor points can be stored, read,
 * edited and removed by index. Reads outside the list return null or MAX_VALUE, and edits outside
 * it are dropped without error. After each edit or removal the dataset's minimum and maximum are
 * recalculated, and the min and max index lookups search for those values. Highlighting is kept as
 * line width, switching between 5.0 and 2.5, and the axis dependency is stored on the dataset
 * itself.
 */
package fourier.milab.ui.common.data;

import fourier.chart.components.YAxis;
import fourier.chart.data.Entry;
import fourier.chart.data.LineDataSet;

import java.util.ArrayList;

public class SensorLineDataSet extends SensorData {

    /**
     * getLineDataSet returns this object directly, so changes made through it from outside show up
     * here too.
     */
    private LineDataSet dataSet;

    public SensorLineDataSet () {
        dataSet = new LineDataSet(new ArrayList<Entry>(), null);
    }

    public SensorLineDataSet (String label) {
        // Passes the label as a third argument; the no-argument constructor leaves it out.
        dataSet = new LineDataSet(new ArrayList<Entry>(), null, label);
    }

    @Override
    public int size() {
        return dataSet.getEntryCount();
    }

    @Override
    public LineDataSet getLineDataSet() {
        return dataSet;
    }

    @Override
    public void add(float x, float y) {
        // Points are built with Entry.getInstance, while the bar set constructs BarEntry objects
        // directly.
        dataSet.addEntry (Entry.getInstance (x, y));
    }

    @Override
    public void add(Entry entry) {
        dataSet.addEntry (entry);
    }

    @Override
    public void addOrderedByX(float x, float y) {
        dataSet.addEntryOrdered (Entry.getInstance(x, y));
    }

    @Override
    public void addSortedByX(float x, float y) {
        dataSet.addEntrySorted (Entry.getInstance(x, y));
    }

    @Override
    public Entry getAt(int index) {
        // An index below zero or at or past size() is caught and yields null.
        try {
            return dataSet.getValues().get(index);
        } catch (IndexOutOfBoundsException ioobe){

        }
        return null;
    }

    @Override
    public float getXAt(int index) {
        try {
            return dataSet.getValues().get(index).getX();
        } catch (IndexOutOfBoundsException ioobe){

        }
        // MAX_VALUE marks an index outside the list; compare against it before using the value.
        return MAX_VALUE;
    }

    @Override
    public float getYAt(int index) {
        try {
            return dataSet.getValues().get(index).getY();
        } catch (IndexOutOfBoundsException ioobe){

        }
        return MAX_VALUE;
    }

    @Override
    public Entry[] select(int index, int lastIndex) {
        try {
            // Copies entries from index up to but not including lastIndex, e.g. 0 and 3 give
            // entries 0, 1 and 2, while equal bounds give an empty array. A missing index returns
            // null, and lastIndex must not be below index.
            Entry[] ent = new Entry[lastIndex - index];
            for (int i = index; i < lastIndex; i++) {
                ent[i - index] = dataSet.getValues().get(i);
            }

            return ent;
        } catch (IndexOutOfBoundsException ioobe) {

        }

        return null;
    }

    @Override
    public float[] selectX(int index, int lastIndex) {
        try {
            float[] ent = new float[lastIndex - index];
            for (int i = index; i < lastIndex; i++) {
                ent[i - index] = dataSet.getValues().get(i).getX();
            }

            return ent;
        } catch (IndexOutOfBoundsException ioobe) {

        }

        return null;
    }

    @Override
    public float[] selectY(int index, int lastIndex) {
        try {
            float[] ent = new float[lastIndex - index];
            for (int i = index; i < lastIndex; i++) {
                ent[i - index] = dataSet.getValues().get(i).getY();
            }

            return ent;
        } catch (IndexOutOfBoundsException ioobe) {

        }

        return null;
    }

    @Override
    public void replaceAt(int index, Entry entry) {
        try {
            // Copies X and Y into the stored entry rather than swapping in the given object.
            Entry ent = dataSet.getValues().get(index);
            ent.setX(entry.getX());
            ent.setY(entry.getY());
            // Recalculating keeps the cached extremes, and so the index lookups, matching the
            // edited values.
            dataSet.calcMinMax();
        } catch (IndexOutOfBoundsException ioobe) {

        }
    }

    @Override
    public void replaceXAt(int index, float x) {
        try {
            dataSet.getValues().get(index).setX(x);
            dataSet.calcMinMax();
        } catch (IndexOutOfBoundsException ioobe) {

        }
    }

    @Override
    public void replaceXYAt(int index, float y) {
        try {
            // Changes only the Y value at index; X is left untouched.
            dataSet.getValues().get(index).setY(y);
            dataSet.calcMinMax();
        } catch (IndexOutOfBoundsException ioobe) {

        }
    }

    @Override
    public void removeAt(int index) {
        try {
            dataSet.removeEntry(index);
            dataSet.calcMinMax();
        } catch (IndexOutOfBoundsException ioobe) {

        }
    }

    @Override
    public void remove(int index, int lastIndex) {
        try {
            // Removes from the top of the range downward so lower indexes stay valid; index 0 and
            // lastIndex 2 remove entries 2 and 1 and keep entry 0. A missing index stops the loop
            // with earlier removals kept and calcMinMax skipped.
            for (int i = lastIndex; i > index; i--) {
                dataSet.removeEntry(i);
            }
            dataSet.calcMinMax();
        } catch (IndexOutOfBoundsException ioobe) {

        }
    }

    @Override
    public int getMaxYIndex() {
        float max = getMaxY();
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            if (dataSet.getValues().get(i).getY() == max)
                return i;
        }
        return -1;
    }

    @Override
    public int getMaxXIndex() {
        float max = getMaxX();
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            if (dataSet.getValues().get(i).getX() == max)
                return i;
        }
        return -1;
    }

    @Override
    public int getMinYIndex() {
        // Returns the first index whose Y exactly equals the cached minimum, or -1 when none
        // matches, as with an empty set.
        float min = getMinY();
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            if (dataSet.getValues().get(i).getY() == min)
                return i;
        }
        return -1;
    }

    @Override
    public int getMinXIndex() {
        float min = getMinX();
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            if (dataSet.getValues().get(i).getX() == min)
                return i;
        }
        return -1;
    }

    @Override
    public void clear() {
        dataSet.clear();
    }

    @Override
    public float getMaxY() {
        return dataSet.getYMax();
    }

    @Override
    public float getMaxX() {
        return dataSet.getXMax();
    }

    @Override
    public float getMinY() {
        return dataSet.getYMin();
    }

    @Override
    public float getMinX() {
        return dataSet.getXMin();
    }

    @Override
    public void setVisibility(boolean isVisible) {
        dataSet.setVisible(isVisible);
    }

    @Override
    public boolean getVisibility() {
        return dataSet.isVisible();
    }

    @Override
    public void setHilighted(boolean isHilighted) {
        // Highlighting is shown only by line width: 5.0 when highlighted and 2.5 otherwise.
        if (isHilighted)
            dataSet.setLineWidth(5.0f);
        else
            dataSet.setLineWidth(2.5f);
    }

    @Override
    public boolean getHilighted() {
        // Uses an exact comparison, so any width set elsewhere other than 5.0 reads as not
        // highlighted.
        return dataSet.getLineWidth() == 5.0f;
    }

    @Override
    public int getProcessedDataSize() {
        // One less than the entry count: ten entries give 9, and an empty set gives -1.
        return getLineDataSet().getEntryCount() - 1;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return getLineDataSet().getAxisDependency();
    }


    @Override
    public void setAxisDependency(YAxis.AxisDependency axisDependency) {
        // Unlike the bar version, the setting is stored on the line dataset and read back by
        // getAxisDependency.
        getLineDataSet().setAxisDependency(axisDependency);
    }
}
