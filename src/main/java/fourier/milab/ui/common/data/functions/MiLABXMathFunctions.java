/*
 * Computes the series and text behind function branches. It covers least-squares curve fits
 * (linear, polynomial, exponential, power) that return a formula with R², point-by-point
 * transforms of one or two series, integral, derivative, tangent, an FFT magnitude spectrum, error
 * bars, run averages and range statistics. Each routine reads samples by index from a source
 * SensorData's line data set and appends results to a target SensorData. Progress goes to an
 * optional async task through signalProgress every 200 indexes. Start and end indexes are
 * inclusive. The fits read raw samples at absolute indexes but the fit series from 0, so a fit's
 * output must begin at its section's first sample. The polynomial fit is solved by lfit, gaussj
 * and covsrt on 1-based arrays that carry one spare slot.
 */
package fourier.milab.ui.common.data.functions;

import com.talvatra.lab_mate.EnumExperimentRate;

import fourier.milab.ui.common.data.SensorData;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.utils.AppUtils;

import java.util.Arrays;

public class MiLABXMathFunctions {

    /**
     * Numeric identifiers of the fit and function kinds: 1 to 4 are curve fits and 6 onward are
     * functions.
     */
    static final int CURVE_FIT_LINEAR = 1;
    static final int CURVE_FIT_POLYNOMIAL = 2;
    static final int CURVE_FIT_POWER = 3;
    static final int CURVE_FIT_EXPONENTIAL = 4;
    static final int FUNCTION_ABSOLUTE = 6;
    static final int FUNCTION_ADD = 7;
    static final int FUNCTION_DERIVATIVE = 8;
    static final int FUNCTION_DIVIDE = 9;
    static final int FUNCTION_EXP = 10;
    static final int FUNCTION_INTEGRAL = 11;
    static final int FUNCTION_LINEAR = 12;
    static final int FUNCTION_LN = 13;
    static final int FUNCTION_LOG10 = 14;
    static final int FUNCTION_MULTIPLY = 15;
    static final int FUNCTION_SUBTRACT = 16;
    static final int FUNCTION_SQUARE = 17;
    static final int FUNCTION_SQUARE_ROOT = 18;
    static final int FUNCTION_INVERSE = 19;
    static final int FUNCTION_TANGENT = 20;
    static final int FUNCTION_FOURIER_TRANSFORM = 21;
    static final int FUNCTION_STATISTICS = 22;
    static final int FUNCTION_PH_EQUIVALENCE_POINT = 23;
    static final int FUNCTION_BLOOD_PRESSURE = 24;
    private static final float PART_OF_SCREEN_FOR_TANGENT = 2;
    private static final float SPREAD = 1.0f;


    private static float SQR(float x) {
        return x * x;
    }

    /**
     * Returns the coefficient of determination, 1 - SSres/SStot, kept within 0..1. When every raw
     * value equals the mean (SStot is 0), an exact fit gives 1 and any other fit gives 0. The fit
     * series is read from index 0, while the raw series is read from startIndex.
     */
    private static double getR2(SensorData rawData, SensorData fitData, final int startIndex, final int endIndex, final float yMean) {
        final double _ssres = getSSres(rawData, fitData, startIndex, endIndex);
        final double _sstot = getSStot(rawData, yMean, startIndex, endIndex);
        double r2;
        // For raw 1, 3, 5 with mean 3, SStot is 8. An exact fit gives SSres 0 and R² 1. A fit that
        // is off by 2 at every point gives SSres 12, which exceeds 8, so R² is clamped to 0.
        if (_sstot == 0)
            r2 = (_ssres == 0) ? 1 : 0;
        else
            r2 = (_ssres > _sstot) ? 0 : 1 - _ssres / _sstot;
        return r2;
    }

    /**
     * Fits y = slope·x + intercept over the section held in sectionIndexes and stores both values
     * on it. The fitted line is appended to fitData, and the formula is returned with R² labelled
     * by strR. A null task disables both cancellation and progress.
     */
    static String curveFitLinearRegression(final MiLABXFunctionCalcAsyncTask task, SensorData RawData, final float RawDataScale, MiLABXSectionIndexes sectionIndexes, final SensorData fitData, String strR, boolean fExtend) {
        String strFunction;
        float nSlope, nIntercept;

        float yMean;

        int startIndex = sectionIndexes.getStartIndex();
        int endIndex = sectionIndexes.getEndIndex();
        int nCount = endIndex - startIndex + 1;

        float x, y, sumY, sumX, sumXY, sumXX;
        sumY = sumX = sumXY = sumXX = 0;

        for (int i = startIndex; i <= endIndex; i++) {
            // The sums are built on x·RawDataScale while y is used as stored, so the slope is per
            // scaled x unit.
            x = RawData.getLineDataSet().getValues().get(i).getX() * RawDataScale;
            y = RawData.getLineDataSet().getValues().get(i).getY();
            sumX += x;
            sumY += y;
            sumXX += x * x;
            sumXY += x * y;
        }

        yMean = nCount > 0 ? sumY / (float) nCount : 0;

        // Ordinary least squares over the section, using scaled x. For the points (0,1), (1,3),
        // (2,5): n=3, sumX=3, sumY=9, sumXY=13, sumXX=5, so the slope is (39-27)/(15-9)=2 and the
        // intercept is (9-2*3)/3=1. When all x are equal, the denominator is 0.
        nSlope = (nCount * sumXY - sumX * sumY) / (nCount * sumXX - sumX * sumX);
        nIntercept = (sumY - nSlope * sumX) / nCount;

        // The parameters are stored on the section before the fit points are generated, because
        // the loop below reads them back through the getters.
        sectionIndexes.setStraightLineParams(nSlope, nIntercept);
        // With fExtend set, the line is drawn over the whole series while its parameters come only
        // from the section. R² is then taken over the whole series, still using the section's
        // mean.
        if(fExtend)
        {
            startIndex =0;
            endIndex = RawData.size()-1;
        }
        for (int i = startIndex; i <= endIndex; i++) {
            // The stored x stays unscaled. The scale is applied only when the line is evaluated,
            // because the parameters were fitted on scaled x.
            x = RawData.getLineDataSet().getValues().get(i).getX();
            y = sectionIndexes.getSlope() * x * RawDataScale + sectionIndexes.getYIntercept();
            fitData.add(x, y);
            fitData.getLineDataSet().calcMinMax();
            if (task != null) {
                if (task.isCanceled()) {
                    // Point i has already been added at this point, so ending R² at i keeps the
                    // raw and fit counts equal for a partly drawn line.
                    endIndex = i;
                    break;
                }
                // Reports progress only on every 200th index, to limit callbacks.
                if (i % 200 == 0)
                    task.doProgress(i);
            }
        }
        double r2 = getR2(RawData, fitData, startIndex, endIndex, yMean);

        // The sign is chosen from the intercept and its magnitude is printed, so a negative
        // intercept shows as " - 1.5" and not "+ -1.5".
        strFunction = "f(x) = " + AppUtils.roundFloat(sectionIndexes.getSlope()) + "*X" + ((nIntercept >= 0) ? " + " : " - ") + AppUtils.roundFloat(Math.abs(sectionIndexes.getYIntercept())) + "   R" + strR + " = " + AppUtils.roundDouble(r2);

        return strFunction;
    }

    /**
     * Fits a polynomial with NTERMS coefficients, of degree NTERMS-1, over Bstart..Bend. It runs
     * two least-squares passes, appends the curve to fitData and returns the formula with R². An
     * empty string is returned when the whole series has fewer than two processed samples.
     */
    static String CurveFitPolynomialRegression(MiLABXFunctionCalcAsyncTask task, SensorData RawData, final float RawDataScale, final int Bstart, final int Bend, SensorData fitData, int NTERMS, String strR) {
        String strFunction = "f(x) = ";
        float[] coeff, xin, yin, sigmain;
        int[] ia;
        float sum = 0;
        boolean isPrintStart = true;

        int nCount = Bend - Bstart + 1;
        // The guard uses the processed size of the whole series, not the section length.
        final int data_size = RawData.getProcessedDataSize();
        if (data_size < 2)
            return "";
        // These helpers allocate n+1 slots, so the Numerical Recipes style routines below can
        // index from 1 to n. Slot 0 is never used.
        ia = iMyVector(NTERMS);
        coeff = MyVector(NTERMS);
        xin = MyVector(nCount);
        yin = MyVector(nCount);
        sigmain = MyVector(nCount);
        // lfit clears and refills covar on each pass, and it ends up holding the covariance of the
        // second pass; only coeff is read after the fits.
        float[][] covar = matrix(NTERMS, NTERMS);

        // xin, yin and sigmain are 1-based copies of the section. Every weight is 1, so the fit is
        // unweighted.
        for (int i = 1; i <= nCount; i++) {
            xin[i] = RawData.getLineDataSet().getValues().get(Bstart + i - 1).getX() * RawDataScale;
            // This fills coeff with powers of x only for this sample. The first lfit call
            // overwrites every entry, because every ia entry is 1 at that point.
            funcs(xin[i], coeff, NTERMS);
            yin[i] = RawData.getLineDataSet().getValues().get(Bstart + i - 1).getY();
            sum += yin[i];
            sigmain[i] = 1;
        }

        float yMean = nCount > 0 ? sum / (float) nCount : sum;

        for (int i = 1; i <= NTERMS; i++) {
            ia[i] = 1;
        }

        // First pass: all NTERMS coefficients are free. Coefficient i multiplies x^(i-1).
        lfit(xin, yin, sigmain, nCount, coeff, ia, NTERMS, covar);

        // Second pass: even indices, the coefficients of x, x^3 and so on, are held at their
        // first-pass values and the remaining ones are refitted against what those held terms
        // leave over.
        for (int i = 2; i <= NTERMS; i += 2) {
            ia[i] = 0;
        }

        lfit(xin, yin, sigmain, nCount, coeff, ia, NTERMS, covar);

        for (int ix = Bstart; ix <= Bend; ix++) {
            // x is stored unscaled while the polynomial is evaluated on x·RawDataScale, the same
            // scaling used to fill xin.
            float x = RawData.getLineDataSet().getValues().get(ix).getX();
            float y = 0;
            // Sums coeff[p+1] * x^p from the highest power down. The shift by one matches the
            // 1-based coefficient array.
            for (int p = NTERMS - 1; p >= 0; p--) {
                y = (float) (y + coeff[p + 1] * Math.pow(x * RawDataScale, p));
            }
            fitData.add(x, y);
            fitData.getLineDataSet().calcMinMax();
        }
        // Prints terms from the highest power to the constant. An explicit "+" is inserted only
        // before non-negative terms after the first one.
        for (int i = NTERMS - 1; i >= 0; i--) {
            String sign = "";
            // No minus sign is ever inserted here; a negative term shows only the sign that its
            // rounded value prints with.
            if (coeff[i + 1] >= 0)
                sign = "+";
            if (!isPrintStart)
                strFunction += sign;
            if (i == 0) {
                isPrintStart = false;
                strFunction += AppUtils.roundFloat(coeff[i + 1]);
            } else if (i == 1) {
                isPrintStart = false;
                strFunction += AppUtils.roundFloat(coeff[i + 1]) + "X";
            } else {
                isPrintStart = false;
                strFunction += AppUtils.roundFloat(coeff[i + 1]) + "X^" + i;
            }
            strFunction += " ";
        }
        double r2 = getR2(RawData, fitData, Bstart, Bend, yMean);
        // R² here uses the section's mean and raw indices Bstart..Bend, matched with fit index 0
        // onward.
        strFunction += "  R" + strR + " = " + AppUtils.roundDouble(r2);
        return strFunction;
    }

    // General linear least-squares fit; arrays are 1-based. Returns chi-square.
    private static float lfit(float x[], float y[], float sig[], int ndat, float[] a, int ia[], int ma, float[][] covar) {

        // Only parameters with ia[j] != 0 are solved for. They are packed densely into the first
        // mfit rows and columns of covar and beta, in their original order.
        float wt;
        float[] afunc;
        float[][] beta;
        int i, k, l, j, m, mfit = 0;
        float ym, sum, sig2i, chisq;
        // beta is an ma×1 matrix, so gaussj can treat the right-hand side as a single column; only
        // its first mfit rows are used.
        beta = matrix(ma, 1);
        afunc = MyVector(ma);
        for (j = 1; j <= ma; j++)
            if (ia[j] != 0) mfit++;
        for (j = 1; j <= mfit; j++) {
            for (k = 1; k <= mfit; k++)
                covar[j][k] = 0.0f;
            beta[j][1] = 0.0f;
        }
        for (i = 1; i <= ndat; i++) {
            funcs(x[i], afunc, ma);
            ym = y[i];
            // A held parameter's contribution is removed from the target, so the free parameters
            // fit the remainder.
            if (mfit < ma) {
                for (j = 1; j <= ma; j++) {
                    if (ia[j] == 0) ym -= a[j] * afunc[j];
                }
            }
            // sig2i is 1/σ². The only caller passes σ = 1 for every point, which makes every
            // weight 1.
            sig2i = (float) (1.0 / SQR(sig[i]));
            // j counts free parameters seen so far, giving the packed row. k gives the packed
            // column, and only the lower triangle (m <= l) is accumulated.
            for (j = 0, l = 1; l <= ma; l++) {
                if (ia[l] != 0) {
                    wt = afunc[l] * sig2i;
                    for (j++, k = 0, m = 1; m <= l; m++)
                        if (ia[m] != 0) {
                            covar[j][++k] += wt * afunc[m];
                        }
                    beta[j][1] += ym * wt;
                }
            }
        }
        // The normal-equation matrix is symmetric, so the upper triangle is copied from the lower
        // one before solving.
        for (j = 2; j <= mfit; j++) {
            for (k = 1; k < j; k++) {
                covar[k][j] = covar[j][k];
            }
        }
        // After gaussj, beta holds the solution for the packed free parameters and covar holds the
        // inverse matrix.
        gaussj(covar, mfit, beta, 1);
        // Unpacks the solution back into the full 1-based parameter array. Held entries keep their
        // values.
        for (j = 0, m = 1; m <= ma; m++) {
            if (ia[m] != 0) a[m] = beta[++j][1];
        }
        // Chi-square is taken against the original y with every parameter applied, held ones
        // included.
        chisq = 0.0f;
        for (i = 1; i <= ndat; i++) {
            funcs(x[i], afunc, ma);
            for (sum = 0.0f, j = 1; j <= ma; j++)
                sum += a[j] * afunc[j];
            chisq += SQR((y[i] - sum) / sig[i]);
        }
        // Must run after the unpacking above, because it rearranges covar from packed order into
        // full-parameter order.
        covsrt(covar, ma, ia, mfit);
        return chisq;
    }


    // Gauss-Jordan elimination with full pivoting; silently returns on a singular matrix.
    private static void gaussj(float[][] a, int n, float[][] b, int m) {

        int indxc[], indxr[], ipiv[];
        int i, icol = 0, irow = 0, j, k, l, ll;
        float big, dum, pivinv;

        indxc = iMyVector(n);

        indxr = iMyVector(n);

        ipiv = iMyVector(n);

        // ipiv[k] counts how often column k has been used as a pivot. Any count above 1 means the
        // matrix is singular.
        for (j = 1; j <= n; j++) {
            ipiv[j] = 0;
        }

        // Each of the n steps picks one new pivot and clears its column from every other row. For
        // a = [[2,0],[0,4]] and b = [2,8], the first pivot is 4 (the later of the two maxima),
        // which gives b2 = 2; the second pivot is 2, which gives b1 = 1. The solution is (1,2) and
        // a becomes [[0.5,0],[0,0.25]].
        for (i = 1; i <= n; i++) {
            big = 0.0f;

            for (j = 1; j <= n; j++)

                if (ipiv[j] != 1)
                    for (k = 1; k <= n; k++) {
                        if (ipiv[k] == 0) {
                            // Full pivoting: the largest magnitude among unused rows and columns
                            // is chosen. With ">=", the last of several equal maxima wins.
                            if (Math.abs(a[j][k]) >= big) {
                                big = Math.abs(a[j][k]);
                                irow = j;
                                icol = k;
                            }
                        } else if (ipiv[k] > 1) {
                            // A singular matrix leaves a and b partly reduced, and the caller gets
                            // no signal.
                            return;
                        }
                    }

            // Marks the chosen column as used, so later steps pick pivots only among columns whose
            // count is still 0.
            ++(ipiv[icol]);

            // Swaps rows so the pivot sits on the diagonal. The swap is recorded in indxr and
            // indxc so the inverse's columns can be restored afterward.
            if (irow != icol) {
                for (l = 1; l <= n; l++)
                    SWAP(a, irow, l, icol, l);
                for (l = 1; l <= m; l++)
                    SWAP(b, irow, l, icol, l);
            }

            indxr[i] = irow;

            indxc[i] = icol;
            // A zero pivot means the matrix is singular. The method returns early, with a and b
            // only partly reduced.
            if (a[icol][icol] == 0.0f) {
                return;
            }
            pivinv = (float) (1.0 / a[icol][icol]);
            // Setting the diagonal to 1 before scaling leaves 1/pivot in that slot after the row
            // is multiplied, which builds the inverse in place.
            a[icol][icol] = 1.0f;
            for (l = 1; l <= n; l++) a[icol][l] *= pivinv;
            for (l = 1; l <= m; l++) b[icol][l] *= pivinv;

            for (ll = 1; ll <= n; ll++)

                if (ll != icol) {
                    // Clears column icol of row ll. Because that slot is zeroed first and the
                    // pivot row holds 1/pivot there, the same row operation writes the inverse's
                    // entry into the cleared slot.
                    dum = a[ll][icol];
                    a[ll][icol] = 0.0f;
                    for (l = 1; l <= n; l++) a[ll][l] -= a[icol][l] * dum;
                    for (l = 1; l <= m; l++) b[ll][l] -= b[icol][l] * dum;
                }
        }

        // Undoes the column interchanges in reverse order of the pivot steps, so a ends up as the
        // true inverse.
        for (l = n; l >= 1; l--) {
            if (indxr[l] != indxc[l])
                for (k = 1; k <= n; k++)
                    SWAP(a, k, indxr[l], k, indxc[l]);
        }

    }

    /**
     * Exchanges a[i][k] with a[j][l]. With equal column arguments it swaps two rows' entries, and
     * with equal row arguments it swaps two columns' entries.
     */
    private static void SWAP(float a[][], int i, int k, int j, int l) {
        float swap;

        swap = a[i][k];

        a[i][k] = a[j][l];

        a[j][l] = swap;
    }

    private static int[] iMyVector(int n) {
        return new int[n + 1];
    }

    private static float[] MyVector(int n) {
        return new float[n + 1];
    }

    /**
     * Zero-filled (m+1)×(n+1); row 0 and column 0 stay unused by the 1-based routines.
     */
    private static float[][] matrix(int m, int n) {
        float[][] matrix = new float[m + 1][n + 1];
        return matrix;
    }

    /**
     * Polynomial basis: p[1]=1, p[2]=x, p[3]=x², up to x^(np-1).
     */
    private static void funcs(float x, float p[], int np) {
        for (int i = 1; i <= np; i++) {
            p[i] = (float) Math.pow(x, i - 1);
        }

    }

    // Spreads the fitted covariances back to the full parameter layout.
    private static void covsrt(float[][] covar, int ma, int[] ia, int mfit) {
        // Clears the rows and columns past mfit, then moves each free parameter's packed row and
        // column to its own index, working down from the last one. Held parameters end with zero
        // covariance.
        int i, j, k = mfit + 1;

        while (k <= ma) {
            for (i = 1; i <= k; i++) {
                covar[k][i] = 0.f;
                covar[i][k] = 0.f;
            }
            k++;
        }
        // For ma=3, ia={1,0,1} and mfit=2, the packed slots 1 and 2 hold parameters 1 and 3. Row
        // and column 3 are cleared first. j=3 swaps slots 2 and 3 and lowers mfit to 1, j=2 is
        // held and skipped, and j=1 swaps slot 1 with itself. Parameter 3's variance ends at
        // [3][3], and row and column 2 stay zero.
        for (j = ma; j >= 1; j--) {
            if (ia[j] != 0) {
                for (i = 1; i <= ma; i++) SWAP(covar, i, mfit, i, j);
                for (i = 1; i <= ma; i++) SWAP(covar, mfit, i, j, i);
                mfit--;
            }
        }
    }


    /**
     * Linearised as ln y = ln a + b·x, with b and ln a taken from least squares on the scaled x.
     */
    static String CurveFitExponentRegression(final MiLABXFunctionCalcAsyncTask task, SensorData RawData, final float RawDataScale, final int Bstart, final int Bend, final SensorData fitData, String strR) {
//Y=a*e^(bX)

        double b, a;

        float x, y;

        float sumY = 0;
        double sumX = 0, sumLnY = 0, sumXLnY = 0, sumXX = 0;

        // sign becomes 1 once a positive y is seen. lastSign is set on the first non-positive y
        // after that. Non-positive values before or after the single positive run are skipped.
        long sign, lastSign;
        sign = lastSign = -1;
        // n is the count of the whole section, including the skipped non-positive samples and the
        // samples with x <= 0 that are left out of the x sums.
        int n = Bend - Bstart + 1;
        int nLog = 0;
        final int data_size = RawData.getProcessedDataSize();
        if (data_size < 2)
            return "";

        for (int i = Bstart; i <= Bend; i++) {
            x = RawData.getLineDataSet().getValues().get(i).getX() * RawDataScale;
            y = RawData.getLineDataSet().getValues().get(i).getY();
            sumY += y;


            // Only one run of positive values is accepted; positives after it abort the fit
            if (y > 0) {
                if (lastSign != -1)
                    return "";
                sign = 1;
                nLog++;
                if (x > 0) {
                    sumX += x;
                    sumXX += (double) x * x;
                    sumXLnY += x * Math.log(y);
                }
                sumLnY += Math.log(y);
            } else if (lastSign == -1 && sign > -1) {
                lastSign = sign;
            } else if (lastSign != sign) {
                return "";
            }
        }

        if(n>0)
            sumY = sumY / n;


        // No positive y at all means the logarithm is undefined everywhere, so no fit is produced.
        if (sign < 0)
            return "";


        // For x = 0, 1, 2 with y = 1, e, e², the sums are nLog=3, sumX=3, sumXX=5, sumXLnY=5 and
        // sumLnY=3. The denominator is 6, b = (15-9)/6 = 1 and ln a = 0, so the fit is y = e^x.
        // Leaving x = 0 out of the x sums changes nothing, because it would add 0.
        double denominator = nLog * sumXX - sumX * sumX;
        b = 0;
        // When the x values give a zero denominator, b stays 0 and the curve is flat at e raised
        // to the mean of ln y.
        if (denominator != 0)
            b = (nLog * sumXLnY - sumX * sumLnY) / denominator;
        a = (sumLnY - b * sumX) / nLog;
        // The intercept from the log fit is ln a, so it is exponentiated back.
        a = Math.pow(Math.E, a);

        // A fit point is produced for every index, including the skipped non-positive samples, so
        // the fit stays index-aligned with the raw section for R².
        for (int i = Bstart; i <= Bend; i++) {
            x = RawData.getLineDataSet().getValues().get(i).getX();
            y = (float) (a * Math.pow(Math.E, b * x * RawDataScale));
            fitData.add(x, y);
            fitData.getLineDataSet().calcMinMax();
        }

        // sumY holds the section mean here, not a sum.
        double r2 = getR2(RawData, fitData, Bstart, Bend, sumY);

        String strFunction = "f(x)=" + AppUtils.roundFloat((float) a) + "*e^(" + AppUtils.roundFloat((float) b) + "X)   R" + strR + " = " + AppUtils.roundDouble(r2);
        return strFunction;
    }

    /**
     * Linearised as ln y = a·ln x + ln b. In this method a is the exponent and b is the factor.
     */
    @SuppressWarnings("Duplicates")
    static String CurveFitPowerRegression(MiLABXFunctionCalcAsyncTask task, SensorData RawData, final float RawDataScale, final int Bstart, final int Bend, MiLABXDataBranch branch, String strR) {
        double b, a;

        float x, y;
        float sumY = 0;
        double sumXLnY, sumLnX, sumLnY, sumLnXX;
        sumXLnY = sumLnX = sumLnY = sumLnXX = 0;
        int n = 0;
        // n_itrate counts the whole section for the mean of y, while n counts only the points with
        // x > 0 that enter the log sums.
        int n_itrate = Bend - Bstart + 1;
        final int data_size = RawData.getProcessedDataSize();
        if (data_size < 2)
            return "";

        for (int i = Bstart; i <= Bend; i++) {
            x = RawData.getLineDataSet().getValues().get(i).getX() * RawDataScale;

            y = RawData.getLineDataSet().getValues().get(i).getY();
            // Returns null here, unlike the "" returned by the other early exits. Callers must
            // handle both.
            if (x < 0 || y <= 0)
                return null; //Cannot be calculated

            sumY += y;

            // x = 0 still counts toward the mean of y but cannot enter the log sums.
            if (x == 0.0f)
                continue;
            n++;
            double dLnX = Math.log(x);
            double dLnY = Math.log(y);
            sumLnX += dLnX;
            sumLnY += dLnY;
            sumXLnY += dLnX * dLnY;
            sumLnXX += dLnX * dLnX;

            // The two passes each report half of the progress range: i/2 here, and the data size
            // over 2 plus i/2 below.
            signalProgress(task, i / 2);
        }

        if (n_itrate > 0)
            sumY = sumY / n_itrate;

        // With a single usable point, the exponent is fixed at 1 and b is y/x. For example, x=2
        // and y=6 give f(x)=3·X.
        if (n == 1) {
            b = Math.exp(sumLnY / n - sumLnX / n);
            a = 1;
        } else {
            // For (1,2), (2,8) and (4,32), the log sums give an exponent a of 2 and a factor b of
            // exp((6.238-2·2.079)/3) = 2, which recovers y = 2·x².
            a = (n * sumXLnY - sumLnX * sumLnY) / (n * sumLnXX - sumLnX * sumLnX);
            b = Math.exp((sumLnY - a * sumLnX) / n);
        }

        int start = Bstart;
        final int processed_data_size = RawData.getProcessedDataSize();
        for (int i = Bstart; i <= Bend; i++) {
            x = RawData.getLineDataSet().getValues().get(i).getX();

            // x = 0 with a negative exponent would produce an infinite value, so the point is
            // skipped. Only a skip at Bstart moves the branch start and the R² start, which keeps
            // raw index 'start' paired with fit index 0.
            if (x == 0.0f && a < 0) {
                if (i == Bstart) {
                    start++;
                    branch.setStartSampleIndex(start);
                }
                continue;
            }

            y = (float) (b * Math.pow((double) x * RawDataScale, a));

            // Points go to the branch's current data through getData, so the folder's sampling
            // type decides whether the sensor set or the manual set receives the fit.
            branch.getData().add(x, y);
            branch.getData().getLineDataSet().calcMinMax();
            signalProgress(task, (processed_data_size / 2) + (i / 2));
        }

        double r2 = getR2(RawData, branch.getData(), start, Bend, sumY);

        String strFunction = "f(x) = " + AppUtils.Double2String_simple(b, 3, false) + " * X ^ " + AppUtils.Double2String_simple(a, 3, false) + "   R" + strR + " = " + AppUtils.roundDouble(r2);
        return strFunction;
    }

    /**
     * The raw series uses absolute indices, while the fit series is read from 0. Fit data must
     * therefore begin exactly at startIndex and have endIndex-startIndex+1 points.
     */
    private static double getSSres(SensorData rawData, SensorData fitData, int startIndex, int endIndex) {
        double res = 0;
        float val;
        double SQR_val;
        for (int i = startIndex; i <= endIndex; i++) {
            val = rawData.getLineDataSet().getValues().get(i).getY() - fitData.getLineDataSet().getValues().get(i - startIndex).getY();
            SQR_val = val * val;
            res += SQR_val;
        }

        return res;
    }

    /**
     * Sum of the squared deviations of raw y from yMean over the inclusive range. yMean is passed
     * in, so each caller decides which mean R² is measured against.
     */
    private static double getSStot(SensorData rawData, float yMean, int startIndex, int endIndex) {
        double res = 0;
        double p;

        for (int i = startIndex; i <= endIndex; i++) {
            p = Math.pow(rawData.getLineDataSet().getValues().get(i).getY() - yMean, 2);
            res += p;
        }

        return res;
    }

    /**
     * Cancellation here only suppresses the progress report. The caller's loop keeps running.
     */
    private static void signalProgress(final MiLABXFunctionCalcAsyncTask task, final int i) {
        if (task != null) {
            if (task.isCanceled())
                return;
            final int p = 200;
            // Only indexes divisible by 200 are reported, so a loop of fewer than 200 steps
            // reports only index 0.
            if (i % p == 0) {
                task.doProgress(i);
            }
        }
    }

    /**
     * Appends |y·RawDataScale|·ResultScale at each source x. The sign of ResultScale carries
     * through, so a negative scale gives non-positive output. For y = -3, RawDataScale 2 and
     * ResultScale 1, the point is 6.
     */
    static void functionAbsolute(final MiLABXFunctionCalcAsyncTask task, final SensorData RawData, int startIndex, int endIndex, SensorData Result, final float ResultScale, final float RawDataScale) {
        float y;
        int i, bufferSize = endIndex - startIndex + 1;
        // The count is limited to the processed size, but reading starts at startIndex. So the
        // range is capped by size, not by size minus startIndex.
        if (bufferSize > RawData.getProcessedDataSize()) bufferSize = RawData.getProcessedDataSize();
        for (i = 0; i < bufferSize; i++, startIndex++) {
            y = Math.abs(RawData.getLineDataSet().getValues().get(startIndex).getY() * RawDataScale) * ResultScale;
            final float x = RawData.getLineDataSet().getValues().get(startIndex).getX();
            Result.add(x, y);
            Result.getLineDataSet().calcMinMax();
            signalProgress(task, i);
        }
    }

    /**
     * Appends Raw1·Raw1Scale + Raw2·Raw2Scale point by point over the section, without refreshing
     * the result's min and max.
     */
    static void functionAdd(final MiLABXFunctionCalcAsyncTask task, SensorData Raw1, final SensorData Raw2, int startIndex, int endIndex, SensorData Result, final float Raw1Scale, final float Raw2Scale) {
        int i, size1, size2, bufferSize = endIndex - startIndex + 1;
        float y;
        size1 = Raw1.getProcessedDataSize();
        size2 = Raw2.getProcessedDataSize();
        // The count is limited so that reading from startIndex stays within the smaller of the two
        // processed sizes. Both series are read at the same indices, and x is taken from Raw1.
        if (bufferSize > size1 - startIndex || bufferSize > size2 - startIndex)
            bufferSize = ((size2 > size1) ? size1 : size2) - startIndex;
        // For processed sizes 100 and 80 with the section 10..95, the requested 86 points exceed
        // 80-10, so 70 points are produced, for indices 10..79.
        for (i = 0; i < bufferSize; i++, startIndex++) {
            y = Raw1.getLineDataSet().getValues().get(startIndex).getY() * Raw1Scale + Raw2.getLineDataSet().getValues().get(startIndex).getY() * Raw2Scale;
            Result.add(Raw1.getLineDataSet().getValues().get(startIndex).getX(), y);
            signalProgress(task, i);
        }
    }

    /**
     * Same range rule as functionAdd, with the result Raw1·Raw1Scale − Raw2·Raw2Scale.
     */
    static void functionSubtract(final MiLABXFunctionCalcAsyncTask task, SensorData Raw1, final SensorData Raw2, int startIndex, int endIndex, SensorData Result, final float Raw1Scale, final float Raw2Scale) {
        int i, size1, size2, bufferSize = endIndex - startIndex + 1;
        float y;
        size1 = Raw1.getProcessedDataSize();
        size2 = Raw2.getProcessedDataSize();
        if (bufferSize > size1 - startIndex || bufferSize > size2 - startIndex)
            bufferSize = ((size2 > size1) ? size1 : size2) - startIndex;
        for (i = 0; i < bufferSize; i++, startIndex++) {
            y = Raw1.getLineDataSet().getValues().get(startIndex).getY() * Raw1Scale - Raw2.getLineDataSet().getValues().get(startIndex).getY() * Raw2Scale;
            Result.add(Raw1.getLineDataSet().getValues().get(startIndex).getX(), y);
            signalProgress(task, i);
        }
    }

    /**
     * Same range rule as functionAdd, with the result (Raw1·Raw1Scale)·(Raw2·Raw2Scale).
     */
    static void functionMultiply(final MiLABXFunctionCalcAsyncTask task, SensorData Raw1, final SensorData Raw2, int startIndex, int endIndex, SensorData Result, final float Raw1Scale, final float Raw2Scale) {
        int i, size1, size2, bufferSize = endIndex - startIndex + 1;
        float y;
        size1 = Raw1.getProcessedDataSize();
        size2 = Raw2.getProcessedDataSize();
        if (bufferSize > size1 - startIndex || bufferSize > size2 - startIndex)
            bufferSize = ((size2 > size1) ? size1 : size2) - startIndex;
        for (i = 0; i < bufferSize; i++, startIndex++) {
            y = Raw1.getLineDataSet().getValues().get(startIndex).getY() * Raw1Scale * (Raw2.getLineDataSet().getValues().get(startIndex).getY() * Raw2Scale);
            Result.add(Raw1.getLineDataSet().getValues().get(startIndex).getX(), y);
            signalProgress(task, i);
        }
    }

    /**
     * Same range rule as functionAdd. A zero scaled divisor follows float rules, giving ±Infinity
     * or NaN for 0/0, and that point is still appended.
     */
    static void functionDivide(final MiLABXFunctionCalcAsyncTask task, SensorData Raw1, final SensorData Raw2, int startIndex, int endIndex, SensorData Result, final float Raw1Scale, final float Raw2Scale) {
        int i, size1, size2, bufferSize = endIndex - startIndex + 1;
        float y;
        size1 = Raw1.getProcessedDataSize();
        size2 = Raw2.getProcessedDataSize();
        if (bufferSize > size1 - startIndex || bufferSize > size2 - startIndex)
            bufferSize = ((size2 > size1) ? size1 : size2) - startIndex;
        for (i = 0; i < bufferSize; i++, startIndex++) {
            y = Raw1.getLineDataSet().getValues().get(startIndex).getY() * Raw1Scale / (Raw2.getLineDataSet().getValues().get(startIndex).getY() * Raw2Scale);
            Result.add(Raw1.getLineDataSet().getValues().get(startIndex).getX(), y);
            Result.getLineDataSet().calcMinMax();
            signalProgress(task, i);
        }
    }

    /**
     * Count capped at the processed size as in functionAbsolute. For y = 0, ResultScale 2 and
     * Offset 1, the point is 2·e⁰ + 1 = 3.
     */
    static void functionExponent(final MiLABXFunctionCalcAsyncTask task, SensorData RawData, int startIndex, int endIndex, SensorData Result, final float ResultScale, final float RawDataScale, float Offset) {
        int i, bufferSize = endIndex - startIndex + 1;
        float y;
        int size = RawData.getProcessedDataSize();
        if (bufferSize > size) bufferSize = size;
        for (i = 0; i < bufferSize; i++, startIndex++) {
            // Offset is added after scaling: ResultScale·e^(y·RawDataScale) + Offset.
            y = (float) (ResultScale * Math.exp(RawData.getLineDataSet().getValues().get(startIndex).getY() * RawDataScale) + Offset);
            Result.add(RawData.getLineDataSet().getValues().get(startIndex).getX(), y);
            Result.getLineDataSet().calcMinMax();
            signalProgress(task, i);
        }
    }

    /**
     * Appends y·RawDataScale + Offset at each source x. For example, y 4, scale 0.5 and offset 1
     * give 3.
     */
    static void functionLinear(final MiLABXFunctionCalcAsyncTask task, SensorData RawData, int startIndex, int endIndex, SensorData Result, final float RawDataScale, float Offset) {
        int i, bufferSize = endIndex - startIndex + 1;
        float y;
        int size = RawData.getProcessedDataSize();
        if (bufferSize > size) bufferSize = size;
        for (i = 0; i < bufferSize; i++, startIndex++) {
            float x = RawData.getLineDataSet().getValues().get(startIndex).getX();
            y = RawData.getLineDataSet().getValues().get(startIndex).getY() * RawDataScale + Offset;
            Result.add(x, y);
            Result.getLineDataSet().calcMinMax();
            signalProgress(task, i);
        }
    }

    /**
     * Appends ResultScale·ln(y·RawDataScale). A zero argument gives -Infinity and a negative one
     * gives NaN, and either point is still appended.
     */
    static void functionLn(final MiLABXFunctionCalcAsyncTask task, SensorData RawData, int startIndex, int endIndex, SensorData Result, final float ResultScale, final float RawDataScale) {
        int i, bufferSize = endIndex - startIndex + 1, size;
        float y;
        size = RawData.getProcessedDataSize();
        if (bufferSize > size) bufferSize = size;
        for (i = 0; i < bufferSize; i++, startIndex++) {
            y = (float) (ResultScale * Math.log(RawData.getLineDataSet().getValues().get(startIndex).getY() * RawDataScale));
            Result.add(RawData.getLineDataSet().getValues().get(startIndex).getX(), y);
            Result.getLineDataSet().calcMinMax();
            signalProgress(task, i);
        }
    }

    /**
     * Same as functionLn but with base 10. For y = 100 at both scales 1, the point is 2.
     */
    static void functionLog10(final MiLABXFunctionCalcAsyncTask task, SensorData RawData, int startIndex, int endIndex, SensorData Result, final float ResultScale, final float RawDataScale) {
        int i, bufferSize = endIndex - startIndex + 1, size;
        float y;
        size = RawData.getProcessedDataSize();
        if (bufferSize > size) bufferSize = size;
        for (i = 0; i < bufferSize; i++, startIndex++) {
            // As in functionLn, ResultScale multiplies the logarithm rather than its argument.
            y = (float) (ResultScale * Math.log10(RawData.getLineDataSet().getValues().get(startIndex).getY() * RawDataScale));
            Result.add(RawData.getLineDataSet().getValues().get(startIndex).getX(), y);
            Result.getLineDataSet().calcMinMax();
            signalProgress(task, i);
        }
    }

    /**
     * For y = 3, Offset 1 and ResultScale 2, the point is 2/4 = 0.5. A y equal to -Offset divides
     * by zero and yields Infinity.
     */
    static void functionInverse(final MiLABXFunctionCalcAsyncTask task, SensorData RawData, int startIndex, int endIndex, SensorData Result, float ResultScale, float Offset) {
        int i, bufferSize = endIndex - startIndex + 1, size;
        float y;
        size = RawData.getProcessedDataSize();
        if (bufferSize > size) bufferSize = size;
        for (i = 0; i < bufferSize; i++, startIndex++) {
            // Offset is added to the raw y before inverting. RawDataScale is not applied.
            y = ResultScale / (RawData.getLineDataSet().getValues().get(startIndex).getY() + Offset);
            Result.add(RawData.getLineDataSet().getValues().get(startIndex).getX(), y);
            Result.getLineDataSet().calcMinMax();
            signalProgress(task, i);
        }
    }

    /**
     * Appends ResultScale·(y·RawDataScale)². For y = 3, ResultScale 2 and RawDataScale 1, that is
     * 18.
     */
    static void functionSquare(final MiLABXFunctionCalcAsyncTask task, SensorData RawData, int startIndex, int endIndex, SensorData Result, float ResultScale, float RawDataScale) {
        int i, bufferSize = endIndex - startIndex + 1, size;
        float y;
        size = RawData.getProcessedDataSize();
        if (bufferSize > size) bufferSize = size;
        for (i = 0; i < bufferSize; i++, startIndex++) {
            y = ResultScale * RawData.getLineDataSet().getValues().get(startIndex).getY() * RawDataScale * RawData.getLineDataSet().getValues().get(startIndex).getY() * RawDataScale;
            Result.add(RawData.getLineDataSet().getValues().get(startIndex).getX(), y);
            Result.getLineDataSet().calcMinMax();
            signalProgress(task, i);
        }
    }

    /**
     * A negative value inside the root gives NaN for that point, which is still appended.
     */
    static void functionSquareRoot(final MiLABXFunctionCalcAsyncTask task, SensorData RawData, int startIndex, int endIndex, SensorData Result, float ResultScale, float RawDataScale, float Offset) {
        int i, bufferSize = endIndex - startIndex + 1, size;
        float y;
        size = RawData.getProcessedDataSize();
        if (bufferSize > size) bufferSize = size;
        for (i = 0; i < bufferSize; i++, startIndex++) {
            // Offset is added inside the root: ResultScale·sqrt(y·RawDataScale + Offset).
            y = (float) (ResultScale * Math.sqrt(RawData.getLineDataSet().getValues().get(startIndex).getY() * RawDataScale + Offset));
            Result.add(RawData.getLineDataSet().getValues().get(startIndex).getX(), y);
            Result.getLineDataSet().calcMinMax();
            signalProgress(task, i);
        }
    }

    /**
     * Cumulative trapezoid sum with unit spacing; no x spacing is applied. For y = 2, 4, 6 at
     * scale 1, the output is StartValue, StartValue+3, StartValue+8.
     */
    static void functionIntegral(final MiLABXFunctionCalcAsyncTask task, SensorData RawData, final float RawDataScale, final int startIndex, final int endIndex, SensorData Result, float StartValue, float ResultScale) {
        int i, bufferIndex = startIndex + 1, bufferSize = endIndex - startIndex + 1;
        float x, y, Sum = 0;
        int size = RawData.getProcessedDataSize();
        if (bufferSize > size) bufferSize = size;
        // The first output point is exactly StartValue, so the output has the same length as the
        // input range.
        Result.add(RawData.getLineDataSet().getValues().get(startIndex).getX(), StartValue);
        Result.getLineDataSet().calcMinMax();
        for (i = 1; i < bufferSize; i++, bufferIndex++) {
            y = (RawData.getLineDataSet().getValues().get(bufferIndex - 1).getY() + RawData.getLineDataSet().getValues().get(bufferIndex).getY()) * 0.5f * RawDataScale;
            Sum += y;
            x = RawData.getLineDataSet().getValues().get(bufferIndex).getX();
            Result.add(x, StartValue + Sum * ResultScale);
            Result.getLineDataSet().calcMinMax();
            signalProgress(task, i);
        }
    }


    /**
     * Appends to the result branch's current data the slope between neighbouring samples at each
     * raw x of the section, which is given in absolute indices. The y differences come from the
     * branch's own data, and the x differences come from rawData at the same relative index,
     * scaled by rawDataScale.
     */
    static void functionDerivative(final MiLABXFunctionCalcAsyncTask task, MiLABXDataBranch branch, SensorData rawData, final float rawDataScale, final int startIndex, final int endIndex, MiLABXDataBranch result) {
        SensorData rawDataBuffer = branch.getData();
        float y = 0, x = 0;
        // Indices are relative to the branch's own data. The raw x values are read at these same
        // relative indices.
        int i = startIndex - branch.getStartSampleIndex();
        int e = endIndex - branch.getStartSampleIndex();

        // For y = 1, 3, 7 at x = 0, 1, 2, the outputs are 2 (forward difference), then 2 and 4
        // (backward differences).
        for (; i <= e; i++) {
            // The first point uses a forward difference (i, i+1), so at least two samples must
            // exist. Every later point uses a backward difference (i-1, i).
            if (i == startIndex - branch.getStartSampleIndex()) {
                y = rawDataBuffer.getLineDataSet().getValues().get(i + 1).getY() - rawDataBuffer.getLineDataSet().getValues().get(i).getY();
                x = (rawData.getLineDataSet().getValues().get(i + 1).getX() - rawData.getLineDataSet().getValues().get(i).getX()) * rawDataScale;
            } else {
                y = rawDataBuffer.getLineDataSet().getValues().get(i).getY() - rawDataBuffer.getLineDataSet().getValues().get(i - 1).getY();
                x = (rawData.getLineDataSet().getValues().get(i).getX() - rawData.getLineDataSet().getValues().get(i - 1).getX()) * rawDataScale;
            }
            // With zero x spacing, 0/0 is reported as 1 and any other change as Float.MAX_VALUE,
            // so the output never holds NaN or Infinity from this division.
            if (x != 0)
                result.getData().add(rawData.getLineDataSet().getValues().get(i).getX(), y / x);
            else if (y == 0)
                result.getData().add(rawData.getLineDataSet().getValues().get(i).getX(), 1.0f);
            else
                result.getData().add(rawData.getLineDataSet().getValues().get(i).getX(), Float.MAX_VALUE);

            signalProgress(task, i - startIndex);
        }
        result.calculateMidPointsIndexes();
    }

    /**
     * Population covariance (divides by n). vec1 is read at absolute indices and vec2 at indices
     * relative to Bstart.
     */
    public static double Cov(float[] vec1, float[] vec2, int Bstart, int Bend, double avg1, double avg2) {
        double p1 = 0.0;
        for (int i = Bstart; i <= Bend; i++)
            p1 += ((double) vec1[i] - avg1) * ((double) vec2[i - Bstart] - avg2);

        // For vec1 = 1, 2, 3 and vec2 = 2, 4, 6 with means 2 and 4, the products sum to 4, so the
        // covariance is 4/3.
        p1 = p1 / (Bend - Bstart + 1);
        return p1;
    }

    /**
     * Population variance (divides by n). Indices beyond the array are skipped but still counted
     * in n.
     */
    private static double Var(float[] vec, int Bstart, int Bend, double avg) {
        double Var = 0.0;
        int n = Bend - Bstart + 1;
        if (n > 0) {
            for (int i = Bstart; i <= Bend; i++)
                if (vec.length > i)
                    Var = Var + Math.pow(vec[i] - avg, 2);
            // For 1, 2, 3 with mean 2, the squared deviations sum to 2, so the variance is 2/3.
            Var = Var / n;
        }
        return Var;
    }

    /**
     * Builds the tangent at pivot and appends it to the result branch's data over the clipped
     * window, then returns the line's formula. startIndex, endIndex and pivot index the branch's
     * own data and rawData alike. The slope uses the pivot and its previous sample, or the next
     * sample when the pivot is the section start.
     */
    static String functionTangent(final MiLABXFunctionCalcAsyncTask task, MiLABXDataBranch branch, SensorData rawData, final float rawDataScale, int startIndex, int endIndex, int pivot, MiLABXDataBranch result) {
        String strFunction;
        SensorData rawDataBuffer = branch.getData();

        float m, b;

        // Slope from two adjacent samples only
        if (pivot == startIndex)
            m = (rawDataBuffer.getLineDataSet().getValues().get(startIndex + 1).getY()
                    - rawDataBuffer.getLineDataSet().getValues().get(startIndex).getY())
                    / ((rawData.getLineDataSet().getValues().get(startIndex + 1).getX()
                    - rawData.getLineDataSet().getValues().get(startIndex).getX()) * rawDataScale);
        else
            m = (rawDataBuffer.getLineDataSet().getValues().get(pivot).getY()
                    - rawDataBuffer.getLineDataSet().getValues().get(pivot - 1).getY())
                    / ((rawData.getLineDataSet().getValues().get(pivot).getX()
                    - rawData.getLineDataSet().getValues().get(pivot - 1).getX()) * rawDataScale);

        // The intercept makes the line pass through the pivot sample, with x scaled as in the
        // slope.
        b = rawDataBuffer.getLineDataSet().getValues().get(pivot).getY() - (rawData.getLineDataSet().getValues().get(pivot).getX() * m * rawDataScale);
        final int numOfPoints = endIndex - startIndex + 1;
        int start, end;
        // The half-width is numOfPoints·PART_OF_SCREEN_FOR_TANGENT/2, which with a value of 2 is
        // the full section length, so after clipping the window is the section. A window of 4
        // points or fewer is ignored.
        start = (int) Math.max(pivot - (numOfPoints * PART_OF_SCREEN_FOR_TANGENT / 2), startIndex);
        end = (int) Math.min(pivot + (numOfPoints * PART_OF_SCREEN_FOR_TANGENT / 2), endIndex);
        if (end - start > 3) {
            startIndex = start;
            endIndex = end;
        }

        // The result's start index is absolute: the branch start plus the relative index used
        // here.
        result.setStartSampleIndex(branch.getStartSampleIndex() + startIndex);
        result.setParentBranch(branch);
        for (int i = startIndex; i <= endIndex; i++) {

            result.getData().add(rawData.getLineDataSet().getValues().get(i).getX(), m * rawData.getLineDataSet().getValues().get(i).getX() * rawDataScale + b);
            result.getData().getLineDataSet().calcMinMax();
            signalProgress(task, i);
        }

        strFunction = "f(x) = " + AppUtils.roundFloat(m) + "*X + " + AppUtils.roundFloat(b);
        return strFunction;
    }

    /**
     * Computes the same line and window as functionTangent but does not refresh the result's min
     * and max after each point.
     */
    @SuppressWarnings("unused")
    public static String functionParallelLine(final MiLABXFunctionCalcAsyncTask task, MiLABXDataBranch branch, SensorData rawData, final float rawDataScale, int startIndex, int endIndex, int pivot, MiLABXDataBranch result) {
        String strFunction;
        SensorData rawDataBuffer = branch.getData();

        float m, b;
        // Slope from two adjacent samples only
        if (pivot == startIndex)
            m = (rawDataBuffer.getLineDataSet().getValues().get(startIndex + 1).getY()
                    - rawDataBuffer.getLineDataSet().getValues().get(startIndex).getY())
                    / ((rawData.getLineDataSet().getValues().get(startIndex + 1).getX()
                    - rawData.getLineDataSet().getValues().get(startIndex).getX()) * rawDataScale);
        else
            m = (rawDataBuffer.getLineDataSet().getValues().get(pivot).getY()
                    - rawDataBuffer.getLineDataSet().getValues().get(pivot - 1).getY())
                    / ((rawData.getLineDataSet().getValues().get(pivot).getX()
                    - rawData.getLineDataSet().getValues().get(pivot - 1).getX()) * rawDataScale);

        b = rawDataBuffer.getLineDataSet().getValues().get(pivot).getY() - (rawData.getLineDataSet().getValues().get(pivot).getX() * m * rawDataScale);
        final int numOfPoints = endIndex - startIndex + 1;
        int start, end;
        start = (int) Math.max(pivot - (numOfPoints * PART_OF_SCREEN_FOR_TANGENT / 2), startIndex);
        end = (int) Math.min(pivot + (numOfPoints * PART_OF_SCREEN_FOR_TANGENT / 2), endIndex);
        if (end - start > 3) {
            startIndex = start;
            endIndex = end;
        }

        result.setStartSampleIndex(branch.getStartSampleIndex() + startIndex);
        result.setParentBranch(branch);
        for (int i = startIndex; i <= endIndex; i++) {

            result.getData().add(rawData.getLineDataSet().getValues().get(i).getX(), m * rawData.getLineDataSet().getValues().get(i).getX() * rawDataScale + b);
            signalProgress(task, i);
        }

        strFunction = "f(x) = " + AppUtils.roundFloat(m) + "*X + " + AppUtils.roundFloat(b);
        return strFunction;
    }


    /**
     * Takes the section from the branch's current data, zero-pads it to a power of two, and
     * transforms it as real input. It then appends the magnitude of each bin below size/2 against
     * that bin's frequency. samplingRate enters as the time between samples, since the bin spacing
     * divides 1/samplingRate by size.
     */
    static void functionFourier(final MiLABXFunctionCalcAsyncTask task, MiLABXDataBranch rawData, final float samplingRate, final int startIndex, final int endIndex, MiLABXDataBranch result) {

        SensorData rawDataBuffer = rawData.getData();
        int i, bufferSize = endIndex - startIndex + 1;
        int size;

        if (bufferSize > 1) {
            // Rounds the length up to the next power of two, as FFT requires; the extra slots stay
            // 0. For example, 100 samples give floor(log2 99)=6, so size 128, and 64 samples give
            // floor(log2 63)=5, so size 64.
            int powerOfTwo = (int) (Math.log(bufferSize - 1) / Math.log(2));
            size = (int) Math.pow(2, powerOfTwo + 1);
        } else {
            // A single sample keeps size 1, which makes the output only the (0,0) point; two
            // samples give log2 1 = 0 and size 2.
            size = bufferSize;
        }

        float[] Re = new float[size];
        float[] Im = new float[size];
        float Freq, increaseSamples = 1;

        for (i = 0; i < bufferSize; i++) {
            Re[i] = rawDataBuffer.getLineDataSet().getValues().get(startIndex + i).getY();
        }
        FFT fft = new FFT(size);

        // Re and Im are overwritten with the spectrum. Im starts all zero, so the input is purely
        // real.
        fft.fft(Re, Im);

        // The DC bin is replaced by a fixed (0,0) point. Bins from 1 up to size/2-1 follow.
        result.getData().add(0, 0);

        // The bin spacing is 1/(samplingRate·size). With 128 bins and samplingRate 0.01, each step
        // is 1/1.28 ≈ 0.78.
        Freq = (1 / samplingRate) / size * increaseSamples;

        for (i = 1; i < size / 2; i++) {
            // The magnitudes are not divided by size, so they grow with the number of samples
            // transformed.
            result.getData().add((i) * Freq, (float) Math.sqrt((Re[i] * Re[i] + Im[i] * Im[i])));
            signalProgress(task, i);
        }
    }

    /**
     * One error-bar line: each y moved by the given percent of itself. A positive percent gives
     * the top bar and a negative one the bottom bar; for y = 10 and 5%, the bar is at 10.5.
     */
    static void functionErrorBarPercentage(final MiLABXFunctionCalcAsyncTask task, SensorData RawData, int startIndex, int endIndex, SensorData Result, float Percent) {
        int i, bufferSize = endIndex - startIndex + 1, size;
        float y;
        size = RawData.getProcessedDataSize();
        if (bufferSize > size) bufferSize = size;
        for (i = 0; i < bufferSize; i++, startIndex++) {
            y = RawData.getLineDataSet().getValues().get(startIndex).getY();
            y = y + y * Percent / 100.0f;
            Result.add(RawData.getLineDataSet().getValues().get(startIndex).getX(), y);
            Result.getLineDataSet().calcMinMax();
            signalProgress(task, i);
        }
    }

    /**
     * One error-bar line from a standard deviation series: average + direction·stdev, point by
     * point. Both series start at the section's first sample, so they are read from index 0.
     */
    static void functionErrorBarSTDEV(final MiLABXFunctionCalcAsyncTask task, SensorData Average, int startIndex, int endIndex, SensorData Result, SensorData Stdev, int direction) {
        int i, bufferSize = endIndex - startIndex + 1;
        float y;
        if (bufferSize > Average.size()) bufferSize = Average.size();
        if (bufferSize > Stdev.size()) bufferSize = Stdev.size();
        for (i = 0; i < bufferSize; i++) {
            // For an average of 10, a deviation of 2 and direction -1, the point is 8; direction
            // +1 gives 12.
            y = Average.getLineDataSet().getValues().get(i).getY() + direction * Stdev.getLineDataSet().getValues().get(i).getY();
            Result.add(Average.getLineDataSet().getValues().get(i).getX(), y);
            Result.getLineDataSet().calcMinMax();
            signalProgress(task, i);
        }
    }

    /**
     * The branch at the same position as the given branch in the folder of each selected run. A
     * run whose folder has no such branch is left out.
     */
    private static java.util.List<SensorData> getSelectedRunsData(MiLABXDataBranch branch, java.util.List<Integer> runs) {
        java.util.List<SensorData> runsData = new java.util.ArrayList<>();
        int branchIndex = -1;
        // Searches the folders in order and stops at the first one that contains the branch. If no
        // folder contains it, position 0 is used for every run.
        for (int f = 0; f < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount() && branchIndex < 0; f++)
            branchIndex = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(f).getDataBranches().indexOf(branch);
        if (branchIndex < 0)
            branchIndex = 0;
        for (int run : runs) {
            MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(run);
            MiLABXDataBranch runBranch = folder == null ? null : folder.getBranchAtIndex(branchIndex);
            if (runBranch != null && runBranch.getData() != null)
                runsData.add(runBranch.getData());
        }
        return runsData;
    }

    /**
     * Point-by-point mean of the selected runs over the section, placed at the x values of the
     * given branch. A point where no run has a sample is skipped. The second result gets the same
     * points, for the runs' tables.
     */
    static void functionAverageForSelectedRuns(final MiLABXFunctionCalcAsyncTask task, MiLABXDataBranch branch, SensorData RawData, int startIndex, int endIndex, SensorData Result, SensorData ResultForTable, java.util.List<Integer> runs) {
        java.util.List<SensorData> runsData = getSelectedRunsData(branch, runs);
        // The index bounds come from RawData, while each run contributes only where it has a
        // sample. For example, runs with y 2 and 4 at i, plus a third run too short to reach i,
        // average to 3.
        for (int i = startIndex; i <= endIndex && i < RawData.size(); i++) {
            float sum = 0;
            int count = 0;
            for (SensorData runData : runsData) {
                if (i < runData.size()) {
                    sum += runData.getLineDataSet().getValues().get(i).getY();
                    count++;
                }
            }
            if (count == 0)
                continue;
            final float x = RawData.getLineDataSet().getValues().get(i).getX();
            Result.add(x, sum / count);
            Result.getLineDataSet().calcMinMax();
            ResultForTable.add(x, sum / count);
            ResultForTable.getLineDataSet().calcMinMax();
            signalProgress(task, i - startIndex);
        }
    }

    /**
     * Point-by-point sample standard deviation (divides by n-1) of the selected runs around the
     * average already computed for them, which starts at the section's first sample. With a
     * single run the deviation is 0.
     */
    static void functionSTDEVForSelectedRuns(final MiLABXFunctionCalcAsyncTask task, MiLABXDataBranch branch, SensorData RawData, int startIndex, int endIndex, SensorData Result, SensorData Average, java.util.List<Integer> runs) {
        java.util.List<SensorData> runsData = getSelectedRunsData(branch, runs);
        // k walks the average's points from 0, while i = startIndex + k maps back to absolute
        // indices in the runs. For run values 2 and 4 around a mean of 3, the result is sqrt(2/1)
        // ≈ 1.414.
        for (int k = 0; k < Average.size() && startIndex + k <= endIndex; k++) {
            final int i = startIndex + k;
            final float avg = Average.getLineDataSet().getValues().get(k).getY();
            double sumSq = 0;
            int count = 0;
            for (SensorData runData : runsData) {
                if (i < runData.size()) {
                    sumSq += Math.pow(runData.getLineDataSet().getValues().get(i).getY() - avg, 2);
                    count++;
                }
            }
            final float stdev = count > 1 ? (float) Math.sqrt(sumSq / (count - 1)) : 0;
            Result.add(Average.getLineDataSet().getValues().get(k).getX(), stdev);
            Result.getLineDataSet().calcMinMax();
            signalProgress(task, k);
        }
    }

    /**
     * In-place radix-2 complex FFT of a fixed length n, with the twiddle tables and a Blackman
     * window table built once per instance, so one instance serves only arrays of that length.
     */
    static class FFT {

        private int n, m;
        private double[] sin;
        private double[] cos;
        private double[] window;

        FFT(int n) {
            int i;
            this.n = n;
            // m = log2 n. A non-power of two fails the check below.
            m = (int) (Math.log(n) / Math.log(2));

            // Make sure n is a power of 2
            if (n != (1 << m))
                throw new RuntimeException("FFT length must be power of 2");

            // precompute tables
            cos = new double[n / 2];
            sin = new double[n / 2];

            for (i = 0; i < n / 2; i++) {
                // Twiddle factors e^(-2πik/n) for the forward transform, for k below n/2.
                cos[i] = Math.cos(-2 * Math.PI * i / n);
                sin[i] = Math.sin(-2 * Math.PI * i / n);
            }

            makeWindow();
        }

        // Windowing routine
        private void makeWindow() {
            window = new double[n];

            for (int i = 0; i < window.length; i++)
                // Blackman window
                window[i] = 0.42 - 0.5 * Math.cos(2 * Math.PI * i / (n - 1))
                        + 0.08 * Math.cos(4 * Math.PI * i / (n - 1));
        }

        public double[] getWindow() {
            return window;
        }

        /**
         * x holds the real parts and y the imaginary parts. Both must have length n, and both are
         * overwritten with the spectrum in natural order.
         */
        void fft(float[] x, float[] y) {
            int i, j, k, n1, n2, a;
            double c, s, t1, t2;


            // Bit-reverse
            j = 0;
            // In-place bit-reversal permutation, needed before the iterative radix-2 butterflies
            // below.
            n2 = n / 2;
            // Permutes each index to its bit-reversed position, with each pair swapped once
            // because of the i < j test. For n = 8, index 1 swaps with 4 and 3 swaps with 6.
            for (i = 1; i < n - 1; i++) {
                n1 = n2;
                while (j >= n1) {
                    j = j - n1;
                    n1 = n1 / 2;
                }
                j = j + n1;

                if (i < j) {
                    t1 = x[i];
                    x[i] = x[j];
                    x[j] = (float) t1;
                    t1 = y[i];
                    y[i] = y[j];
                    y[j] = (float) t1;
                }
            }

            // FFT
            n2 = 1;

            // Runs log2 n stages. At each stage, butterflies span n1 points and groups repeat
            // every n2 = 2·n1.
            for (i = 0; i < m; i++) {
                n1 = n2;
                n2 = n2 + n2;
                a = 0;

                for (j = 0; j < n1; j++) {
                    c = cos[a];
                    s = sin[a];
                    // The twiddle index steps by n/n2 for each butterfly group at this stage.
                    a += 1 << (m - i - 1);

                    for (k = j; k < n; k = k + n2) {
                        // t1 and t2 are the lower input times the twiddle factor (c, s). The
                        // butterfly writes top + t into the upper slot and top − t into the lower
                        // slot.
                        t1 = c * x[k + n1] - s * y[k + n1];
                        t2 = s * x[k + n1] + c * y[k + n1];
                        x[k + n1] = x[k] - (float) t1;
                        y[k + n1] = y[k] - (float) t2;
                        x[k] = x[k] + (float) t1;
                        y[k] = y[k] + (float) t2;
                    }
                }
            }
        }
    }

    /**
     * Summary values for one inclusive sample range of a branch. All of them are computed once in
     * the constructor and exposed as public fields.
     */
    public static class Statistics {
        static final int NUMBER_OF_DECIMAL_DIGITS = 3;
        public float mAverage = 0, mMedian = 0;
        public double mStandardDeviation = 0;
        public float mMin = 0, mMax = 0, mSum = 0;
        public double mArea = 0;
        public int mSamples = 0;
        public EnumExperimentRate mRate;
        public Statistics(MiLABXDataBranch branch, int Bstart, int Bend, EnumExperimentRate resultRate) {
            // The branch's current data (manual or sensor samples, by the folder's sampling type)
            // is read as one y array; the range indexes refer to it.
            float[] RawY = branch.getData().selectY(0, branch.getData().size());
            // An empty series or an inverted range leaves every statistic at 0 and mRate null.
            if (RawY.length == 0 || Bstart > Bend)
                return;
            mSamples = Bend - Bstart + 1;
            // The rate is kept for the area step below and for readers of the result.
            mRate = resultRate;
            double areaWithoutEdges = 0;
            mSum = 0;
            // Min and max start from the first sample of the range rather than 0, so all-negative
            // or all-positive data still report their true extremes.
            mMin = RawY[Bstart];
            mMax = RawY[Bstart];
            for (int i = Bstart; i <= Bend; i++) {
                if (RawY[i] < mMin)
                    mMin = RawY[i];
                if (RawY[i] > mMax)
                    mMax = RawY[i];

                mSum += RawY[i];
                areaWithoutEdges += Math.abs(RawY[i]);

            }
            mAverage = mSum / mSamples;
            float [] samplesArray = Arrays.copyOfRange(RawY,Bstart,Bend+1);
            Arrays.sort(samplesArray);
            // For an even count this takes the lower of the two middle values. With 4 samples,
            // that is sorted index 1.
            mMedian = samplesArray[(mSamples - 1)/2];
            // Population standard deviation, because Var divides by the sample count. For 1, 2, 3
            // it is sqrt(2/3) ≈ 0.816.
            mStandardDeviation = Var(RawY, Bstart, Bend, mAverage);
            mStandardDeviation = Math.sqrt(mStandardDeviation);
            // The sample spacing comes from the rate, so area assumes uniform sampling.
            double timeBetweenSamples = 1.0f / ExperimentSharedPreferences.rateInSamplesPerSecond(mRate);
            // Subtracting half of each end sample turns the rectangle sum of |y| into a trapezoid
            // sum. For |y| = 1, 2, 3 at 1 sample/s, the area is 6 - 2 = 4.
            double p = (Math.abs(RawY[Bstart])+Math.abs(RawY[Bend]))/2;
            mArea = (areaWithoutEdges-p)*timeBetweenSamples;

        }
    }
}
