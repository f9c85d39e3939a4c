/*
 * Checks MiLABXMathFunctions on small hand-made series whose results can be worked out by hand.
 * Plain series are SensorLineDataSet objects filled point by point. Functions that take a branch
 * get one attached to a folder of the active experiment in MiLABXDataHandler.AppData. Every
 * function writes into a result set the caller creates, which is read back with selectX and
 * selectY over its full size. The inputs target edge cases: points outside a fit section, a zero
 * sample before an exponential fit, repeated x in a derivative, an inverted statistics range and a
 * range running past one series' end.
 */
package fourier.milab.ui.common.data.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvatra.lab_mate.EnumExperimentRate;

import fourier.milab.ui.common.data.SensorData;
import fourier.milab.ui.common.data.SensorLineDataSet;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The function calculations on known data.
 */
@RunWith(RobolectricTestRunner.class)
public class MiLABXMathFunctionsTest {

    /**
     * Absolute tolerance for most float checks; the exponential test uses 1e-3 because its values
     * reach about 40, where float rounding is larger.
     */
    private static final float EPS = 1e-4f;

    /**
     * x and y must be the same length: a longer x throws ArrayIndexOutOfBoundsException, and extra
     * y values are ignored.
     */
    private static SensorData series(float[] x, float[] y) {
        SensorData data = new SensorLineDataSet();
        for (int i = 0; i < x.length; i++)
            data.add(x[i], y[i]);
        return data;
    }

    private static float[] xs(SensorData data) {
        // Copies every x from index 0 to size; ys does the same for y.
        return data.selectX(0, data.size());
    }

    private static float[] ys(SensorData data) {
        return data.selectY(0, data.size());
    }

    /** A branch of the given folder holding the points. */
    private static MiLABXDataBranch branch(MiLABXDataFolder folder, float[] x, float[] y) {
        MiLABXDataBranch branch = new MiLABXDataBranch(folder, true);
        // The sensor data must be created before points are added, since getData() returns that
        // created set.
        branch.createSensorData(MiLABXDataBranch.EnumDataOrigen.EXTERNAL_SENSOR);
        for (int i = 0; i < x.length; i++)
            branch.getData().add(x[i], y[i]);
        return branch;
    }

    @Test
    public void linearFitOnTheSectionAndItsExtensionOverTheWholeSeries() {
        // y = 2x + 1 from x = 1 to 3; the points outside the section do not lie on the line
        SensorData raw = series(new float[]{0, 1, 2, 3, 4}, new float[]{9, 3, 5, 7, -9});
        MiLABXSectionIndexes section = new MiLABXSectionIndexes(1, 3);
        SensorData fit = new SensorLineDataSet();
        // The section spans indexes 1 to 3: (1,3), (2,5) and (3,7) give slope 2 and intercept 1,
        // which are stored into the section object. Without extension, the fit holds only those
        // three points.
        String name = MiLABXMathFunctions.curveFitLinearRegression(null, raw, 1f, section, fit, "²", false);
        assertEquals(2f, section.getSlope(), EPS);
        assertEquals(1f, section.getYIntercept(), EPS);
        assertArrayEquals(new float[]{3, 5, 7}, ys(fit), EPS);
        assertEquals("f(x) = 2*X + 1   R² = 1", name);

        // extended: the line over every x, a negative intercept printed with a minus
        raw = series(new float[]{0, 1, 2, 3}, new float[]{-1.5f, 1.5f, 4.5f, 7.5f});
        section = new MiLABXSectionIndexes(0, 1);
        fit = new SensorLineDataSet();
        // The section now spans indexes 0 and 1: (0,-1.5) and (1,1.5) give slope 3 and intercept
        // -1.5. With extension the line is evaluated at every x, giving 4.5 at x 2 and 7.5 at x 3.
        name = MiLABXMathFunctions.curveFitLinearRegression(null, raw, 1f, section, fit, "²", true);
        assertArrayEquals(new float[]{-1.5f, 1.5f, 4.5f, 7.5f}, ys(fit), EPS);
        assertEquals("f(x) = 3*X - 1.5   R² = 1", name);
    }

    @Test
    public void exponentialFitSkipsANonPositiveSampleBeforeThePositiveRun() {
        // y = 2e^x from x = 1 to 3, after a zero reading at x = 0 that has no logarithm
        float e = (float) Math.E;
        SensorData raw = series(new float[]{0, 1, 2, 3}, new float[]{0, 2 * e, 2 * e * e, 2 * e * e * e});
        SensorData fit = new SensorLineDataSet();
        // The range 0 to 3 includes the zero, yet the fit from the positive points gives 2e^x. The
        // result still covers x 0, where 2e^0 is 2.
        MiLABXMathFunctions.CurveFitExponentRegression(null, raw, 1f, 0, 3, fit, "²");
        assertArrayEquals(new float[]{2, 2 * e, 2 * e * e, 2 * e * e * e}, ys(fit), 1e-3f);
    }

    @Test
    public void derivativeIsForwardAtTheFirstPointBackwardAfterAndFiniteWhereXRepeats() {
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(0);
        MiLABXDataBranch raw = branch(folder, new float[]{0, 1, 2, 2, 2}, new float[]{0, 1, 4, 4, 6});
        MiLABXDataBranch result = branch(folder, new float[0], new float[0]);
        // Traced over the range 0 to 4: (1-0)/(1-0)=1 forward at the first point, then backward 1,
        // (4-1)/(2-1)=3, 0 over 0 gives 1, and 2 over 0 gives Float.MAX_VALUE.
        MiLABXMathFunctions.functionDerivative(null, raw, raw.getData(), 1f, 0, 4, result);
        assertArrayEquals(new float[]{0, 1, 2, 2, 2}, xs(result.getData()), EPS);
        // no change over no time counts as 1, a change over no time as the largest float
        assertArrayEquals(new float[]{1, 1, 3, 1, Float.MAX_VALUE}, ys(result.getData()), EPS);
    }

    @Test
    public void integralAddsTrapezoidsToTheStartValue() {
        SensorData raw = series(new float[]{0, 1, 2, 3}, new float[]{2, 4, 6, 8});
        SensorData result = new SensorLineDataSet();
        // Start value 10, range 0 to 2: trapezoids (2+4)/2=3 and (4+6)/2=5 give 10, 13 and 18.
        MiLABXMathFunctions.functionIntegral(null, raw, 1f, 0, 2, result, 10f, 1f);
        assertArrayEquals(new float[]{10, 13, 18}, ys(result), EPS);

        // the result scale multiplies the sum, not the start value
        result = new SensorLineDataSet();
        // Range 1 to 3 with scale 2: trapezoids 5 and 7 sum to 0, 5 and 12, doubled to 0, 10 and
        // 24, plus 10 gives 10, 20 and 34.
        MiLABXMathFunctions.functionIntegral(null, raw, 1f, 1, 3, result, 10f, 2f);
        assertArrayEquals(new float[]{1, 2, 3}, xs(result), EPS);
        assertArrayEquals(new float[]{10, 20, 34}, ys(result), EPS);
    }

    @Test
    public void statisticsOfTheRangeAndOfAnInvertedRange() {
        MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(0);
        MiLABXDataBranch branch = branch(folder, new float[]{0, 1, 2, 3, 4}, new float[]{100, 4, 1, 3, 2});
        // Indexes 1 to 4 leave out the 100 at index 0. For 4, 1, 3 and 2, the squared deviations
        // from 2.5 sum to 5, and 5/4 gives a variance of 1.25: the population form, not the sample
        // form used for selected runs below.
        MiLABXMathFunctions.Statistics s = new MiLABXMathFunctions.Statistics(branch, 1, 4, EnumExperimentRate.RATE_CODE_EVERY_1_SECOND);
        assertEquals(4, s.mSamples);
        assertEquals(2.5f, s.mAverage, EPS);
        assertEquals(2f, s.mMedian, EPS);         // the lower of the two middle values
        assertEquals(Math.sqrt(1.25), s.mStandardDeviation, EPS);
        assertEquals(1f, s.mMin, EPS);
        assertEquals(4f, s.mMax, EPS);
        assertEquals(10f, s.mSum, EPS);
        assertEquals(7f, s.mArea, EPS);           // (4+1)/2 + (1+3)/2 + (3+2)/2 at 1 s apart
        assertEquals(EnumExperimentRate.RATE_CODE_EVERY_1_SECOND, s.mRate);

        // With the start after the end, the statistics stay empty: no samples, a zero average and
        // no rate.
        s = new MiLABXMathFunctions.Statistics(branch, 3, 1, EnumExperimentRate.RATE_CODE_EVERY_1_SECOND);
        assertEquals(0, s.mSamples);
        assertEquals(0f, s.mAverage, EPS);
        assertNull(s.mRate);
    }

    @Test
    public void addingASeriesShorterThanTheRangeFromALaterStartStopsWithinIt() {
        SensorData raw1 = series(new float[]{0, 1, 2, 3, 4, 5}, new float[]{1, 2, 3, 4, 5, 6});
        SensorData raw2 = series(new float[]{0, 1, 2, 3}, new float[]{10, 20, 30, 40});
        SensorData result = new SensorLineDataSet();
        // the range 2..5 runs past the second series, which ends at index 3
        MiLABXMathFunctions.functionAdd(null, raw1, raw2, 2, 5, result, 1f, 1f);
        assertTrue(result.size() > 0 && result.size() <= 2);
        assertEquals(2f, xs(result)[0], EPS);
        assertEquals(33f, ys(result)[0], EPS);
    }

    @Test
    public void percentageErrorBarsAboveAndBelowTheData() {
        SensorData raw = series(new float[]{0, 1, 2, 3}, new float[]{10, -20, 30, 40});
        SensorData top = new SensorLineDataSet();
        SensorData bottom = new SensorLineDataSet();
        // The percentage is taken of each value, so the bar follows the value's sign: 10% above
        // -20 gives -22. Index 3 lies outside the range 0 to 2 and is left out.
        MiLABXMathFunctions.functionErrorBarPercentage(null, raw, 0, 2, top, 10f);
        MiLABXMathFunctions.functionErrorBarPercentage(null, raw, 0, 2, bottom, -5f);
        assertArrayEquals(new float[]{0, 1, 2}, xs(top), EPS);
        assertArrayEquals(new float[]{11, -22, 33}, ys(top), EPS);
        assertArrayEquals(new float[]{9.5f, -19, 28.5f}, ys(bottom), EPS);
    }

    @Test
    public void selectedRunsGiveTheirAverageAndStandardDeviationBars() {
        MiLABXExperiment experiment = MiLABXDataHandler.AppData.getActiveExperiment();
        MiLABXDataFolder run1 = experiment.getFolderAtIndex(0);
        // A second folder is added, so folder indexes 0 and 1 name the two runs passed in the
        // selection lists below.
        MiLABXDataFolder run2 = new MiLABXDataFolder(experiment, "run 2", false);
        experiment.addDataFolder(run2);
        MiLABXDataBranch branch1 = branch(run1, new float[]{0, 1, 2}, new float[]{1, 2, 3});
        run1.addBranch(branch1);
        run2.addBranch(branch(run2, new float[]{0, 1, 2}, new float[]{3, 4, 9}));

        SensorData average = new SensorLineDataSet();
        SensorData averageForTable = new SensorLineDataSet();
        SensorData stdev = new SensorLineDataSet();
        // The averages per x are (1+3)/2=2, (2+4)/2=3 and (3+9)/2=6, and the table copy gets the
        // same values.
        MiLABXMathFunctions.functionAverageForSelectedRuns(null, branch1, branch1.getData(), 0, 2, average, averageForTable, Arrays.asList(0, 1));
        // Sample form: for 3 and 9 the squared deviations sum to 18, divided by n-1=1 gives 18, so
        // the spread is sqrt(18).
        MiLABXMathFunctions.functionSTDEVForSelectedRuns(null, branch1, branch1.getData(), 0, 2, stdev, average, Arrays.asList(0, 1));
        assertArrayEquals(new float[]{2, 3, 6}, ys(average), EPS);
        assertArrayEquals(ys(average), ys(averageForTable), EPS);
        // sample standard deviation: two runs 2 apart give sqrt(2)
        assertArrayEquals(new float[]{(float) Math.sqrt(2), (float) Math.sqrt(2), (float) Math.sqrt(18)}, ys(stdev), EPS);

        SensorData top = new SensorLineDataSet();
        SensorData bottom = new SensorLineDataSet();
        // The last argument sets the direction: 1 adds the deviation to the average, -1 subtracts
        // it.
        MiLABXMathFunctions.functionErrorBarSTDEV(null, average, 0, 2, top, stdev, 1);
        MiLABXMathFunctions.functionErrorBarSTDEV(null, average, 0, 2, bottom, stdev, -1);
        assertEquals(6 + Math.sqrt(18), ys(top)[2], EPS);
        assertEquals(2 - Math.sqrt(2), ys(bottom)[0], EPS);

        // one run alone has no spread
        SensorData single = new SensorLineDataSet();
        // With one run selected the spread is zero at every point, compared exactly with
        // Arrays.equals.
        MiLABXMathFunctions.functionSTDEVForSelectedRuns(null, branch1, branch1.getData(), 0, 2, single, average, Arrays.asList(0));
        assertTrue(Arrays.equals(new float[]{0, 0, 0}, ys(single)));
    }
}
