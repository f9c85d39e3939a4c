package fourier.chart.data;

import fourier.chart.highlight.Highlight;
import fourier.chart.interfaces.datasets.IBarLineScatterCandleBubbleDataSet;
import fourier.chart.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Line and bar data shown together. Data set indexes run over the line sets first, then the bar
 * sets; a highlight's data index picks the line or bar part (in the order of getAllData).
 */
public class CombinedData extends BarLineScatterCandleBubbleData<IBarLineScatterCandleBubbleDataSet<? extends Entry>> {

    private LineData mLineData;
    private BarData mBarData;

    public CombinedData() {
        super();
    }

    public void setData(LineData data) {
        mLineData = data;
    }

    public void setData(BarData data) {
        mBarData = data;
    }

    public LineData getLineData() {
        return mLineData;
    }

    public BarData getBarData() {
        return mBarData;
    }

    /**
     * The parts that are set: line data, then bar data.
     */
    public List<BarLineScatterCandleBubbleData<?>> getAllData() {
        List<BarLineScatterCandleBubbleData<?>> all = new ArrayList<>();
        if (mLineData != null)
            all.add(mLineData);
        if (mBarData != null)
            all.add(mBarData);
        return all;
    }

    public int getDataIndex(ChartData<?> data) {
        // Gives -1 when the data is not one of the parts that are set.
        return getAllData().indexOf(data);
    }

    @Override
    public List<IBarLineScatterCandleBubbleDataSet<? extends Entry>> getDataSets() {
        // A new list is built on each call, so changes to it are not kept.
        List<IBarLineScatterCandleBubbleDataSet<? extends Entry>> sets = new ArrayList<>();
        if (mLineData != null)
            sets.addAll(mLineData.getDataSets());
        if (mBarData != null)
            sets.addAll(mBarData.getDataSets());
        return sets;
    }

    /**
     * The data set in the part (line or bar data) the highlight's data index names.
     */
    @Override
    public IDataSet<? extends Entry> getDataSetForHighlight(Highlight highlight) {
        List<BarLineScatterCandleBubbleData<?>> all = getAllData();
        // Part indexes shift with what is set. With no line data, index 0 is the bar data.
        if (highlight.getDataIndex() < 0 || highlight.getDataIndex() >= all.size())
            return null;
        return all.get(highlight.getDataIndex()).getDataSetByIndex(highlight.getDataSetIndex());
    }
}
