package fourier.milab.ui.quickstart.views;

import android.content.Context;
import android.widget.TextView;

import fourier.chart.components.MarkerView;
import fourier.chart.data.Entry;
import fourier.chart.highlight.Highlight;
import fourier.milab.ui.R;
import fourier.milab.ui.utils.AppUtils;

/**
 * Cursor marker of the lab graph: shows the X and Y of the highlighted sample with the units the
 * highlight carries, above the point.
 */
public class MiLABXLineChartMarker extends MarkerView {

    private static final int DIGITS_AFTER_DECIMAL_POINT = 3;

    private final TextView tvContent;

    public MiLABXLineChartMarker(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // X goes on the first line and Y on the second, each with its own unit from the highlight.
        tvContent.setText(valueWithUnit(e.getX(), highlight.getxUnit()) + "\n" + valueWithUnit(e.getY(), highlight.getyUnit()));
        super.refreshContent(e, highlight);
    }

    /**
     * A null or empty unit gives the bare number with no trailing space. Values always show three
     * digits after the point.
     */
    static String valueWithUnit(float value, String unit) {
        String text = AppUtils.double2String_simple(value, DIGITS_AFTER_DECIMAL_POINT);
        return (unit == null || unit.isEmpty()) ? text : text + " " + unit;
    }
}
