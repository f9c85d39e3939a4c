/*
 * Exercises CombinedChart through its public API and raw touch events on a laid-out 400 by 300
 * view. Tapping a plotted point fills one of two cursor slots in getHighlighted and tells the
 * value listener; tapping a cursor again clears it. Other tests check pinch zoom and one-finger
 * panning of the visible x range, scaling of a single y axis by dragging its labels, fitting line
 * and bar data to separate axes, and a full draw of every line mode into a bitmap. LEGACY graphics
 * mode is needed so drawing into a real Bitmap works under Robolectric.
 */
package fourier.chart.charts;

import static fourier.chart.charts.ChartTestSupport.event;
import static fourier.chart.charts.ChartTestSupport.layout;
import static fourier.chart.charts.ChartTestSupport.lineChart;
import static fourier.chart.charts.ChartTestSupport.lineSet;
import static fourier.chart.charts.ChartTestSupport.twoFingers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import androidx.test.core.app.ApplicationProvider;

import fourier.chart.components.YAxis.AxisDependency;
import fourier.chart.data.BarData;
import fourier.chart.data.BarDataSet;
import fourier.chart.data.BarEntry;
import fourier.chart.data.CombinedData;
import fourier.chart.data.DataSet;
import fourier.chart.data.Entry;
import fourier.chart.data.LineData;
import fourier.chart.data.LineDataSet;
import fourier.chart.highlight.Highlight;
import fourier.chart.listener.OnChartValueSelectedListener;
import fourier.chart.listener.OnDrawListener;
import fourier.chart.utils.MPPointD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CombinedChartTest {

    /**
     * Flattened pairs giving the points (0,1), (1,3), (2,2), (3,5) and (4,4).
     */
    private static final float[] RAMP = {0f, 1f, 1f, 3f, 2f, 2f, 3f, 5f, 4f, 4f};

    /** Records what the chart tells its value listener. */
    private static class Selections implements OnChartValueSelectedListener {
        /**
         * Each entry records the x,y values and the dragging flag, so a list comparison checks
         * both the order and the content of the calls.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onValueSelected(Entry e, Highlight h, boolean isDragging) {
            calls.add("selected " + e.getX() + "," + e.getY() + " dragging=" + isDragging);
        }

        @Override
        public void onNothingSelected() {
            calls.add("nothing");
        }
    }

    /**
     * A down followed by an up at the same spot 50 ms later with the same downTime; the tests
     * space their taps 2000 ms apart.
     */
    private static void tap(CombinedChart chart, long time, float x, float y) {
        chart.onTouchEvent(event(time, time, MotionEvent.ACTION_DOWN, x, y));
        chart.onTouchEvent(event(time, time + 50, MotionEvent.ACTION_UP, x, y));
    }

    @Test
    public void tapOnADrawnPointPlacesACursorThereAndTellsTheListener() {
        CombinedChart chart = lineChart(lineSet(AxisDependency.LEFT, 0, RAMP));
        layout(chart);
        Selections listener = new Selections();
        chart.setOnChartValueSelectedListener(listener);

        MPPointD p = chart.getPixelForValues(2f, 2f, AxisDependency.LEFT, 0);
        // A touch 3 px below the pixel of (2,2) still resolves to x = 2, so the lookup tolerates
        // slight misses.
        Highlight found = chart.getHighlightByTouchPoint((float) p.x, (float) p.y + 3f, -1);
        assertEquals(2f, found.getX(), 0f);

        tap(chart, 1000, (float) p.x, (float) p.y);

        // The first tap fills slot 0 of the two-slot array. Its entry index is 2 because (2,2) is
        // the third RAMP point, and slot 1 stays empty.
        Highlight cursor = chart.getHighlighted()[0];
        assertEquals(2f, cursor.getX(), 0f);
        assertEquals(2, cursor.getEntryIndex());
        assertNull(chart.getHighlighted()[1]);
        assertEquals(Arrays.asList("selected 2.0,2.0 dragging=false"), listener.calls);
    }

    @Test
    public void aSecondTapPlacesTheSecondCursorAndTappingACursorRemovesIt() {
        CombinedChart chart = lineChart(lineSet(AxisDependency.LEFT, 0, RAMP));
        layout(chart);
        Selections listener = new Selections();
        chart.setOnChartValueSelectedListener(listener);
        // Pixels of the RAMP points (1,3) and (3,5), used as the two cursor positions.
        MPPointD a = chart.getPixelForValues(1f, 3f, AxisDependency.LEFT, 0);
        MPPointD b = chart.getPixelForValues(3f, 5f, AxisDependency.LEFT, 0);

        tap(chart, 1000, (float) a.x, (float) a.y);
        tap(chart, 3000, (float) b.x, (float) b.y);
        // The second tap goes into slot 1, leaving the first cursor in place.
        assertEquals(3f, chart.getHighlighted()[1].getX(), 0f);

        // Tapping an existing cursor clears only its slot. Once both slots are cleared,
        // getHighlighted returns null and the listener's last call is onNothingSelected.
        tap(chart, 5000, (float) a.x, (float) a.y);
        assertNull(chart.getHighlighted()[0]);
        tap(chart, 7000, (float) b.x, (float) b.y);
        assertNull(chart.getHighlighted());
        assertEquals("nothing", listener.calls.get(listener.calls.size() - 1));
    }

    @Test
    public void aListenerWithOnlyTheTwoArgumentFormIsStillTold() {
        CombinedChart chart = lineChart(lineSet(AxisDependency.LEFT, 0, RAMP));
        layout(chart);
        final List<Float> selected = new ArrayList<>();
        // Only the two-argument onValueSelected is overridden here, yet a tap on (4,4) still
        // reaches it.
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                selected.add(e.getX());
            }

            @Override
            public void onNothingSelected() {
            }
        });

        MPPointD p = chart.getPixelForValues(4f, 4f, AxisDependency.LEFT, 0);
        tap(chart, 1000, (float) p.x, (float) p.y);
        assertEquals(Arrays.asList(4f), selected);
    }

    @Test
    public void lineAndBarDataAreLaidOutOnTheirOwnAxes() {
        // Line values reach 1000 on the left axis while the bars, 5 and 10, go on the right axis,
        // so the two scales differ by about a hundredfold.
        LineDataSet line = lineSet(AxisDependency.LEFT, 0, 0f, 0f, 1f, 600f, 2f, 1000f);
        List<BarEntry> bars = new ArrayList<>();
        bars.add(new BarEntry(0f, 5f));
        bars.add(new BarEntry(1f, 10f));
        BarDataSet barSet = new BarDataSet(bars, "bars");
        barSet.setAxisDependency(AxisDependency.RIGHT);
        LineData lineData = new LineData();
        lineData.addDataSet(line);
        BarData barData = new BarData();
        barData.addDataSet(barSet);
        CombinedData data = new CombinedData();
        data.setData(lineData);
        data.setData(barData);

        CombinedChart chart = new CombinedChart(ApplicationProvider.getApplicationContext());
        chart.setDrawOrder(new CombinedChart.DrawOrder[]{CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE});
        chart.setData(data);
        layout(chart);

        // Each axis is fitted to its own data: the right maximum stays under 20 and the left
        // maximum covers 1000.
        assertTrue(chart.getAxisRight(0).mAxisMaximum < 20f);
        assertTrue(chart.getAxisLeft(0).mAxisMaximum >= 1000f);

        // the bar of 10 reaches near the top, a line value of 10 stays near the bottom
        float top = chart.getViewPortHandler().contentTop();
        float bottom = chart.getViewPortHandler().contentBottom();
        // dataIndex 1 is the index this test uses for the bar data; the touch lookup further down
        // must report the same index back.
        Highlight bar = new Highlight(1f, 10f, 0);
        bar.setDataIndex(1);
        float barTop = chart.getMarkerPosition(bar)[1];
        float lineTen = (float) chart.getPixelForValues(1f, 10f, AxisDependency.LEFT, 0).y;
        // With a right axis of about 0 to 20, the bar of 10 tops out in the upper 20% of the
        // content. The same value on the 0 to 1000 left axis sits within the bottom 15%.
        assertTrue(barTop - top < (bottom - top) * 0.2f);
        assertTrue(bottom - lineTen < (bottom - top) * 0.15f);

        // getMarkerPosition gives the pixel x,y of the bar top; touching 2 px below it must select
        // that bar and not a line point.
        Highlight touched = chart.getHighlightByTouchPoint(chart.getMarkerPosition(bar)[0], barTop + 2f, -1);
        assertEquals(1, touched.getDataIndex());
        assertEquals(10f, touched.getY(), 0f);
    }

    @Test
    public void zoomingAndPanningChangeTheVisibleRange() {
        CombinedChart chart = lineChart(lineSet(AxisDependency.LEFT, 0, RAMP));
        // Fixing the x axis at 0 to 4 makes the unzoomed visible range exactly 4.
        chart.getXAxis().setAxisMinimum(0f);
        chart.getXAxis().setAxisMaximum(4f);
        layout(chart);
        float fullRange = chart.getVisibleXRange();
        assertEquals(4f, fullRange, 0.01f);

        float cx = 200f, cy = 150f;
        // Pinch about the view centre: the second finger goes down as pointer index 1, and the
        // fingers then spread from 40 px to 160 px apart. That is a factor of 4, so the visible
        // range shrinks from 4 to about 1.
        chart.onTouchEvent(event(0, 0, MotionEvent.ACTION_DOWN, cx - 20f, cy));
        chart.onTouchEvent(twoFingers(0, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20f, cy, cx + 20f, cy));
        chart.onTouchEvent(twoFingers(0, 20, MotionEvent.ACTION_MOVE, cx - 80f, cy, cx + 80f, cy));
        chart.onTouchEvent(twoFingers(0, 30, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 80f, cy, cx + 80f, cy));
        chart.onTouchEvent(event(0, 40, MotionEvent.ACTION_UP, cx - 80f, cy));
        assertEquals(1f, chart.getVisibleXRange(), 0.05f);

        float lowBefore = chart.getLowestVisibleX();
        // Dragging one finger 40 px to the right pulls earlier x values into view, so the lowest
        // visible x falls by more than 0.1 while the zoom level stays at 1.
        chart.onTouchEvent(event(100, 100, MotionEvent.ACTION_DOWN, cx, cy));
        chart.onTouchEvent(event(100, 110, MotionEvent.ACTION_MOVE, cx + 40f, cy));
        chart.onTouchEvent(event(100, 400, MotionEvent.ACTION_UP, cx + 40f, cy));
        assertTrue(chart.getLowestVisibleX() < lowBefore - 0.1f);
        assertEquals(1f, chart.getVisibleXRange(), 0.05f);
    }

    @Test
    public void draggingAnAxisLabelScalesOnlyThatAxis() {
        LineDataSet first = lineSet(AxisDependency.LEFT, 0, RAMP);
        LineDataSet second = lineSet(AxisDependency.LEFT, 1, RAMP);
        CombinedChart chart = lineChart(first, second);
        chart.getAxisLeft(1);
        layout(chart);
        // Pixel heights of the value 4 on the two left axes, recorded before the drag so the
        // effect of dragging can be compared.
        float secondBefore = (float) chart.getPixelForValues(0f, 4f, AxisDependency.LEFT, 1).y;
        float firstBefore = (float) chart.getPixelForValues(0f, 4f, AxisDependency.LEFT, 0).y;

        // Dragging the labels of left axis 0 upward from y 200 to y 100 passes the first dataset
        // as the target.
        chart.onTouchYAxis(chart, event(0, 0, MotionEvent.ACTION_DOWN, 10f, 200f), 0, AxisDependency.LEFT, first);
        chart.onTouchYAxis(chart, event(0, 10, MotionEvent.ACTION_MOVE, 10f, 100f), 0, AxisDependency.LEFT, first);
        chart.onTouchYAxis(chart, event(0, 20, MotionEvent.ACTION_UP, 10f, 100f), 0, AxisDependency.LEFT, first);

        float centre = chart.getViewPortHandler().getContentRect().centerY();
        float firstAfter = (float) chart.getPixelForValues(0f, 4f, AxisDependency.LEFT, 0).y;
        // The value 4 on axis 0 moves more than 10 px further from the vertical centre, which
        // means its scale changed. Axis 1 keeps its pixel position, and the chart marks the scale
        // as manual.
        assertTrue(Math.abs(firstAfter - centre) > Math.abs(firstBefore - centre) + 10f);
        assertEquals(secondBefore, (float) chart.getPixelForValues(0f, 4f, AxisDependency.LEFT, 1).y, 0.01f);
        assertTrue(chart.mIsManualScale);
    }

    @Test
    public void drawsEveryModeBarsAndHighlightsIntoABitmap() {
        // Five line sets cover dashed linear, linear with circles, scatter on the right axis, and
        // a pair of ERROR_BAR sets, top and low, at x = 1 and x = 2, so each of these draw paths
        // runs.
        LineDataSet linear = lineSet(AxisDependency.LEFT, 0, RAMP);
        linear.enableDashedLine(10f, 10f, 0f);
        LineDataSet circles = lineSet(AxisDependency.LEFT, 0, RAMP);
        circles.setMode(LineDataSet.Mode.LINEAR_WITH_CIRCLES);
        LineDataSet scatter = lineSet(AxisDependency.RIGHT, 0, RAMP);
        scatter.setMode(LineDataSet.Mode.SCATTER);
        LineDataSet top = lineSet(AxisDependency.LEFT, 0, 1f, 4f, 2f, 3f);
        top.setMode(LineDataSet.Mode.ERROR_BAR);
        LineDataSet low = lineSet(AxisDependency.LEFT, 0, 1f, 2f, 2f, 1f);
        low.setMode(LineDataSet.Mode.ERROR_BAR);
        CombinedChart chart = lineChart(linear, circles, scatter, top, low);
        List<BarEntry> bars = new ArrayList<>();
        bars.add(new BarEntry(1f, 2f));
        BarData barData = new BarData();
        barData.addDataSet(new BarDataSet(bars, "bars"));
        // Bars are added to the data after the chart is built, so the draw order is widened to BAR
        // then LINE for them to be drawn.
        chart.getCombinedData().setData(barData);
        chart.setDrawOrder(new CombinedChart.DrawOrder[]{CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE});
        // A normal highlight plus directly set sync, share-to-compare and vertical highlights make
        // their drawing branches run as well.
        chart.highlightValue(new Highlight(2f, 2f, 0));
        chart.mSyncHighlighted = new Highlight(1f, 0, 0);
        chart.mIsShareToCompare = true;
        chart.verticalHighLight = new Highlight(3f, 0, 0);
        // A one-element array lets the anonymous listener count frames, since a captured local
        // variable cannot be reassigned.
        final int[] frames = {0};
        chart.setOnDrawListener(new OnDrawListener() {
            @Override
            public void onEntryAdded(Entry entry) {
            }

            @Override
            public void onEntryMoved(Entry entry) {
            }

            @Override
            public void onDrawFinished(DataSet<?> dataSet) {
                frames[0]++;
            }
        });
        layout(chart);

        Bitmap bitmap = Bitmap.createBitmap(ChartTestSupport.WIDTH, ChartTestSupport.HEIGHT, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));

        // A single draw call produces exactly one onDrawFinished, and drawing gives the highlight
        // a positive pixel x.
        assertEquals(1, frames[0]);
        assertNotNull(chart.getHighlighted()[0]);
        assertTrue(chart.getHighlighted()[0].getDrawX() > 0f);
    }
}
