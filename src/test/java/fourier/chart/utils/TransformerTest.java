/*
 * Checks that a CombinedChart maps values to pixels and back through the range of the chosen y
 * axis. Two left axes share the x axis 0 to 10, with y ranges of 0 to 10 and 0 to 100.
 */
package fourier.chart.utils;

import static org.junit.Assert.assertEquals;

import androidx.test.core.app.ApplicationProvider;

import fourier.chart.charts.CombinedChart;
import fourier.chart.components.YAxis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Application;
import android.view.View;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TransformerTest {

    @Test
    public void eachAxisMapsValuesToPixelsAndBackWithItsOwnRange() {
        CombinedChart chart = new CombinedChart(ApplicationProvider.getApplicationContext());
        chart.getXAxis().setAxisMinimum(0f);
        chart.getXAxis().setAxisMaximum(10f);
        YAxis first = chart.getAxisLeft(0);
        first.setAxisMinimum(0f);
        first.setAxisMaximum(10f);
        YAxis second = chart.getAxisLeft(1);
        second.setAxisMinimum(0f);
        second.setAxisMaximum(100f);

        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 300);
        // Zero offsets make the content area the whole 400 by 300 view, so pixel math uses the
        // full size.
        chart.setViewPortOffsets(0f, 0f, 0f, 0f);

        MPPointD onFirst = chart.getPixelForValues(5f, 5f, YAxis.AxisDependency.LEFT, 0);
        MPPointD onSecond = chart.getPixelForValues(5f, 5f, YAxis.AxisDependency.LEFT, 1);
        // x = 5 of 10 gives 400 times 0.5 = 200. y = 5 maps from the bottom: 300 minus 150 = 150
        // on the 0 to 10 axis, and 300 minus 15 = 285 on the 0 to 100 axis.
        assertEquals(200.0, onFirst.x, 0.01);
        assertEquals(150.0, onFirst.y, 0.01);
        assertEquals(200.0, onSecond.x, 0.01);
        assertEquals(285.0, onSecond.y, 0.01);

        // Reverse mapping: x 100 px gives 100 / 400 times 10 = 2.5, and y 60 px gives (300 minus
        // 60) / 300 times 100 = 80.
        MPPointD back = chart.getValuesByTouchPoint(100f, 60f, YAxis.AxisDependency.LEFT, 1);
        assertEquals(2.5, back.x, 0.001);
        assertEquals(80.0, back.y, 0.001);
    }
}
