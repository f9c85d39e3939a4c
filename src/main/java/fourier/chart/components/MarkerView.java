package fourier.chart.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import fourier.chart.charts.Chart;
import fourier.chart.data.Entry;
import fourier.chart.highlight.Highlight;

/**
 * A marker built from a layout. It is placed as a view beside the chart (in the chart's parent)
 * and refreshContent moves it above the highlighted point; subclasses fill in the layout's views
 * and call super.refreshContent.
 */
public class MarkerView extends RelativeLayout implements IMarker {

    private Chart<?> mChart;

    /**
     * Where the highlighted point was last found, in chart pixels; null when it was not found.
     */
    private float[] mPoint;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        // Attached to this view, so the layout's views become its children.
        LayoutInflater.from(context).inflate(layoutResource, this, true);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setChartView(Chart<?> chart) {
        mChart = chart;
    }

    public Chart<?> getChartView() {
        return mChart;
    }

    /**
     * Places the marker centred above the entry's point (below it when there is no room above),
     * kept within the chart's width.
     */
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        mPoint = mChart == null ? null : mChart.getMarkerPosition(highlight);
        if (mPoint == null)
            return;

        // Unconstrained, so the marker takes its natural size whatever its parent allows.
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        float x = mPoint[0] - width / 2f;
        float y = mPoint[1] - height;
        // No room above, so the top edge goes to the point instead: a point at y 30 with a marker
        // 50 high gives y 30.
        if (y < 0f)
            y = mPoint[1];
        // The right edge is clamped before the left. A marker at x 290, 80 wide, on a chart 300
        // wide moves to 220, and one wider than the chart ends at 0.
        if (x + width > mChart.getWidth())
            x = mChart.getWidth() - width;
        if (x < 0f)
            x = 0f;

        // The translation is taken in the parent, while the point is in chart pixels, so the
        // chart's offset in the parent is added.
        float[] origin = chartOrigin();
        setTranslationX(origin[0] + x);
        setTranslationY(origin[1] + y);
    }

    /**
     * Position of the chart's top left corner in this marker's parent.
     */
    private float[] chartOrigin() {
        View parent = getParent() instanceof View ? (View) getParent() : null;
        if (parent == null || mChart == null)
            return new float[]{0f, 0f};
        // With a shared parent the chart's own position is enough. Otherwise the two window
        // positions are subtracted.
        if (mChart.getParent() == parent)
            return new float[]{mChart.getLeft(), mChart.getTop()};
        int[] chartLoc = new int[2];
        int[] parentLoc = new int[2];
        mChart.getLocationInWindow(chartLoc);
        parent.getLocationInWindow(parentLoc);
        return new float[]{chartLoc[0] - parentLoc[0], chartLoc[1] - parentLoc[1]};
    }

    /**
     * True when the point shown lies inside the chart's content area.
     */
    public boolean checkBounds() {
        return mChart != null && mPoint != null && mChart.getViewPortHandler().isInBounds(mPoint[0], mPoint[1]);
    }
}
