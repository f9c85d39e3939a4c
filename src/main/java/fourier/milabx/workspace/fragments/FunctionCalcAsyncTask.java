/*
 * Runs one analysis function over a selected range of a recorded data branch as an Android
 * AsyncTask, and adds the result as a new branch to the active experiment. onPreExecute runs on
 * the UI thread: it reads the experiment's default function properties, picks the source folder
 * and branches, and widens an empty range to the whole branch. doInBackground then checks that
 * state, creates the output branch, dispatches on the function id to a MathFunctions routine and
 * names the result. onPostExecute adds the branch when the run succeeds. The three phases share
 * state only through instance fields, so they rely on AsyncTask calling them in that order on one
 * task object. Listeners taken from the active experiment hear of each phase, and every
 * MathFunctions routine receives this task as its first argument.
 */
package fourier.milabx.workspace.fragments;

import android.os.AsyncTask;

import fourier.milabx.MiLABXApplication;
import fourier.milabx.R;
import fourier.milabx.data.DataBranch;
import fourier.milabx.data.DataFolder;
import fourier.milabx.data.DataManager;
import fourier.milabx.utils.AppUtils;

import java.util.ArrayList;

/**
 * Takes no input parameters and publishes Integer progress values. It returns an Integer result
 * code: 0 on success, or one of the ADD_FUNCTION_ERROR codes below.
 */
public class FunctionCalcAsyncTask extends AsyncTask<Void, Integer, Integer> {


    /**
     * Callbacks the task fires around a calculation: onPreExecute and onPostExecute on the UI
     * thread, and doInBackground on the worker thread once the chosen function has finished
     * without an early error return.
     */
    public interface FunctionCalcAsyncTaskListener {
        /**
         * Called on the UI thread just before the background step, and only when the selected
         * range covers at least two samples.
         */
        void onPreExecute();
        /**
         * Called with 0 from the task's worker thread, so an implementation should not touch views
         * directly.
         */
        void doInBackground(float percent);
        /**
         * Called after every run, whether the result code is success or an error, so it also fires
         * when no branch was added.
         */
        void onPostExecute();
        void onProgress(int percent);
    }


    /**
     * Result codes returned by doInBackground and handed to onPostExecute; only
     * ADD_FUNCTION_SUCCESSFUL (0) leads to the new branch being added. The error codes follow the
     * order of the checks in doInBackground: missing folder, empty folder, missing first branch,
     * too short a range, then an unrecognised function id. Code 3 is also returned when a
     * two-operand function has no second branch.
     */
    private static final int ADD_FUNCTION_SUCCESSFUL = 0;
    private static final int ADD_FUNCTION_ERROR_NO_DATA_FOLDER = 1;
    private static final int ADD_FUNCTION_ERROR_EMPTY_DATA_FOLDER = 2;
    private static final int ADD_FUNCTION_ERROR_NO_CURSOR = 3;
    private static final int ADD_FUNCTION_ERROR_NOT_ENOUGH_INDEXES_ON_BRANCH = 4;
    private static final int ADD_FUNCTION_ERROR_UNKNOWN_FUNCTION = 5;

    /**
     * Cancel flag kept by this class itself, separate from AsyncTask's own cancel() and
     * isCancelled(). Within this class, setting it changes nothing except what isCanceled reports.
     */
    private boolean mbCanceled = false;
    /**
     * Package-private, like doProgress, so classes in this package can call it, including the
     * MathFunctions routines that receive this task.
     */
    boolean isCanceled() {
        return mbCanceled;
    }

    /**
     * Public way for the UI to request a stop. It only sets the flag and does not call
     * AsyncTask.cancel, so onPostExecute still runs once doInBackground returns.
     */
    public void cancelBackgroundProcess() {
        this.mbCanceled = true;
    }

    /**
     * Wraps the protected publishProgress so other code in this package can publish progress;
     * AsyncTask then delivers each value to onProgressUpdate on the UI thread.
     */
    void doProgress(int progress) {
        publishProgress(progress);
    }



    /**
     * The folder and source branches are resolved in onPreExecute and used in doInBackground; they
     * stay null when the folder is missing or empty, which is what the first checks in
     * doInBackground detect. mFunctionBranch is created in doInBackground and read again in
     * onPostExecute.
     */
    DataBranch mCurrentBranch1 = null;
    DataBranch mCurrentBranch2 = null;
    DataBranch mFunctionBranch = null;
    DataFolder mDataFolder = null;

    /**
     * Inclusive sample range of the source branch. Equal values on entry mean no range was chosen,
     * and onPreExecute then stretches the end to the last sample.
     */
    private int mStartIndex;
    private int mEndIndex;

    /**
     * Copied from the default function properties in onPreExecute, so the function choice and
     * branch positions stay fixed for the run. The A, B, C, order, name and unit values are
     * instead re-read from the properties during doInBackground.
     */
    private int mFunctionId;
    private int mBranch1Index;
    private int mBranch2Index;
    /**
     * Position of a branch to use as x values, where -1 means none. With -1, the interval comes
     * from the first branch's sample rate and the derivative uses the branch's own data.
     */
    private int mBranchXAxisPlotIndex = -1;


    /**
     * Fetched once, when the task object is constructed, from the active experiment; all three
     * listener loops below iterate over this list.
     */
    ArrayList<FunctionCalcAsyncTaskListener> mListeners = DataManager.sharedInstance().getActiveExperiment().getFunctionCalcListeners();



    /**
     * Runs on the UI thread before doInBackground and only prepares state. It returns no error,
     * leaving every failure for doInBackground to report as a result code.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        FunctionSettingsTemplate.DefaultFunctionProps defProps = DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps();

        mFunctionId = defProps.functionId;
        mBranch1Index = defProps.branch1Index; // first branch
        mBranch2Index = defProps.branch1Index; // second branch - same
        mStartIndex = defProps.startIndex;
        mEndIndex = defProps.endIndex;

        // the Fourier transform works on the previous folder
        if (mFunctionId == FunctionSettingsTemplate.FOURIER_TRANSFORM_INDEX)
            mDataFolder = DataManager.sharedInstance().getActiveExperiment().getPreviousFolder();
        else
            mDataFolder = DataManager.sharedInstance().getActiveExperiment().getActiveFolder();

        // Branches are looked up only for a folder with at least one branch; otherwise both branch
        // fields stay null and doInBackground returns code 1 or 2. An index past the end of the
        // list makes ArrayList.get throw IndexOutOfBoundsException here, on the UI thread.
        if (mDataFolder != null && mDataFolder.getDataBranches().size() > 0) {
            ArrayList<DataBranch> dataBranches = mDataFolder.getDataBranches();
            mCurrentBranch1 = dataBranches.get(mBranch1Index);
            // For a 100-sample branch with start and end both 0, the end becomes 99. With start
            // and end both 5, the end also becomes 99, giving the range 5 to 99.
            if (null != mCurrentBranch1 && mStartIndex == mEndIndex) {
                // no range selected: use the whole branch
                mEndIndex = mCurrentBranch1.getData().size() - 1;
            }

            // Listeners are told a run is starting only when the range spans at least two samples,
            // the same threshold doInBackground enforces with code 4. A 1-sample branch with start
            // 0 gives end 0 and a difference of 0, so no onPreExecute callback is made, yet
            // onPostExecute still follows.
            if (mEndIndex - mStartIndex <= 0) {
                // not enough data for function
            } else {
                for (FunctionCalcAsyncTaskListener listener : mListeners) {
                    listener.onPreExecute();
                }
            }

            // Looked up after the range handling, so both branch fields are set for any non-empty
            // folder, including one whose range is too short.
            mCurrentBranch2 = dataBranches.get(mBranch2Index);
        }
    }


    /**
     * Runs on a worker thread and reports the checked cases as result codes instead of throwing.
     * The checks run in a fixed order, so a missing folder is reported before an empty one, and so
     * on.
     */
    @Override
    protected Integer doInBackground(Void... voids) {

        if (mDataFolder == null) {
            return ADD_FUNCTION_ERROR_NO_DATA_FOLDER;
        }

        if (mDataFolder.getDataBranches().size() < 1) {
            return ADD_FUNCTION_ERROR_EMPTY_DATA_FOLDER;
        }

        if (mCurrentBranch1 == null) {
            return ADD_FUNCTION_ERROR_NO_CURSOR;
        }

        // A difference of 1, such as start 10 and end 11, is enough. The check can still fail
        // after widening when the branch ends at the start index, for example start 9 on a
        // 10-sample branch, which gives end 9 and returns 4.
        if (mEndIndex - mStartIndex < 1) {
            return ADD_FUNCTION_ERROR_NOT_ENOUGH_INDEXES_ON_BRANCH;
        }

        // create new blank branch (the pH equivalence point creates none)
        if (mFunctionId != FunctionSettingsTemplate.PH_EQUIVALENCE_POINT_INDEX) {
            // The Fourier transform reads from the previous folder, but its result branch goes into
            // the active folder. The folder must be swapped before createFunctionBranch for that to
            // happen.
            if (mFunctionId == FunctionSettingsTemplate.FOURIER_TRANSFORM_INDEX) {
                mDataFolder = DataManager.sharedInstance().getActiveExperiment().getActiveFolder();
            }

            // The start index is passed unchanged as the new branch's starting time argument, with
            // no scaling by the sample interval.
            int startingTimeMS = mStartIndex;
            mFunctionBranch = DataManager.sharedInstance().getActiveExperiment().createFunctionBranch(mCurrentBranch1, mDataFolder, startingTimeMS);
        }

        // Step between samples passed to the integral, derivative and curve-fit routines. It is 1
        // when an x-axis branch is set; otherwise it is the TimeInterval that AppUtils maps from
        // the first branch's rate.
        float interval = 1;
        if (mBranchXAxisPlotIndex != -1) {
            interval = 1;

        } else {
            interval = AppUtils.getExperimentInterval(mCurrentBranch1.getRate()).TimeInterval;
        }

        // Loaded once from the app resources and passed only to the curve-fit routines.
        String sup2 = MiLABXApplication.sharedInstance().getResources().getString(R.string.square);

        // Each handled case writes into mFunctionBranch, created above, and ends with a break so
        // the listener loop below runs. A case that returns an error code skips that loop, and the
        // default case rejects any id not listed.
        switch (mFunctionId) {
            // Single-operand cases share one pattern: the routine reads samples mStartIndex to
            // mEndIndex of the first branch and writes into the new branch's data using the A and
            // B properties. The branch then takes the configured name and unit.
            case FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_ABSOLUTE_INDEX: {
                //calc
                MathFunctions.functionAbsolute(this, mCurrentBranch1.getData(), mStartIndex, mEndIndex,
                        mFunctionBranch.getData(), DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().A,
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().B);
                    mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
            }
            break;
            case FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_ADD_INDEX:
                // Two-operand functions (add, subtract, multiply, divide) need a second branch and
                // return ADD_FUNCTION_ERROR_NO_CURSOR without it.
                if (mCurrentBranch2 == null) {
                    return ADD_FUNCTION_ERROR_NO_CURSOR;
                }
                // The second branch's data is read over the same start and end indexes as the
                // first.
                MathFunctions.functionAdd(this, mCurrentBranch1.getData(), mCurrentBranch2.getData(),
                        mStartIndex, mEndIndex, mFunctionBranch.getData(),
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().A,
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().B);

                mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
                break;
            case FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_SUBTRACT_INDEX:
                if (mCurrentBranch2 == null) {
                    return ADD_FUNCTION_ERROR_NO_CURSOR;
                }
                MathFunctions.functionSubtract(this, mCurrentBranch1.getData(), mCurrentBranch2.getData(),
                        mStartIndex, mEndIndex, mFunctionBranch.getData(),
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().A,
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().B);

                mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
                break;
            case FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_MULTIPLY_INDEX:
                if (mCurrentBranch2 == null) {
                    return ADD_FUNCTION_ERROR_NO_CURSOR;
                }
                MathFunctions.functionMultiply(this, mCurrentBranch1.getData(), mCurrentBranch2.getData(),
                        mStartIndex, mEndIndex, mFunctionBranch.getData(),
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().A,
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().B);

                mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
                break;
            case FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_DIVIDE_INDEX:
                if (mCurrentBranch2 == null) {
                    return ADD_FUNCTION_ERROR_NO_CURSOR;
                }
                MathFunctions.functionDivide(this, mCurrentBranch1.getData(), mCurrentBranch2.getData(),
                        mStartIndex, mEndIndex, mFunctionBranch.getData(),
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().A,
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().B);

                mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
                break;
            // Unlike the point-wise cases, the integral also receives the sample interval, so its
            // output depends on the first branch's rate when no x-axis branch is set.
            case FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_INTEGRAL_INDEX: {
                //calc area
                MathFunctions.functionIntegral(this, mCurrentBranch1.getData(), interval, mStartIndex, mEndIndex,
                        mFunctionBranch.getData(), DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().A,
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().B);


                mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                // The integral, the derivative and the curve fits reset the global id to -1; the
                // point-wise cases and the Fourier transform keep whatever createFunctionBranch
                // assigned.
                mFunctionBranch.setGlobalId(-1);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
            }
            break;
            case FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_LINEAR_INDEX: {
                MathFunctions.functionLinear(this, mCurrentBranch1.getData(), mStartIndex, mEndIndex,
                        mFunctionBranch.getData(), DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().A,
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().B);

                mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
            }
            break;
            // Exponent and square root take a third coefficient, C, from the same properties.
            case FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_EXP_INDEX: {
                MathFunctions.functionExponent(this, mCurrentBranch1.getData(), mStartIndex, mEndIndex,
                        mFunctionBranch.getData(), DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().A,
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().B,
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().C);


                mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
            }
            break;
            case FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_SQUARE_INDEX: {
                MathFunctions.functionSquare(this, mCurrentBranch1.getData(), mStartIndex, mEndIndex,
                        mFunctionBranch.getData(), DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().A,
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().B);


                mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
            }
            break;
            case FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_SQAURE_ROOT_INDEX: {
                MathFunctions.functionSquareRoot(this, mCurrentBranch1.getData(), mStartIndex, mEndIndex,
                        mFunctionBranch.getData(), DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().A,
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().B,
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().C);

                mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
            }
            break;
            case FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_LOG10_INDEX: {
                MathFunctions.functionLog10(this, mCurrentBranch1.getData(), mStartIndex, mEndIndex,
                        mFunctionBranch.getData(), DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().A,
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().B);

                mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
            }
            break;
            case FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_LN_INDEX: {
                MathFunctions.functionLn(this, mCurrentBranch1.getData(), mStartIndex, mEndIndex,
                        mFunctionBranch.getData(), DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().A,
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().B);

                mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
            }
            break;
            case FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_RECIPROCAL_INDEX: {
                MathFunctions.functionInverse(this, mCurrentBranch1.getData(), mStartIndex, mEndIndex,
                        mFunctionBranch.getData(), DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().A,
                        DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().B);

                mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
            }
            break;
            case FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_DERIVATIVE_INDEX: {
                // Receives the source branch and the whole output branch rather than their data
                // lists, together with the x values and the interval.
                DataBranch branch = mCurrentBranch1;

                // derive against the x-axis branch when one is plotted
                MathFunctions.functionDerivative(this, branch,
                        mBranchXAxisPlotIndex != -1
                                ? mDataFolder.getDataBranches().get(mBranchXAxisPlotIndex).getData()
                                : branch.getData(),
                        interval, mStartIndex, mEndIndex, mFunctionBranch);

                // Links the result back to the first source branch; this is the only case that
                // calls setMidpointBranch.
                mFunctionBranch.setMidpointBranch(mCurrentBranch1);

                mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                mFunctionBranch.setGlobalId(-1);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
            }
            break;
            case FunctionSettingsTemplate.FOURIER_TRANSFORM_INDEX: {
                // The transform reads no x values, so it takes the seconds per sample of the
                // first branch's rate.
                MathFunctions.functionFourier(this, mCurrentBranch1, AppUtils.getExperimentInterval(mCurrentBranch1.getRate()).TimeInterval,
                        mStartIndex, mEndIndex, mFunctionBranch);

                mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
            }
            break;
            case FunctionSettingsTemplate.CURVE_FIT_LINEAR_INDEX: {
                // Each curve fit returns an equation string; when it is not empty, it names the
                // output branch in place of the configured name. The linear fit passes its range
                // as a SectionIndexes object along with a false flag.
                String equation = MathFunctions.curveFitLinearRegression(this, mCurrentBranch1.getData(), interval,
                        new SectionIndexes(mStartIndex, mEndIndex), mFunctionBranch.getData(), sup2, false);

                if (!equation.equalsIgnoreCase("")) {
                    mFunctionBranch.setBranchName(equation);
                } else {
                    mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                }
                mFunctionBranch.setGlobalId(-1);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
            }
            break;
            case FunctionSettingsTemplate.CURVE_FIT_POWER_INDEX: {
                // The power fit receives the output branch itself, while the other fits receive
                // only its data list.
                String equation = MathFunctions.CurveFitPowerRegression(this, mCurrentBranch1.getData(), interval,
                        mStartIndex, mEndIndex, mFunctionBranch, sup2);

                if (!equation.equalsIgnoreCase("")) {
                    mFunctionBranch.setBranchName(equation);
                } else {
                    mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                }
                mFunctionBranch.setGlobalId(-1);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
            }
            break;
            case FunctionSettingsTemplate.CURVE_FIT_EXPONENTIAL_INDEX: {
                String equation = MathFunctions.CurveFitExponentRegression(this, mCurrentBranch1.getData(), interval,
                        mStartIndex, mEndIndex, mFunctionBranch.getData(), sup2);

                if (!equation.equalsIgnoreCase("")) {
                    mFunctionBranch.setBranchName(equation);
                } else {
                    mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                }
                mFunctionBranch.setGlobalId(-1);
                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
            }
            break;
            case FunctionSettingsTemplate.CURVE_FIT_POLYNOMIAL_INDEX: {
                // Polynomial degree, read from the properties at calculation time rather than
                // copied in onPreExecute.
                int order = DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().order;

                String equation = MathFunctions.CurveFitPolynomialRegression(this, mCurrentBranch1.getData(), interval,
                        mStartIndex, mEndIndex, mFunctionBranch.getData(), order, sup2);

                if (!equation.equalsIgnoreCase("")) {
                    mFunctionBranch.setBranchName(equation);
                } else {
                    mFunctionBranch.setBranchName(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name);
                }
                mFunctionBranch.setGlobalId(-1);

                mFunctionBranch.setBranchUnit(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit);
            }
            break;

            // Ids with no case here return code 5 before the listener loop, and onPostExecute then
            // adds no branch.
            default:
                return ADD_FUNCTION_ERROR_UNKNOWN_FUNCTION;
        }



        // Each listener receives 0 on this worker thread, after the calculation has finished and
        // before the result code is returned.
        for(FunctionCalcAsyncTaskListener listener: mListeners) {
            listener.doInBackground(0);
        }

        // 0 is ADD_FUNCTION_SUCCESSFUL, the value onPostExecute checks before adding the branch.
        return 0;
    }



    /**
     * Receives the values published through doProgress, on the UI thread, and passes them only to
     * the base implementation.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }


    /**
     * Runs on the UI thread with the code from doInBackground, unless AsyncTask.cancel was called,
     * in which case AsyncTask calls onCancelled instead.
     */
    @Override
    protected void onPostExecute(Integer resultCode) {
        super.onPostExecute(resultCode);

        // The function branch is added only when one was created and the calculation succeeded,
        // and before the listeners are told onPostExecute.
        if (mFunctionBranch != null && resultCode == ADD_FUNCTION_SUCCESSFUL) {
            DataManager.sharedInstance().addNewDataBranchToActiveExperiment(mFunctionBranch);
        }

        // Every listener is notified whatever the result code, so listeners hear of failed runs as
        // well as successful ones.
        for(FunctionCalcAsyncTaskListener listener: mListeners) {
            listener.onPostExecute();
        }
    }





    private void createTangentBranch(DataBranch originalBranch, DataFolder folder,
                                     float interval, int tBeforeCursorMS, DataBranch newBranch) {
    }

}
