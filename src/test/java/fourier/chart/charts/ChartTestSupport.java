/*
 * Shared helpers for the chart tests. They build line datasets and CombinedCharts, force a fixed
 * 400 by 300 layout, and create one- and two-finger MotionEvents. A test normally builds a chart
 * with lineChart, calls layout before converting values to pixels, and then feeds it events made
 * here.
 */
package fourier.chart.charts;

import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import fourier.chart.components.YAxis;
import fourier.chart.data.CombinedData;
import fourier.chart.data.Entry;
import fourier.chart.data.LineData;
import fourier.chart.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds small laid-out charts and touch events for the chart tests.
 */
final class ChartTestSupport {

    /**
     * Every chart laid out here gets this size, which lets tests predict pixel positions, e.g. a
     * centre of (200, 150).
     */
    static final int WIDTH = 400;
    static final int HEIGHT = 300;

    private ChartTestSupport() {
    }

    /**
     * xy holds flattened x,y pairs, so (0, 1, 1, 3) becomes entries (0,1) and (1,3); an odd count
     * throws on xy[i + 1]. axisIndex chooses which of the axes on the given side the set is
     * plotted against.
     */
    static LineDataSet lineSet(YAxis.AxisDependency side, int axisIndex, float... xy) {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2)
            entries.add(new Entry(xy[i], xy[i + 1]));
        LineDataSet set = new LineDataSet(entries, "set", "V");
        set.setAxisDependency(side);
        set.setIndexInAxisList(axisIndex);
        return set;
    }

    /**
     * The draw order is limited to LINE, and every set is placed in a single LineData wrapped in
     * CombinedData.
     */
    static CombinedChart lineChart(LineDataSet... sets) {
        CombinedChart chart = new CombinedChart(ApplicationProvider.getApplicationContext());
        chart.setDrawOrder(new CombinedChart.DrawOrder[]{CombinedChart.DrawOrder.LINE});
        LineData lineData = new LineData();
        for (LineDataSet set : sets)
            lineData.addDataSet(set);
        CombinedData data = new CombinedData();
        data.setData(lineData);
        chart.setData(data);
        return chart;
    }

    /**
     * EXACTLY specs fix the size whatever the parent is, and laying out at the origin makes view
     * coordinates match the pixel coordinates the chart reports.
     */
    static void layout(View chart) {
        chart.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, WIDTH, HEIGHT);
    }

    /**
     * Single-pointer event with meta state 0; tests reuse one downTime across the events of a
     * single gesture.
     */
    static MotionEvent event(long downTime, long time, int action, float x, float y) {
        return MotionEvent.obtain(downTime, time, action, x, y, 0);
    }

    /**
     * A two-finger event at the given pointer positions.
     */
    static MotionEvent twoFingers(long downTime, long time, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] xy = {{x0, y0}, {x1, y1}};
        // Pointer ids 0 and 1 match their indices, so a POINTER_DOWN/UP that carries index 1
        // refers to the second finger.
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i][0];
            coords[i].y = xy[i][1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // The trailing arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags.
        return MotionEvent.obtain(downTime, time, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }
}
