/*
 * Computes one analysis function for one folder of the active experiment on an AsyncTask, then
 * hands the resulting branches back to the folder on the UI thread. onPreExecute reads the
 * folder's default function props, orders the start and end indexes, resolves the source branches
 * and notifies listeners. doInBackground checks that state, creates output branches through the
 * active experiment, and dispatches on the function code to a MiLABXMathFunctions routine or to
 * the local equivalence-point and tangent helpers. onPostExecute stamps the computed range on the
 * output branches, attaches them according to the function kind, and informs listeners and the
 * optional callback. The phases share their fields, so they depend on AsyncTask's call order, and
 * the task passes itself into each math routine.
 */
package fourier.milab.ui.common.data.functions;

import android.graphics.Color;
import android.os.AsyncTask;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;

import fourier.chart.data.LineDataSet;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.SensorData;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Runs one function calculation for a single folder off the UI thread. The Integer result is 0 on
 * success, or one of the ADD_FUNCTION_* codes.
 */
public class MiLABXFunctionCalcAsyncTask extends AsyncTask<Void, Integer, Integer> {
    /**
     * Position of the primary source branch in the folder's branch list, copied from the props in
     * onPreExecute; an index past the end leaves mCurrentBranch1 null.
     */
    private int mBranch1Index;
    /**
     * Position of the second operand branch; a negative value means there is none, and
     * mCurrentBranch2 then stays null.
     */
    private int mBranch2Index;
    /**
     * -1 selects the source branch itself as the x data for the derivative and tangent paths; any
     * other value picks a branch of the folder by position.
     */
    private int mBranchXAxisPlotIndex = -1;
    MiLABXDataBranch mCurrentBranch1;
    MiLABXDataBranch mCurrentBranch2;
    /**
     * Position of the folder in the active experiment; the props are looked up again through it at
     * each use instead of being cached, so every read sees the current props object of that
     * folder.
     */
    int folderIndex;
    /**
     * The folder's listener list, taken once at construction; onPreExecute and doInBackground
     * iterate it directly, onPostExecute iterates a copy.
     */
    ArrayList<FunctionCalcAsyncTaskListener> mListeners;
    MiLABXDataFolder mDataFolder;
    /**
     * Inclusive end of the range; after onPreExecute it is never below mStartIndex, though the
     * tangent and standard-deviation paths overwrite it later.
     */
    private int mEndIndex;
    /**
     * Main output branch. Which output fields end up non-null depends on the code: percentage
     * error bars fill this and mFunctionBranch2, standard-deviation error bars fill all five, the
     * equivalence point leaves here the last of its three fits, and other functions fill only this
     * one.
     */
    MiLABXDataBranch mFunctionBranch;
    MiLABXDataBranch mFunctionBranch2;
    private int mFunctionCode;
    MiLABXDataBranch mFunctionRunSTDEV;
    MiLABXDataBranch mFunctionRunsAverage;
    MiLABXDataBranch mFunctionRunsAverageForTable;
    private int mStartIndex;
    /**
     * Plain flag set through cancelBackgroundProcess and read through isCanceled; it is separate
     * from AsyncTask's own cancel state.
     */
    private boolean mbCanceled = false;
    /**
     * Number of consecutive steps that fail the threshold test before
     * getSectionsIndexesForLinearFit closes an open section.
     */
    private final int LIMIT_CROSSED_IN_ROW = 4;
    /**
     * Result codes returned by doInBackground; onPostExecute treats any value other than 0 as an
     * error and hands it to each listener's onErrorExecute.
     */
    public static final int ADD_FUNCTION_SUCCESSFUL = 0;
    public static final int ADD_FUNCTION_ERROR_NO_DATA_FOLDER = 1;
    public static final int ADD_FUNCTION_ERROR_EMPTY_DATA_FOLDER = 2;
    public static final int ADD_FUNCTION_ERROR_NO_CURSOR = 3;
    public static final int ADD_FUNCTION_ERROR_NOT_ENOUGH_INDEXES_ON_BRANCH = 4;
    public static final int ADD_FUNCTION_ERROR_UNKNOWN_FUNCTION = 5;
    /**
     * Set only by the two-argument constructor; it is called only after a successful run whose
     * code is not statistics.
     */
    Callback callback;

    public interface Callback {
        void onComplete(Integer num);
    }

    public int getFunctionCode() {
        return this.mFunctionCode;
    }

    /**
     * Resolves the folder straight away to capture its listener list, so folderId must already be
     * a valid folder position in the active experiment when the task is built.
     */
    public MiLABXFunctionCalcAsyncTask(int folderId) {
        this.folderIndex = folderId;
        this.mListeners = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getFunctionCalcListeners();
    }

    /**
     * Same as the one-argument form, plus a callback invoked at the end of a successful
     * onPostExecute.
     */
    public MiLABXFunctionCalcAsyncTask(int folderId, Callback callback) {
        this(folderId);
        this.callback = callback;
    }

    /**
     * Package-private so the math routines, which receive this task, can poll for cancellation.
     */
    boolean isCanceled() {
        return this.mbCanceled;
    }

    public void cancelBackgroundProcess() {
        this.mbCanceled = true;
    }

    /**
     * Lets code on the worker thread report progress through publishProgress; onProgressUpdate
     * here only calls super, so nothing in this class forwards it to the listeners' onProgress.
     */
    void doProgress(int progress) {
        publishProgress(Integer.valueOf(progress));
    }

    /**
     * Runs on the UI thread before the worker starts. It copies the props into fields, orders the
     * range, picks the source branches and tells listeners a calculation is starting.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        MiLABXFunctionSettingsTemplate.DefaultFunctionProps defaultFuncProps = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps();
        this.mFunctionCode = defaultFuncProps.functionId;
        this.mBranch1Index = defaultFuncProps.branch1Index;
        this.mBranch2Index = defaultFuncProps.branch2Index;
        // Orders the pair whatever way the cursors were placed: startIndex 40 and endIndex 10
        // become mStartIndex 10 and mEndIndex 40.
        this.mStartIndex = Math.min(defaultFuncProps.startIndex, defaultFuncProps.endIndex);
        this.mEndIndex = Math.max(defaultFuncProps.startIndex, defaultFuncProps.endIndex);
        // The ordered values are written back into the shared props object, so every later read of
        // the props, including the Fourier path in doInBackground, sees start no greater than end.
        defaultFuncProps.startIndex = this.mStartIndex;
        defaultFuncProps.endIndex = this.mEndIndex;
        // The folder is stored for doInBackground and onPostExecute; the branch list is read from
        // it before the null check that follows.
        this.mDataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex);
        ArrayList<MiLABXDataBranch> dataBranches = this.mDataFolder.getDataBranches();
        if (this.mDataFolder != null) {
            // An out-of-range first branch index returns early with mCurrentBranch1 null, no
            // listener notified, and doInBackground then reports ADD_FUNCTION_ERROR_NO_CURSOR.
            if (this.mBranch1Index > dataBranches.size() - 1) {
                return;
            }
            this.mCurrentBranch1 = dataBranches.get(this.mBranch1Index);
            // Equal start and end, such as both -1, is treated as the whole branch: a 500-point
            // branch becomes the range 0 to 499.
            if (this.mCurrentBranch1 != null && this.mStartIndex == this.mEndIndex) {
                this.mStartIndex = 0;
                this.mEndIndex = this.mCurrentBranch1.getData().size() - 1;
            }
            // Listeners hear onPreExecute only when the range spans at least two points; a
            // single-point range makes doInBackground fail with
            // ADD_FUNCTION_ERROR_NOT_ENOUGH_INDEXES_ON_BRANCH.
            if (this.mEndIndex - this.mStartIndex > 0) {
                for (FunctionCalcAsyncTaskListener listener : this.mListeners) {
                    listener.onPreExecute();
                }
            }
            // The second branch is resolved only for a non-negative index; an index past the end
            // returns early and leaves mCurrentBranch2 null, which the add, divide, multiply and
            // subtract cases report as ADD_FUNCTION_ERROR_NO_CURSOR.
            if (this.mBranch2Index >= 0) {
                if (this.mBranch2Index > dataBranches.size() - 1) {
                    return;
                }
                this.mCurrentBranch2 = dataBranches.get(this.mBranch2Index);
            }
        }
    }

    /**
     * Runs on the worker thread. The checks run from broadest to narrowest, so the first failing
     * condition decides the error code; then output branches are created and flagged, and the
     * function code selects the calculation. Every successful case reaches the listeners'
     * doInBackground call except curve-fit removal and statistics, which return early.
     */
    @Override
    protected Integer doInBackground(Void... arg0) {
        // Removing the curve fit has no calculation. onPostExecute removes the curve-fit branches.
        if (this.mFunctionCode == MiLABXFunctionSettingsTemplate.CURVE_FIT_REMOVE_INDEX) {
            return ADD_FUNCTION_SUCCESSFUL;
        }
        // A null folder is reported before any branch lookup, because every later step reads the
        // folder.
        MiLABXDataFolder mMiLABXDataFolder = this.mDataFolder;
        if (mMiLABXDataFolder == null) {
            return ADD_FUNCTION_ERROR_NO_DATA_FOLDER;
        }
        // A folder with no branches gives its own code, checked before the missing source branch.
        if (mMiLABXDataFolder.getDataBranches().size() < 1) {
            return ADD_FUNCTION_ERROR_EMPTY_DATA_FOLDER;
        }
        if (this.mCurrentBranch1 == null) {
            return ADD_FUNCTION_ERROR_NO_CURSOR;
        }
        // A range with fewer than two points cannot be computed; after onPreExecute's ordering the
        // difference is never negative.
        if (this.mEndIndex - this.mStartIndex < 1) {
            return ADD_FUNCTION_ERROR_NOT_ENOUGH_INDEXES_ON_BRANCH;
        }
        // the equivalence point function creates its own branches
        if (this.mFunctionCode != MiLABXFunctionSettingsTemplate.PH_EQUIVALENCE_POINT_INDEX) {
            if (this.mFunctionCode == MiLABXFunctionSettingsTemplate.FOURIER_TRANSFORM_INDEX) {
                // The start index is reread from the props, which onPreExecute normalised. This
                // keeps the start chosen by the user (one cursor) even when the empty-selection rule
                // reset mStartIndex to 0; with no cursor the props hold -1 and the whole branch stays.
                this.mStartIndex = Math.max(this.mStartIndex, MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().startIndex);
                // The folder is looked up again from the experiment before the Fourier branch is
                // created, and that lookup replaces the field.
                this.mDataFolder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex);
                // Unlike the other output branches, this one is created with the Fourier data
                // origin; onPostExecute adds it with addNewFftBranchToFolder.
                this.mFunctionBranch = MiLABXDataHandler.AppData.getActiveExperiment().createFunctionBranch(this.mCurrentBranch1, this.mDataFolder, this.mStartIndex, MiLABXDataBranch.EnumDataOrigen.FUNCTION_FOURIER_TRANSFORM);
            } else {
                this.mFunctionBranch = MiLABXDataHandler.AppData.getActiveExperiment().createFunctionBranch(this.mCurrentBranch1, this.mDataFolder, this.mStartIndex);
                // Percentage error bars need a top and a bottom branch, filled later by the switch
                // with positive and negative offsets.
                if (this.mFunctionCode == MiLABXFunctionSettingsTemplate.ERROR_BAR_PERCENTAGE_INDEX) {
                    this.mFunctionBranch = MiLABXDataHandler.AppData.getActiveExperiment().createFunctionBranch(this.mCurrentBranch1, this.mDataFolder, this.mStartIndex);
                    this.mFunctionBranch2 = MiLABXDataHandler.AppData.getActiveExperiment().createFunctionBranch(this.mCurrentBranch1, this.mDataFolder, this.mStartIndex);
                } else if (this.mFunctionCode == MiLABXFunctionSettingsTemplate.ERROR_BAR_STANDARD_DEVIATION_INDEX) {
                    this.mFunctionRunsAverage = MiLABXDataHandler.AppData.getActiveExperiment().createFunctionBranch(this.mCurrentBranch1, this.mDataFolder, this.mStartIndex);
                    this.mFunctionRunsAverageForTable = MiLABXDataHandler.AppData.getActiveExperiment().createFunctionBranch(this.mCurrentBranch1, this.mDataFolder, this.mStartIndex);
                    this.mFunctionRunSTDEV = MiLABXDataHandler.AppData.getActiveExperiment().createFunctionBranch(this.mCurrentBranch1, this.mDataFolder, this.mStartIndex);
                    this.mFunctionBranch = MiLABXDataHandler.AppData.getActiveExperiment().createFunctionBranch(this.mCurrentBranch1, this.mDataFolder, this.mStartIndex);
                    this.mFunctionBranch2 = MiLABXDataHandler.AppData.getActiveExperiment().createFunctionBranch(this.mCurrentBranch1, this.mDataFolder, this.mStartIndex);
                } else {
                    this.mFunctionBranch = MiLABXDataHandler.AppData.getActiveExperiment().createFunctionBranch(this.mCurrentBranch1, this.mDataFolder, this.mStartIndex);
                }
            }
        }
        // Codes 1 to 4 are the curve fits, and their output branch is marked as such before the
        // calculation runs.
        if (isCurveFitFunction()) {
            this.mFunctionBranch.setCurveFitFunction(true);
        }
        // Must run after branch creation above, since handleSetErrorBarBranch dereferences every
        // error-bar output field.
        if (isErrorBarFunction()) {
            handleSetErrorBarBranch();
        }
        // Rates are refreshed for all branches before the source branch's rate is read, so the
        // time scale below matches the stored data.
        MiLABXDataHandler.Database.updateAllBranchesRate(MiLABXDataHandler.AppData.getActiveExperiment());
        EnumExperimentRate rate = this.mCurrentBranch1.getRate();
        // The branches' x values are already in the rate's time unit (seconds, minutes or hours), so the
        // functions scale them by the seconds per that unit, not by the seconds per sample; the Fourier
        // transform, which reads no x, takes the seconds per sample.
        float timeUnitsInternal = (float) (AppUtils.getExperimentInterval(rate).TimeInterval / AppUtils.getExperimentInterval(rate).TimeMultiplier);
        // Localised square glyph, passed into the curve-fit routines that return a branch name.
        String fontTypeSquare = MiLABXApplication.sharedInstance().getResources().getString(R.string.square);
        // Codes 1 to 4 are the curve fits checked by isCurveFitFunction; the named constants cover
        // the rest. Each routine writes into the output branch's data over the inclusive range
        // mStartIndex to mEndIndex.
        switch (this.mFunctionCode) {
            // Linear fit over the range, wrapped in a MiLABXSectionIndexes; false leaves the
            // section's end index as given.
            case 1: {
                String newBranchName = MiLABXMathFunctions.curveFitLinearRegression(this, this.mCurrentBranch1.getData(), timeUnitsInternal, new MiLABXSectionIndexes(this.mStartIndex, this.mEndIndex), this.mFunctionBranch.getData(), fontTypeSquare, false);
                // An empty returned name falls back to the name in the props; both branches of
                // this test set the global id to -1.
                if (newBranchName.equalsIgnoreCase("")) {
                    this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                    this.mFunctionBranch.setGlobalId(-1);
                } else {
                    this.mFunctionBranch.setBranchName(newBranchName);
                    this.mFunctionBranch.setGlobalId(-1);
                }
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            }
            case 2: {
                // Polynomial fit, with props orderA as the polynomial order.
                String newBranchName = MiLABXMathFunctions.CurveFitPolynomialRegression(this, this.mCurrentBranch1.getData(), timeUnitsInternal, this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().orderA, fontTypeSquare);
                if (newBranchName.equalsIgnoreCase("")) {
                    this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                    this.mFunctionBranch.setGlobalId(-1);
                } else {
                    this.mFunctionBranch.setBranchName(newBranchName);
                    this.mFunctionBranch.setGlobalId(-1);
                }
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            }
            case 3: {
                // The power fit receives the whole output branch rather than its data, and it is
                // the only curve fit whose null name is turned into
                // ADD_FUNCTION_ERROR_UNKNOWN_FUNCTION.
                String newBranchName = MiLABXMathFunctions.CurveFitPowerRegression(this, this.mCurrentBranch1.getData(), timeUnitsInternal, this.mStartIndex, this.mEndIndex, this.mFunctionBranch, fontTypeSquare);
                if (newBranchName == null) {
                    return ADD_FUNCTION_ERROR_UNKNOWN_FUNCTION;
                }
                if (newBranchName.equalsIgnoreCase("")) {
                    this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                    this.mFunctionBranch.setGlobalId(-1);
                } else {
                    this.mFunctionBranch.setBranchName(newBranchName);
                    this.mFunctionBranch.setGlobalId(-1);
                }
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            }
            case 4: {
                // Exponential fit over the range, named the same way as the other fits.
                String newBranchName = MiLABXMathFunctions.CurveFitExponentRegression(this, this.mCurrentBranch1.getData(), timeUnitsInternal, this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), fontTypeSquare);
                if (newBranchName.equalsIgnoreCase("")) {
                    this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                    this.mFunctionBranch.setGlobalId(-1);
                } else {
                    this.mFunctionBranch.setBranchName(newBranchName);
                    this.mFunctionBranch.setGlobalId(-1);
                }
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            }
            // doInBackground already returned success for this code at its top, so this case never
            // runs.
            case MiLABXFunctionSettingsTemplate.CURVE_FIT_REMOVE_INDEX:
                break;
            case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_ABSOLUTE_INDEX:
                // Single-branch transforms take props A and B as coefficients; the exponent and
                // square-root cases also take C.
                MiLABXMathFunctions.functionAbsolute(this, this.mCurrentBranch1.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().A, MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().B);
                this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_ADD_INDEX:
                // The two-branch operations need mCurrentBranch2; without it they return the
                // missing-cursor code before any data is written.
                if (this.mCurrentBranch2 == null) {
                    return ADD_FUNCTION_ERROR_NO_CURSOR;
                }
                MiLABXMathFunctions.functionAdd(this, this.mCurrentBranch1.getData(), this.mCurrentBranch2.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().A, MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().B);
                this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_DERIVATIVE_INDEX: {
                SensorData dataX;
                // mBranchXAxisPlotIndex is never assigned in this class, so it stays -1 and this
                // path always uses the selected branch as the x data.
                if (this.mBranchXAxisPlotIndex != -1) {
                    dataX = this.mDataFolder.getDataBranches().get(this.mBranchXAxisPlotIndex).getData();
                } else {
                    dataX = this.mCurrentBranch1.getData();
                }
                // The derivative gets the source branch object, the chosen x data and the time
                // scale, and fills the output branch directly.
                MiLABXMathFunctions.functionDerivative(this, this.mCurrentBranch1, dataX, timeUnitsInternal, this.mStartIndex, this.mEndIndex, this.mFunctionBranch);
                // The output records the source branch as its midpoint branch, then takes the
                // name, global id -1 and unit like the curve fits.
                this.mFunctionBranch.setMidpointBranch(this.mCurrentBranch1);
                this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setGlobalId(-1);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            }
            case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_DIVIDE_INDEX:
                if (this.mCurrentBranch2 == null) {
                    return ADD_FUNCTION_ERROR_NO_CURSOR;
                }
                MiLABXMathFunctions.functionDivide(this, this.mCurrentBranch1.getData(), this.mCurrentBranch2.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().A, MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().B);
                this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_EXP_INDEX:
                MiLABXMathFunctions.functionExponent(this, this.mCurrentBranch1.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().A, MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().B, MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().C);
                this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_INTEGRAL_INDEX:
                // The integral is the only single-branch transform here that also takes the time
                // scale.
                MiLABXMathFunctions.functionIntegral(this, this.mCurrentBranch1.getData(), timeUnitsInternal, this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().A, MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().B);
                this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setGlobalId(-1);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_LN_INDEX:
                MiLABXMathFunctions.functionLn(this, this.mCurrentBranch1.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().A, MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().B);
                this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_LOG10_INDEX:
                MiLABXMathFunctions.functionLog10(this, this.mCurrentBranch1.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().A, MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().B);
                this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_MULTIPLY_INDEX:
                if (this.mCurrentBranch2 == null) {
                    return ADD_FUNCTION_ERROR_NO_CURSOR;
                }
                MiLABXMathFunctions.functionMultiply(this, this.mCurrentBranch1.getData(), this.mCurrentBranch2.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().A, MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().B);
                this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_SUBTRACT_INDEX:
                if (this.mCurrentBranch2 == null) {
                    return ADD_FUNCTION_ERROR_NO_CURSOR;
                }
                MiLABXMathFunctions.functionSubtract(this, this.mCurrentBranch1.getData(), this.mCurrentBranch2.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().A, MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().B);
                this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_SQUARE_INDEX:
                MiLABXMathFunctions.functionSquare(this, this.mCurrentBranch1.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().A, MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().B);
                this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_SQAURE_ROOT_INDEX:
                MiLABXMathFunctions.functionSquareRoot(this, this.mCurrentBranch1.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().A, MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().B, MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().C);
                this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_RECIPROCAL_INDEX:
                MiLABXMathFunctions.functionInverse(this, this.mCurrentBranch1.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().A, MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().B);
                this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_LINEAR_INDEX:
                MiLABXMathFunctions.functionLinear(this, this.mCurrentBranch1.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().A, MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().B);
                this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            case MiLABXFunctionSettingsTemplate.FOURIER_TRANSFORM_INDEX:
                // The Fourier routine gets the raw TimeInterval of the rate rather than
                // timeUnitsInternal, and the start index already adjusted above.
                MiLABXMathFunctions.functionFourier(this, this.mCurrentBranch1, AppUtils.getExperimentInterval(rate).TimeInterval, this.mStartIndex, this.mEndIndex, this.mFunctionBranch);
                this.mFunctionBranch.setBranchName(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                break;
            case MiLABXFunctionSettingsTemplate.STATISTICS_INDEX:
                // mCurrentBranch1 was checked non-null at the top, so this returns success.
                // Returning here skips the listeners' doInBackground call; onPostExecute sends
                // onStatistics instead.
                if (this.mCurrentBranch1 == null) {
                    return ADD_FUNCTION_ERROR_UNKNOWN_FUNCTION;
                }
                return ADD_FUNCTION_SUCCESSFUL;
            case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_TANGENT_INDEX:
                // The start index is passed by value before createTangentBranch resets the range
                // to the whole branch, so the tangent point is still the one the user chose.
                createTangentBranch(this.mCurrentBranch1, this.mDataFolder, timeUnitsInternal, this.mStartIndex, this.mFunctionBranch);
                break;
            case MiLABXFunctionSettingsTemplate.PH_EQUIVALENCE_POINT_INDEX:
                // Only the three listed pH sensor ids qualify; any other sensor returns
                // ADD_FUNCTION_ERROR_UNKNOWN_FUNCTION without creating branches.
                if (this.mCurrentBranch1.getConnectedSensorParameters().getUserSensorId() != EnumSensors.DT_PH_14_PH
                        && this.mCurrentBranch1.getConnectedSensorParameters().getUserSensorId() != EnumSensors.EN_PH_14_PH
                        && this.mCurrentBranch1.getConnectedSensorParameters().getUserSensorId() != EnumSensors.EN_DT_PH_14_PH) {
                    return ADD_FUNCTION_ERROR_UNKNOWN_FUNCTION;
                }
                // No output branch was created above for this code; createEquivalencePoint creates
                // its own, and a curve without the plateau, steep part, plateau shape fails with
                // the unknown-function code.
                if (!createEquivalencePoint(this.mCurrentBranch1, this.mDataFolder, timeUnitsInternal)) {
                    return ADD_FUNCTION_ERROR_UNKNOWN_FUNCTION;
                }
                break;
            case MiLABXFunctionSettingsTemplate.ERROR_BAR_PERCENTAGE_INDEX:
                // Top bar uses props A and the bottom bar uses props B negated, so A 5 and B 5
                // pass 5 and -5 to the same routine.
                MiLABXMathFunctions.functionErrorBarPercentage(this, this.mCurrentBranch1.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().A);
                this.mFunctionBranch.setBranchName("Top " + MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                this.mFunctionBranch.getData().getLineDataSet().setMode(LineDataSet.Mode.ERROR_BAR);
                this.mFunctionBranch.setPlotColor(Color.BLUE);
                MiLABXMathFunctions.functionErrorBarPercentage(this, this.mCurrentBranch1.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionBranch2.getData(), -1.0f * MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().B);
                this.mFunctionBranch2.setBranchName("Bottom " + MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch2.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                this.mFunctionBranch2.getData().getLineDataSet().setMode(LineDataSet.Mode.ERROR_BAR);
                this.mFunctionBranch2.setPlotColor(Color.BLUE);
                // The source branch switches to scatter mode while both bars are drawn in
                // error-bar mode and blue.
                this.mCurrentBranch1.getData().getLineDataSet().setMode(LineDataSet.Mode.SCATTER);
                break;
            case MiLABXFunctionSettingsTemplate.ERROR_BAR_STANDARD_DEVIATION_INDEX: {
                MiLABXFunctionSettingsTemplate.DefaultFunctionProps defaultFunctionProps = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps();
                // The end index becomes the smallest getMaxXIndex over the selected runs, so the
                // range never goes past the shortest run's last index.
                this.mEndIndex = getMinFoldersIndex(defaultFunctionProps.errorBarRuns);
                MiLABXDataBranch branch = this.mCurrentBranch1;
                // The average must be computed first: the standard deviation and both bars below
                // read mFunctionRunsAverage's data.
                MiLABXMathFunctions.functionAverageForSelectedRuns(this, branch, branch.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionRunsAverage.getData(), this.mFunctionRunsAverageForTable.getData(), defaultFunctionProps.errorBarRuns);
                this.mFunctionRunsAverage.setBranchName("Average " + MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name + " Runs " + defaultFunctionProps.errorBarRuns);
                this.mFunctionRunsAverage.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                this.mFunctionRunsAverage.getData().getLineDataSet().setMode(LineDataSet.Mode.SCATTER);
                this.mFunctionRunsAverageForTable.setBranchName("Average " + MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name + " Runs " + defaultFunctionProps.errorBarRuns);
                this.mFunctionRunsAverageForTable.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                // The table copy of the average is hidden; onPostExecute attaches it to each
                // selected run instead of plotting it.
                this.mFunctionRunsAverageForTable.setVisibility(false);
                MiLABXDataBranch branch2 = this.mCurrentBranch1;
                // Standard deviation across the selected runs, computed around the average just
                // filled.
                MiLABXMathFunctions.functionSTDEVForSelectedRuns(this, branch2, branch2.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionRunSTDEV.getData(), this.mFunctionRunsAverage.getData(), defaultFunctionProps.errorBarRuns);
                this.mFunctionRunSTDEV.setBranchName("STDEV " + MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name + " Runs " + defaultFunctionProps.errorBarRuns);
                this.mFunctionRunSTDEV.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                // Top and bottom bars come from the average and the standard deviation with signs
                // 1 and -1.
                MiLABXMathFunctions.functionErrorBarSTDEV(this, this.mFunctionRunsAverage.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionBranch.getData(), this.mFunctionRunSTDEV.getData(), 1);
                this.mFunctionBranch.setBranchName("Top " + MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                this.mFunctionBranch.getData().getLineDataSet().setMode(LineDataSet.Mode.ERROR_BAR);
                this.mFunctionBranch.setPlotColor(Color.BLUE);
                MiLABXMathFunctions.functionErrorBarSTDEV(this, this.mFunctionRunsAverage.getData(), this.mStartIndex, this.mEndIndex, this.mFunctionBranch2.getData(), this.mFunctionRunSTDEV.getData(), -1);
                this.mFunctionBranch2.setBranchName("Bottom " + MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().name);
                this.mFunctionBranch2.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
                this.mFunctionBranch2.getData().getLineDataSet().setMode(LineDataSet.Mode.ERROR_BAR);
                this.mFunctionBranch2.setPlotColor(Color.BLUE);
                // The standard-deviation branch is hidden like the table average; only the average
                // and the two bars stay visible.
                this.mFunctionRunSTDEV.setVisibility(false);
                break;
            }
            default:
                return ADD_FUNCTION_ERROR_UNKNOWN_FUNCTION;
        }
        // Listeners are told from the worker thread, with a fixed 0, that the calculation
        // finished.
        for (FunctionCalcAsyncTaskListener listener : this.mListeners) {
            listener.doInBackground(0.0f);
        }
        return ADD_FUNCTION_SUCCESSFUL;
    }

    private boolean isCurveFitFunction() {
        // Codes 1 through 4 inclusive, matching the four curve-fit cases of the switch.
        return this.mFunctionCode >= 1 && this.mFunctionCode < 5;
    }

    private boolean isErrorBarFunction() {
        // Depends on the percentage constant being no greater than the standard-deviation
        // constant; any code between them also counts.
        return this.mFunctionCode >= MiLABXFunctionSettingsTemplate.ERROR_BAR_PERCENTAGE_INDEX && this.mFunctionCode <= MiLABXFunctionSettingsTemplate.ERROR_BAR_STANDARD_DEVIATION_INDEX;
    }

    /**
     * Reads the first branch of each selected run's folder and returns the smallest getMaxXIndex;
     * for values 120, 98 and 150 it returns 98. Collections.min throws NoSuchElementException when
     * the run list is empty.
     */
    private int getMinFoldersIndex(List<Integer> errorBarRuns) {
        List<Integer> datapointCount = new ArrayList<>();
        for (int folderIndex : errorBarRuns) {
            MiLABXDataBranch dataBranch = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex).getBranchAtIndex(0);
            SensorData sensorData = dataBranch.getData();
            datapointCount.add(Integer.valueOf(sensorData.getMaxXIndex()));
        }
        return Collections.min(datapointCount).intValue();
    }

    /**
     * Marks every output branch that the chosen error-bar kind created in doInBackground; the
     * other output fields are not touched.
     */
    private void handleSetErrorBarBranch() {
        switch (this.mFunctionCode) {
            case MiLABXFunctionSettingsTemplate.ERROR_BAR_PERCENTAGE_INDEX:
                this.mFunctionBranch.setErrorBarFunction(true);
                this.mFunctionBranch2.setErrorBarFunction(true);
                break;
            case MiLABXFunctionSettingsTemplate.ERROR_BAR_STANDARD_DEVIATION_INDEX:
                this.mFunctionRunsAverage.setErrorBarFunction(true);
                this.mFunctionRunsAverageForTable.setErrorBarFunction(true);
                this.mFunctionRunSTDEV.setErrorBarFunction(true);
                this.mFunctionBranch.setErrorBarFunction(true);
                this.mFunctionBranch2.setErrorBarFunction(true);
                break;
        }
    }

    /**
     * Clears error-bar branches from every folder in the experiment, not only this one, before
     * onPostExecute adds the new percentage bars.
     */
    private void removeErrorBarsFromAllBranches() {
        for (int folderIndex = 0; folderIndex < MiLABXDataHandler.AppData.getActiveExperiment().getFoldersCount(); folderIndex++) {
            MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderIndex);
            folder.removeErrorBarBranches();
        }
    }

    /**
     * Finds flat sections, where steps are smaller than 20% of the largest step, and steep
     * sections, where steps are larger than 30%, so a largest step of 2.0 gives 0.4 and 0.6. It
     * takes the longest steep section and the longest flat one before and after it, fits a line to
     * each, and averages where the two flat lines cross the steep one. Any missing section or
     * parallel lines returns false.
     */
    private boolean createEquivalencePoint(MiLABXDataBranch branch, MiLABXDataFolder folder, float timeUnitsInternal) {
        float maxDeltaYStep = getMaxDeltaYStep(branch.getSensorData());
        float plateauRate = 0.2f * maxDeltaYStep;
        float steepRate = 0.3f * maxDeltaYStep;
        ArrayList<MiLABXSectionIndexes> plateauSectionsIndexes = new ArrayList<>();
        ArrayList<MiLABXSectionIndexes> steepSectionsIndexes = new ArrayList<>();
        getSectionsIndexesForLinearFit(branch, plateauRate, true, plateauSectionsIndexes);
        // Fewer than two flat sections cannot supply one on each side of the steep part; the side
        // checks follow below.
        if (plateauSectionsIndexes.size() < 2) {
            return false;
        }
        getSectionsIndexesForLinearFit(branch, steepRate, false, steepSectionsIndexes);
        if (steepSectionsIndexes.isEmpty()) {
            return false;
        }
        // With both bounds -1 every steep section qualifies, and ties keep the earliest one.
        int longestSteepIndex = getLongestSection(steepSectionsIndexes, -1, -1);
        if (longestSteepIndex == -1) {
            return false;
        }
        // The longest flat part from index 0 up to the steep section's start, measured only over
        // the part inside those bounds.
        int firstLongestSection = getLongestSection(plateauSectionsIndexes, 0, steepSectionsIndexes.get(longestSteepIndex).getStartIndex());
        if (firstLongestSection == -1) {
            return false;
        }
        // The longest flat part after the steep section ends, with no upper bound.
        int lastLongestSection = getLongestSection(plateauSectionsIndexes, steepSectionsIndexes.get(longestSteepIndex).getEndIndex() + 1, -1);
        if (lastLongestSection == -1) {
            return false;
        }
        // Each fit creates a new output branch and replaces mFunctionBranch, so after these three
        // the field holds the fit of the later plateau. The intersections below read slope and
        // intercept from these same section objects, so the fits come first.
        createLinearFitForSection(folder, branch, timeUnitsInternal, steepSectionsIndexes.get(longestSteepIndex), true);
        createLinearFitForSection(folder, branch, timeUnitsInternal, plateauSectionsIndexes.get(firstLongestSection), true);
        createLinearFitForSection(folder, branch, timeUnitsInternal, plateauSectionsIndexes.get(lastLongestSection), true);
        int equivalencePointIndex1 = getSectionIndexIntersection(plateauSectionsIndexes.get(firstLongestSection), steepSectionsIndexes.get(longestSteepIndex));
        int equivalencePointIndex2 = getSectionIndexIntersection(plateauSectionsIndexes.get(lastLongestSection), steepSectionsIndexes.get(longestSteepIndex));
        if (equivalencePointIndex1 == -1 || equivalencePointIndex2 == -1) {
            return false;
        }
        // The two crossings are summed as integers and divided by twice the time scale; crossings
        // 100 and 110 with scale 0.5 give floor(210 / 1.0) = 210.
        branch.setEquivalentPointIndex((int) Math.floor((equivalencePointIndex1 + equivalencePointIndex2) / (2.0f * timeUnitsInternal)));
        return true;
    }

    /**
     * Largest absolute change between neighbouring y values; with fewer than two points it is 0,
     * both thresholds become 0, no flat section can form and the equivalence point fails.
     */
    private float getMaxDeltaYStep(SensorData sensorData) {
        float maxDeltaYStep = 0.0f;
        for (int index = 1; index < sensorData.size(); index++) {
            maxDeltaYStep = Math.max(maxDeltaYStep, Math.abs(sensorData.getLineDataSet().getValues().get(index).getY() - sensorData.getLineDataSet().getValues().get(index - 1).getY()));
        }
        return maxDeltaYStep;
    }

    /**
     * Returns the list position of the section with the most points after clipping it to the
     * bounds, where an upper bound of -1 means none. A section must end after lowerBound and, when
     * bounded, start before upperBound: section 5 to 20 with bounds 0 and 12 counts 5 to 12, which
     * is 8 points. Ties keep the earlier section, and no overlap returns -1.
     */
    private int getLongestSection(ArrayList<MiLABXSectionIndexes> sectionsIndexesList, int lowerBound, int upperBound) {
        int index = -1;
        boolean hasUpperBound = upperBound != -1;
        int maxSectionSize = -1;
        for (int sectionIndex = 0; sectionIndex < sectionsIndexesList.size(); sectionIndex++) {
            MiLABXSectionIndexes section = sectionsIndexesList.get(sectionIndex);
            if (section.getEndIndex() > lowerBound && (!hasUpperBound || section.getStartIndex() < upperBound)) {
                int leftBound = Math.max(section.getStartIndex(), lowerBound);
                int rightBound = section.getEndIndex();
                if (hasUpperBound) {
                    rightBound = Math.min(rightBound, upperBound);
                }
                int sectionSize = (rightBound - leftBound) + 1;
                if (sectionSize > maxSectionSize) {
                    maxSectionSize = sectionSize;
                    index = sectionIndex;
                }
            }
        }
        return index;
    }

    /**
     * Solves the two lines for x as (b2 - b1) / (m1 - m2) and rounds it: y = 0.1x + 3 and y = 2x -
     * 16 give -19 / -1.9 = 10. Equal slopes return -1, which createEquivalencePoint treats as
     * failure.
     */
    private int getSectionIndexIntersection(MiLABXSectionIndexes s1, MiLABXSectionIndexes s2) {
        if (s1.getSlope() != s2.getSlope()) {
            return Math.round((s2.getYIntercept() - s1.getYIntercept()) / (s1.getSlope() - s2.getSlope()));
        }
        return -1;
    }

    /**
     * Creates a fresh function branch starting at the section start, fits a line over the section,
     * and names the branch with the returned string and the props unit; the branch is left in
     * mFunctionBranch. updateEndIndex goes straight to curveFitLinearRegression.
     */
    private String createLinearFitForSection(MiLABXDataFolder folder, MiLABXDataBranch branch, float timeUnitsInternal, MiLABXSectionIndexes sectionIndexes, boolean updateEndIndex) {
        this.mFunctionBranch = MiLABXDataHandler.AppData.getActiveExperiment().createFunctionBranch(branch, this.mDataFolder, sectionIndexes.getStartIndex());
        String fontTypeSquare = MiLABXApplication.sharedInstance().getResources().getString(R.string.square);
        String newBranchName = MiLABXMathFunctions.curveFitLinearRegression(this, branch.getData(), timeUnitsInternal, sectionIndexes, this.mFunctionBranch.getData(), fontTypeSquare, updateEndIndex);
        this.mFunctionBranch.setBranchName(newBranchName);
        this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
        return newBranchName;
    }

    /**
     * Scans the steps between neighbouring points. In flat mode a step counts when its size is
     * below the threshold, in steep mode when it is above. A section opens at the point before the
     * first counting step; each counting step resets the miss counter, so up to three misses in a
     * row are bridged, and the fourth closes the section.
     */
    private void getSectionsIndexesForLinearFit(MiLABXDataBranch branch, float threashold, boolean largerThanThreashold, ArrayList<MiLABXSectionIndexes> sectionIndexesList) {
        SensorData sensorData = branch.getSensorData();
        // Reads the first point unconditionally, so the branch must hold at least one point.
        float currentY = sensorData.getLineDataSet().getValues().get(0).getY();
        int startIndex = -1;
        int counter = 0;
        for (int index = 1; index < sensorData.size(); index++) {
            float nextY = sensorData.getLineDataSet().getValues().get(index).getY();
            if ((largerThanThreashold && Math.abs(nextY - currentY) < threashold) || (!largerThanThreashold && Math.abs(nextY - currentY) > threashold)) {
                if (startIndex == -1) {
                    startIndex = index - 1;
                }
                counter = 0;
            } else if (startIndex > -1) {
                counter++;
                if (counter >= LIMIT_CROSSED_IN_ROW) {
                    // The end lands on the last point of the last counting step: a section open at
                    // 10 whose steps miss at 31 to 34 closes at index 34 with end 30.
                    int endIndex = index - 4;
                    // Sections shorter than five points, start plus 4, are dropped, but the scan
                    // still resets and can open a new one.
                    if (endIndex >= startIndex + 4) {
                        sectionIndexesList.add(new MiLABXSectionIndexes(startIndex, endIndex));
                    }
                    startIndex = -1;
                    counter = 0;
                }
            }
            currentY = nextY;
        }
        // A section still open when the data ends runs to the last point if it reaches at least
        // five points.
        if (startIndex > -1) {
            int lastIndex = sensorData.size() - 1;
            if (lastIndex >= startIndex + 4) {
                sectionIndexesList.add(new MiLABXSectionIndexes(startIndex, lastIndex));
            }
        }
    }

    /**
     * The tangent works over the whole branch, so the stored range is overwritten. The passed
     * plotIndex, which is the start index, picks the point.
     */
    private void createTangentBranch(MiLABXDataBranch currentBranch1, MiLABXDataFolder dataFolder, float timeUnitsInternal, int plotIndex, MiLABXDataBranch tangentBranch) {
        // When mBranchXAxisPlotIndex is -1 the source branch's own sensor data serves as x.
        SensorData dataX;
        // Overwrites the task's range, which onPostExecute then stamps on the output branch.
        this.mStartIndex = 0;
        this.mEndIndex = this.mCurrentBranch1.getSensorData().size() - 1;
        if (this.mBranchXAxisPlotIndex != -1) {
            dataX = dataFolder.getDataBranches().get(this.mBranchXAxisPlotIndex).getSensorData();
        } else {
            dataX = currentBranch1.getSensorData();
        }
        String newBranchName = MiLABXMathFunctions.functionTangent(this, currentBranch1, dataX, timeUnitsInternal, this.mStartIndex, this.mEndIndex, plotIndex, tangentBranch);
        // The caller passes mFunctionBranch as tangentBranch, so naming the field here names the
        // branch the tangent routine filled.
        this.mFunctionBranch.setBranchName(newBranchName);
        this.mFunctionBranch.setBranchUnit(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().unit);
    }

    /**
     * First clears error-bar branches from every selected run's folder, then adds the same
     * standard-deviation and table-average branch objects to each, so the runs share those two
     * objects rather than copies.
     */
    private void addStdevAndAvgToSelectedRunsTable(MiLABXDataBranch stdevBranch, MiLABXDataBranch tableAverageBranch) {
        List<Integer> errorBarRuns = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().errorBarRuns;
        for (int run : errorBarRuns) {
            MiLABXDataFolder folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(run);
            folder.removeErrorBarBranches();
        }
        for (int run : errorBarRuns) {
            MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(run).addErrorBarBranch(stdevBranch);
            MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(run).addErrorBarBranch(tableAverageBranch);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    /**
     * Observers of a folder's calculations. In this class doInBackground is called on the worker
     * thread, while onPreExecute, onErrorExecute, onStatistics and onPostExecute are called on the
     * UI thread.
     */
    public interface FunctionCalcAsyncTaskListener {
        void doInBackground(float f);

        int getFolderIndex();

        void onErrorExecute(Integer num);

        void onPostExecute(int i);

        void onPreExecute();

        void onProgress(int i);

        void onStatistics(MiLABXFunctionSettingsTemplate.DefaultFunctionProps defaultFunctionProps);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (result.intValue() != 0) {
            for (FunctionCalcAsyncTaskListener listener : this.mListeners) {
                listener.onErrorExecute(result);
            }
            return;
        }
        // Statistics attaches nothing; listeners get the folder's props directly.
        if (this.mFunctionCode == MiLABXFunctionSettingsTemplate.STATISTICS_INDEX) {
            for (FunctionCalcAsyncTaskListener listener : this.mListeners) {
                listener.onStatistics(MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps());
            }
        } else {
            if (this.mFunctionBranch != null) {
                // The function branch records the range it was computed over. For the equivalence
                // point, this is the last branch fitted.
                this.mFunctionBranch.mStartIndex = this.mStartIndex;
                this.mFunctionBranch.mEndIndex = this.mEndIndex;
            }
            if (this.mFunctionCode == MiLABXFunctionSettingsTemplate.FOURIER_TRANSFORM_INDEX) {
                // Fourier output is attached with its own method rather than
                // addNewDataBranchToFolder.
                MiLABXDataHandler.AppData.addNewFftBranchToFolder(this.mFunctionBranch, this.folderIndex);
            } else if (this.mFunctionCode == MiLABXFunctionSettingsTemplate.CURVE_FIT_REMOVE_INDEX) {
                // Removal has no output of its own; the props-driven removal does the whole job.
                MiLABXDataHandler.AppData.removeCurveFitBranches(this.folderIndex);
            } else {
                // Earlier curve fits on this folder are removed before the new one is added,
                // unless props C is -1, in which case they remain alongside it.
                if (isCurveFitFunction() && MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).getDefaultFunctionProps().C != -1.0f) {
                    MiLABXDataHandler.AppData.removeCurveFitBranches(this.folderIndex);
                }
                // The bottom bar takes the same range, error bars are cleared in every folder, and
                // then the bottom and top bars are added to this folder.
                if (this.mFunctionCode == MiLABXFunctionSettingsTemplate.ERROR_BAR_PERCENTAGE_INDEX) {
                    this.mFunctionBranch2.mStartIndex = this.mStartIndex;
                    this.mFunctionBranch2.mEndIndex = this.mEndIndex;
                    removeErrorBarsFromAllBranches();
                    MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).addErrorBarBranch(this.mFunctionBranch2);
                    MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).addErrorBarBranch(this.mFunctionBranch);
                } else if (this.mFunctionCode == MiLABXFunctionSettingsTemplate.ERROR_BAR_STANDARD_DEVIATION_INDEX) {
                    this.mFunctionBranch2.mStartIndex = this.mStartIndex;
                    this.mFunctionBranch2.mEndIndex = this.mEndIndex;
                    this.mFunctionRunsAverage.mStartIndex = this.mStartIndex;
                    this.mFunctionRunsAverage.mEndIndex = this.mEndIndex;
                    this.mFunctionRunsAverageForTable.mStartIndex = this.mStartIndex;
                    this.mFunctionRunsAverageForTable.mEndIndex = this.mEndIndex;
                    this.mFunctionRunSTDEV.mStartIndex = this.mStartIndex;
                    this.mFunctionRunSTDEV.mEndIndex = this.mEndIndex;
                    addStdevAndAvgToSelectedRunsTable(this.mFunctionRunSTDEV, this.mFunctionRunsAverageForTable);
                    MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).addFftBranch(this.mFunctionRunsAverage);
                    MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).addFftBranches(this.mFunctionBranch);
                    MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(this.folderIndex).addFftBranches(this.mFunctionBranch2);
                } else {
                    // Every other function adds its single output as an ordinary data branch.
                    MiLABXDataHandler.AppData.addNewDataBranchToFolder(this.mFunctionBranch, this.folderIndex);
                }
            }
            // Iterating a copy means changes made to mListeners by a listener during its
            // onPostExecute do not disturb this loop.
            List<FunctionCalcAsyncTaskListener> listenersCopy = new ArrayList<>(this.mListeners);
            Iterator<FunctionCalcAsyncTaskListener> iterator = listenersCopy.iterator();
            while (iterator.hasNext()) {
                FunctionCalcAsyncTaskListener listener = iterator.next();
                listener.onPostExecute(this.mFunctionCode);
            }
            // The callback receives the same result the listeners succeeded with, which is always
            // 0 here.
            if (this.callback != null) {
                this.callback.onComplete(result);
            }
        }
    }
}
