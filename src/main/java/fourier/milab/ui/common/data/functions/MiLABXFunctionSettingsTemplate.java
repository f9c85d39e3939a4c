/*
 * Keeps a catalogue of function ids, grouped into four sections, together with parallel arrays of
 * string-resource ids and flags for building function lists, and a per-instance map from id to a
 * '#'-separated template of field keys. buildFunctionsHash must run on an instance before
 * templateForFunction reads that same map. The two updateNameAndUnitFieldValue overloads look up
 * the DefaultFunctionProps of a folder in the active experiment and write the function id,
 * branches and coefficients into it. They then choose a display name, unit and description through
 * a switch on the function id, using the application context for localized strings. The first
 * overload takes names, units and coefficients from its caller, and the second reads them from the
 * folder's own branches.
 */
package fourier.milab.ui.common.data.functions;

import android.content.Context;

import com.talvatra.lab_mate.EnumSensors;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Most members are static and shared by every caller; only hash, templateForFunction and
 * buildFunctionsHash need an instance.
 */
public class MiLABXFunctionSettingsTemplate {

    /**
     * Byte action codes passed as the second argument of getArgumentString whenever a coefficient
     * is placed into a display name; the declared values are 0, 1, 2 and 6.
     */
    private static final byte ACTION_NONE = 0;
    private static final byte ACTION_ADD_BEFORE = 1;
    private static final byte ACTION_ADD_AFTER = 2;
    private static final byte ACTION_MUL_AFTER = 6;
    public static MiLABXDataBranch branch_G1, branch_G2;

    /**
     * Mutable settings for one function on a folder: both update methods write functionId,
     * branchG1, branchG2, A, B, C, name, unit and description into an instance of this class and
     * then return it.
     */
    public static class DefaultFunctionProps {
        public String name, unit;
        public float A, B, C;
        /**
         * orderA to orderC, the two branch indices and the start and end indices are plain ints
         * whose starting values are set in the constructor below.
         */
        public int functionId, orderA, orderB, orderC, branch1Index, branch2Index, startIndex, endIndex;
        public String description;
        public MiLABXDataBranch branchG1;
        public MiLABXDataBranch branchG2;
        public List<Integer> errorBarRuns;

        /**
         * -1 lies outside every valid list index, so an unset branch or range index can't be
         * mistaken for position 0; the second update overload passes branch1Index straight to
         * getBranchAtIndex, so it has to hold a real branch index before that call. Setting the
         * orders to 0 only restates Java's default for int fields.
         */
        public DefaultFunctionProps() {
            orderA = orderB = orderC = 0; // default value
            branch1Index = branch2Index = -1; // default value
            startIndex = endIndex = -1; // default value
        }
    }

    public static int order;

    /**
     * Function ids used as the keys of hash and as the case labels of both switches. Positions 0,
     * 6 and 26 are section header slots. The numbering doesn't follow declaration order, because
     * 21 to 25 are declared after 26 to 28. buildFunctionsHash loops over 0 to 28 only, so an id
     * above 28 would get no template unless that bound is raised.
     */
    static final int CURVE_FIT_HEADER = 0;
    static final int CURVE_FIT_EXPONENTIAL_INDEX = 1;
    static final int CURVE_FIT_LINEAR_INDEX = 2;
    static final int CURVE_FIT_POLYNOMIAL_INDEX = 3;
    static final int CURVE_FIT_POWER_INDEX = 4;
    static final int CURVE_FIT_REMOVE_INDEX = 5;
    static final int EXPONENTIAL_FUNCTIONS_HEADER = 6;
    static final int EXPONENTIAL_FUNCTIONS_ABSOLUTE_INDEX = 7;
    static final int EXPONENTIAL_FUNCTIONS_ADD_INDEX = 8;
    static final int EXPONENTIAL_FUNCTIONS_DERIVATIVE_INDEX = 9;
    static final int EXPONENTIAL_FUNCTIONS_DIVIDE_INDEX = 10;
    static final int EXPONENTIAL_FUNCTIONS_EXP_INDEX = 11;
    public static final int EXPONENTIAL_FUNCTIONS_INTEGRAL_INDEX = 12;
    static final int EXPONENTIAL_FUNCTIONS_LN_INDEX = 13;
    static final int EXPONENTIAL_FUNCTIONS_LOG10_INDEX = 14;
    static final int EXPONENTIAL_FUNCTIONS_MULTIPLY_INDEX = 15;
    static final int EXPONENTIAL_FUNCTIONS_SUBTRACT_INDEX = 16;
    static final int EXPONENTIAL_FUNCTIONS_SQUARE_INDEX = 17;
    static final int EXPONENTIAL_FUNCTIONS_SQAURE_ROOT_INDEX = 18;
    public static final int EXPONENTIAL_FUNCTIONS_RECIPROCAL_INDEX = 19;
    public static final int EXPONENTIAL_FUNCTIONS_LINEAR_INDEX = 20;

    static final int ERROR_BAR_HEADER = 26;
    static final int ERROR_BAR_PERCENTAGE_INDEX = 27;
    static final int ERROR_BAR_STANDARD_DEVIATION_INDEX = 28;

    /**
     * Ids 21 to 25 fill the gap between the linear math function (20) and the error-bar header
     * (26).
     */
    static final int FOURIER_TRANSFORM_INDEX = 21;
    static final int STATISTICS_INDEX = 22;
    static final int EXPONENTIAL_FUNCTIONS_TANGENT_INDEX = 23;
    static final int PH_EQUIVALENCE_POINT_INDEX = 24;
    static final int BLOOD_PRESSURE_INDEX = 25;

    /**
     * Four section titles, held as string-resource ids rather than text, so they are resolved
     * against the current locale when shown.
     */
    public static int[] sSectionTitleIds = new int[]{
            R.string.functionsList_FFT,
            R.string.functionsList_CurveFit,
            R.string.functionsList_ErrorBar,
            R.string.functionsList_MathematicalFunctions
    };

    /**
     * Five display labels for the fit section, held as string-resource ids.
     */
    public static int[] sFitFunctionIds = new int[]{
            R.string.functionsList_Linear,
            R.string.functionsList_Polynomial,
            R.string.functionsList_Power,
            R.string.functionsList_Exponential,
            R.string.functionList_Remove_curve_fit
    };

    /**
     * Boolean flags stored per position in each section's list; the error arrays have two entries,
     * one for each of the two ids in sErrorFunction.
     */
    public static boolean[] sErrorFunctionSettings = new boolean[]{true, true};
    public static boolean[] sFFTFunctionSettings = new boolean[]{false};
    public static boolean[] sFitFunctionSettings = new boolean[]{false, false, false, false, false,};
    public static boolean[] sErrorFunctionSpinner = new boolean[]{false, false};
    public static boolean[] sFFTFunctionSpinner = new boolean[]{false, false};
    public static boolean[] sFitFunctionSpinner = new boolean[]{false, true, false, false, false,};
    /**
     * Eighteen entries, one for each id in sMathFunction: true for the first fourteen (absolute
     * through linear) and false for the last four (statistics, tangent line, equivalence point,
     * blood pressure).
     */
    public static boolean[] sMathFunctionSettings = new boolean[]{true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, false, false, false, false};
    /**
     * Eighteen entries, all false, lined up position by position with sMathFunction.
     */
    public static boolean[] sMathFunctionSpinner = new boolean[]{false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false};


    /**
     * Function ids in the fit section's order: exponential, linear, polynomial, power, then
     * remove.
     */
    public static int[] sFitFunction = new int[]{CURVE_FIT_EXPONENTIAL_INDEX, CURVE_FIT_LINEAR_INDEX,
            CURVE_FIT_POLYNOMIAL_INDEX, CURVE_FIT_POWER_INDEX, CURVE_FIT_REMOVE_INDEX};
    /**
     * Math section ids; position i here lines up with position i of sMathFunctionIds,
     * sMathFunctionSettings and sMathFunctionSpinner, so adding or reordering an entry means
     * changing all four arrays in step.
     */
    public static int[] sMathFunction = new int[]{EXPONENTIAL_FUNCTIONS_ABSOLUTE_INDEX,
            EXPONENTIAL_FUNCTIONS_ADD_INDEX, EXPONENTIAL_FUNCTIONS_DERIVATIVE_INDEX, EXPONENTIAL_FUNCTIONS_DIVIDE_INDEX, EXPONENTIAL_FUNCTIONS_EXP_INDEX, EXPONENTIAL_FUNCTIONS_INTEGRAL_INDEX,
            EXPONENTIAL_FUNCTIONS_LN_INDEX, EXPONENTIAL_FUNCTIONS_LOG10_INDEX, EXPONENTIAL_FUNCTIONS_MULTIPLY_INDEX, EXPONENTIAL_FUNCTIONS_SUBTRACT_INDEX,
            EXPONENTIAL_FUNCTIONS_SQUARE_INDEX, EXPONENTIAL_FUNCTIONS_SQAURE_ROOT_INDEX, EXPONENTIAL_FUNCTIONS_RECIPROCAL_INDEX, EXPONENTIAL_FUNCTIONS_LINEAR_INDEX,
            STATISTICS_INDEX, EXPONENTIAL_FUNCTIONS_TANGENT_INDEX, PH_EQUIVALENCE_POINT_INDEX, BLOOD_PRESSURE_INDEX};

    /**
     * Error-bar ids; position 0 is percentage and position 1 is standard deviation, which matches
     * sErrorFunctionIds.
     */
    public static int[] sErrorFunction = new int[]{ERROR_BAR_PERCENTAGE_INDEX, ERROR_BAR_STANDARD_DEVIATION_INDEX};
    public static int[] sFFTFunction = new int[]{FOURIER_TRANSFORM_INDEX};

    /**
     * Labels for the two error-bar entries, in the same order as sErrorFunction.
     */
    public static int[] sErrorFunctionIds = new int[]{
            R.string.functionsList_Error_Bar_Percentage,
            R.string.functionsList_Error_Bar_Standard_Deviation
    };

    public static int[] sFFTFunctionIds = new int[]{
            R.string.functionsList_FourierTransform,
    };

    /**
     * Labels for the eighteen math entries, in the same order as sMathFunction.
     */
    public static int[] sMathFunctionIds = new int[]{
            R.string.functionsList_Absolute,
            R.string.functionsList_Add,
            R.string.functionsList_Derivative,
            R.string.functionsList_Divide,
            R.string.functionsList_Exp,
            R.string.functionsList_Integral,
            R.string.functionsList_Ln,
            R.string.functionsList_Log_10,
            R.string.functionsList_Multiply,
            R.string.functionsList_Subtract,
            R.string.functionsList_Square,
            R.string.functionsList_Square_root,
            R.string.functionsList_Reciprocal,
            R.string.functionsList_Linear,
            R.string.functionsList_Statistics,
            R.string.functionsList_TangentLine,
            R.string.functionsList_EquivalencePoint,
            R.string.functionsList_BloodPressure
    };

    /**
     * String-resource ids for the labels of the dialog's fields; these are ints, not text, and
     * they are resolved through a Context where they are shown.
     */
    public static int Name = R.string.dialog_math_functions_function_name;
    public static int Unit = R.string.dialog_math_functions_unit_name;
    public static int Function = R.string.dialog_math_functions_title;
    public static int Order = R.string.dialog_math_functions_tv_choose_order;
    public static int G1 = R.string.dialog_math_functions_tv_choose_graph1;
    public static int G2 = R.string.dialog_math_functions_tv_choose_graph2;
    public static int A = R.string.dialog_math_functions_tv_choose_argument1;
    public static int B = R.string.dialog_math_functions_tv_choose_argument2;
    public static int C = R.string.dialog_math_functions_tv_choose_argument3;

    /**
     * Choices offered for an order picker, as the text digits 1 to 9.
     */
    public static String[] orderValues = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};

    /**
     * Function id to template; only buildFunctionsHash fills it, and each new instance starts out
     * empty.
     */
    HashMap<Integer, String> hash = new HashMap<>();


    /**
     * Kinds of field a settings row can show; COUNT comes last, so its ordinal, 3, equals the
     * number of kinds declared before it.
     */
    public enum EnumFieldType {
        NO, EDIT, PICKER,
        COUNT
    }

    /**
     * Builds a fresh list on each call: when mij + 1 == 3, meaning mij is 2, the list holds 2, 3,
     * 4, 5 and 6; for any other value it stays empty. For example, mij = 2 gives [2, 3, 4, 5, 6]
     * and mij = 3 gives [].
     */
    public static ArrayList<Integer> getOrderItemsToFunction(int mij) {
        ArrayList<Integer> ret = new ArrayList<>();
        if (mij + 1 == 3)
            for (int i = 2; i < 7; i++) {
                ret.add(i);
            }
        return ret;
    }

    /**
     * Plain map lookup that returns null when buildFunctionsHash has not yet run on this instance,
     * and also for any id that method gives no entry, so callers must handle null.
     */
    public String templateForFunction(int functionId) {
        return hash.get(functionId);
    }

    /**
     * Writes a '#'-separated list of field keys for each id from 0 to 28. Polynomial fit is tested
     * before the switch, and any id the switch doesn't name (0, 1, 2, 4, 5, 6 and 21 to 26) gets
     * no entry. Running the method again rewrites the same keys with the same strings, so repeated
     * calls do no harm.
     */
    public void buildFunctionsHash() {
        for (int i = 0; i <= 28; ++i) {
            // Polynomial fit is the only template with an order field.
            if (i == MiLABXFunctionSettingsTemplate.CURVE_FIT_POLYNOMIAL_INDEX)
                hash.put(i, "name#unit#order#G1");
            else {
                switch (i) {
                    // These six ids share a one-branch template with two coefficients, A and B.
                    case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_LINEAR_INDEX:
                    case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_LN_INDEX:
                    case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_LOG10_INDEX:
                    case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_ABSOLUTE_INDEX:
                    case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_INTEGRAL_INDEX:
                    case MiLABXFunctionSettingsTemplate.ERROR_BAR_PERCENTAGE_INDEX:
                        hash.put(i, "name#unit#G1#A#B");
                        break;

                    // Operations on two branches take G1 and G2 plus the A and B coefficients.
                    case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_ADD_INDEX:
                    case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_DERIVATIVE_INDEX:
                    case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_DIVIDE_INDEX:
                    case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_MULTIPLY_INDEX:
                    case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_SUBTRACT_INDEX:
                        hash.put(i, "name#unit#G1#G2#A#B");
                        break;

                    // Square takes a single coefficient.
                    case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_SQUARE_INDEX:
                        hash.put(i, "name#unit#G1#A");
                        break;

                    // These three take all three coefficients, A, B and C.
                    case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_SQAURE_ROOT_INDEX:
                    case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_RECIPROCAL_INDEX:
                    case MiLABXFunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_EXP_INDEX:
                        hash.put(i, "name#unit#G1#A#B#C");
                        break;
                    // Standard deviation error bars use the key R in place of a branch key; as the
                    // last case it needs no break.
                    case ERROR_BAR_STANDARD_DEVIATION_INDEX:
                        hash.put(i, "name#unit#R");

                }
            }
        }
    }

    public static String getArgumentString(double lv, byte action) {
        return "";
    }

    /**
     * Fills the props of the folder at folderId in the active experiment for functionId from the
     * caller's branch names (lhs, rhs), units (lu, ru) and coefficients (lv, rv, kv), then returns
     * that props object. It expects an active experiment that has a folder at folderId, because
     * the props are read from that folder before they are written.
     */
    public static DefaultFunctionProps updateNameAndUnitFieldValue(int folderId, int functionId,
                                                                   MiLABXDataBranch
                                                                           branchG1, String lhs,
                                                                   String rhs, String lu, String ru,
                                                                   float lv, float rv, float kv) {
        DefaultFunctionProps defaultFunctionProps = null;

        // Short local names for the inputs; every case below reads these rather than the
        // parameters.
        String s1 = lhs, s2 = rhs, u1 = lu, u2 = ru;


        if (MiLABXDataHandler.AppData.getActiveExperiment() != null)
            defaultFunctionProps = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex
                    (folderId).getDefaultFunctionProps();

        // These fields are written for every functionId, including ids that the switch sends to
        // default.
        defaultFunctionProps.functionId = functionId;
        defaultFunctionProps.branchG1 = branchG1;
        defaultFunctionProps.branchG2 = branchG1;
        defaultFunctionProps.A = lv;
        defaultFunctionProps.B = rv;
        defaultFunctionProps.C = kv;

        MiLABXDataFolder folder = null;

        if (MiLABXDataHandler.AppData.getActiveExperiment() != null)
            folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderId);

        // The application-wide context, used here only to resolve string resources.
        Context context = MiLABXApplication.sharedInstance();

        // Each listed case sets name and unit. The cases that don't set a description (tangent
        // line, the four curve fits, FFT and equivalence point) keep whatever description the
        // props already held. Any unlisted id, such as statistics or blood pressure, leaves name,
        // unit and description as they were.
        switch (functionId) {
            case EXPONENTIAL_FUNCTIONS_ADD_INDEX:
                defaultFunctionProps.name = context.getResources().getString(R.string.function_name_add)
                        + "(" + getArgumentString(lv, ACTION_MUL_AFTER) + s1 + " + " + getArgumentString(rv, ACTION_MUL_AFTER) + s2 + ")";
                // A sum keeps a unit only when both inputs share it: 'm' with 'm' gives 'm', while
                // 'm' with 's' gives an empty unit.
                if (u1.equals(u2)) {
                    defaultFunctionProps.unit = u1;
                } else {
                    defaultFunctionProps.unit = "";
                }
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_add);
                break;
            case EXPONENTIAL_FUNCTIONS_SUBTRACT_INDEX:
                defaultFunctionProps.name = context.getResources().getString(R.string.function_name_sub)
                        + "(" + getArgumentString(lv, ACTION_MUL_AFTER) + s1 + " - " + getArgumentString(rv, ACTION_MUL_AFTER) + s2 + ")";
                // Same rule as for addition: a shared unit is kept and mismatched units give an
                // empty string.
                if (u1.equals(u2)) {
                    defaultFunctionProps.unit = u1;
                } else {
                    defaultFunctionProps.unit = "";
                }
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_subtract);
                break;
            case EXPONENTIAL_FUNCTIONS_MULTIPLY_INDEX:
                defaultFunctionProps.name = context.getResources().getString(R.string.function_name_multiply)
                        + "(" + getArgumentString(lv, ACTION_MUL_AFTER) + s1 + " * " + getArgumentString(rv, ACTION_MUL_AFTER) + s2 + ")";
                // An empty first unit gives an empty result whatever the second unit is.
                // Otherwise, equal units become '(m)' followed by the square suffix resource, and
                // 'm' with 's' gives '(m)*(s)'.
                if (u1.isEmpty()) {
                    defaultFunctionProps.unit = "";
                } else {
                    if (u1.equals(u2)) {
                        defaultFunctionProps.unit = "(" + u1 + ")" + context.getResources().getString(R.string.square);
                    } else {
                        defaultFunctionProps.unit = "(" + u1 + ")*(" + u2 + ")";
                    }
                }
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_multiply);
                break;
            case EXPONENTIAL_FUNCTIONS_DIVIDE_INDEX:
                defaultFunctionProps.name = context.getResources().getString(R.string.function_name_divide)
                        + "(" + getArgumentString(lv, ACTION_MUL_AFTER) + s1 + " / " + getArgumentString(rv, ACTION_MUL_AFTER) + s2 + ")";
                // Equal units cancel to an empty unit, 'm' over 's' gives '(m)/(s)', and an empty
                // first unit gives an empty result.
                if (u1.isEmpty()) {
                    defaultFunctionProps.unit = "";
                } else {
                    if (u1.equals(u2)) {
                        defaultFunctionProps.unit = "";
                    } else {
                        defaultFunctionProps.unit = "(" + u1 + ")/(" + u2 + ")";
                    }
                }
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_divide);
                break;
            case EXPONENTIAL_FUNCTIONS_DERIVATIVE_INDEX:
                // The name divides by the folder's x-axis plot label, while the unit is u1 over
                // the s string resource, so 'm' gives 'm/' followed by that string. This case
                // reads folder, so it needs the active experiment.
                String derivative = context.getResources().getString(R.string.function_name_derivative);
                defaultFunctionProps.name = derivative + "(" + s1 + ") / " + derivative + "("
                        + folder.getXAxisPlotLabel() + ")";
                defaultFunctionProps.unit = u1 + "/" + context.getResources().getString(R.string.s);
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_derivative) + "t";
                break;
            case EXPONENTIAL_FUNCTIONS_INTEGRAL_INDEX:
                String integral = context.getResources().getString(R.string.function_name_integral);
                defaultFunctionProps.name = getArgumentString(lv, ACTION_ADD_AFTER) + integral + "("
                        + getArgumentString(rv, ACTION_MUL_AFTER) + s1 + ")";
                // With no x-axis sensor (EnumSensors.EMPTY), the unit is u1 times the s resource
                // and the description ends in 't'. Otherwise the folder's x-axis unit and label
                // are used, so 'V' over an axis with unit 'cm' gives 'V*cm'.
                if (folder.getXAxisSensorId() == EnumSensors.EMPTY) {
                    defaultFunctionProps.unit = u1 + "*" + context.getResources().getString(R.string.s);
                    defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_integral) + "t";
                } else {
                    defaultFunctionProps.unit = u1 + "*" + folder.getXAxisPlotUnit();
                    defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_integral) +
                            "(" + folder.getXAxisPlotLabel() + ")";
                }
                break;
            // Only the name is set here; the unit is cleared and the description is left
            // untouched.
            case EXPONENTIAL_FUNCTIONS_TANGENT_INDEX:
                defaultFunctionProps.name = context.getResources().getString(R.string.functionsList_TangentLine) + "(" + s1 + ")";
                defaultFunctionProps.unit = "";
                break;
            // The result of a logarithm is given no unit, so the input unit u1 is dropped.
            case EXPONENTIAL_FUNCTIONS_LN_INDEX:
                String ln = context.getResources().getString(R.string.function_name_ln);
                defaultFunctionProps.name = getArgumentString(lv, ACTION_MUL_AFTER) + ln + "("
                        + getArgumentString(rv, ACTION_MUL_AFTER) + s1 + ")";
                defaultFunctionProps.unit = "";
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_ln);
                break;
            // kv is used only by this case and by the square root and reciprocal cases, which are
            // the ones whose templates carry a C field.
            case EXPONENTIAL_FUNCTIONS_EXP_INDEX:
                String exp = context.getResources().getString(R.string.function_name_exp);
                defaultFunctionProps.name = getArgumentString(lv, ACTION_MUL_AFTER) + exp + "("
                        + getArgumentString(rv, ACTION_MUL_AFTER) + s1 + ")" + getArgumentString(kv, ACTION_ADD_BEFORE);
                defaultFunctionProps.unit = "";
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_exp);
                break;
            // Absolute value keeps the input unit unchanged.
            case EXPONENTIAL_FUNCTIONS_ABSOLUTE_INDEX:
                String absolute = context.getResources().getString(R.string.function_name_absolute);
                defaultFunctionProps.name = getArgumentString(lv, ACTION_MUL_AFTER) + absolute
                        + "(" + getArgumentString(rv, ACTION_MUL_AFTER) + s1 + ")";
                defaultFunctionProps.unit = u1;
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_absolute);
                break;
            case EXPONENTIAL_FUNCTIONS_LOG10_INDEX:
                String log10 = context.getResources().getString(R.string.function_name_log10);
                defaultFunctionProps.name = getArgumentString(lv, ACTION_MUL_AFTER) + log10 + "("
                        + getArgumentString(rv, ACTION_MUL_AFTER) + s1 + ")";
                defaultFunctionProps.unit = "";
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_log10);
                break;
            // The unit is the inverse of the input unit: 's' gives '1/(s)'.
            case EXPONENTIAL_FUNCTIONS_RECIPROCAL_INDEX:
                defaultFunctionProps.name = getArgumentString(lv, ACTION_NONE) + " / (" + s1 + getArgumentString(rv, ACTION_ADD_BEFORE)
                        + ")" + getArgumentString(kv, ACTION_ADD_BEFORE);
                defaultFunctionProps.unit = "1/(" + u1 + ")";
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_reciprocal);
                break;
            // Linear scaling keeps the input unit.
            case EXPONENTIAL_FUNCTIONS_LINEAR_INDEX:
                defaultFunctionProps.name = getArgumentString(lv, ACTION_MUL_AFTER) + s1 + getArgumentString(rv, ACTION_ADD_BEFORE);
                defaultFunctionProps.unit = u1;
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_linear);
                break;
            // Both the name and the unit get the square suffix resource, so 'm' becomes '(m)'
            // followed by that suffix.
            case EXPONENTIAL_FUNCTIONS_SQUARE_INDEX:
                defaultFunctionProps.name = getArgumentString(lv, ACTION_MUL_AFTER) +
                        "(" + getArgumentString(rv, ACTION_MUL_AFTER) + s1 + ")" + context.getResources().getString(R.string.square);
                defaultFunctionProps.unit = "(" + u1 + ")" + context.getResources().getString(R.string.square);
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_square);
                break;
            // The unit is cleared rather than derived from u1.
            case EXPONENTIAL_FUNCTIONS_SQAURE_ROOT_INDEX:
                String squareRoot = context.getResources().getString(R.string.function_name_sqrt);
                defaultFunctionProps.name = getArgumentString(lv, ACTION_MUL_AFTER) +
                        squareRoot + "(" + getArgumentString(rv, ACTION_MUL_AFTER) + s1 + getArgumentString(kv, ACTION_ADD_BEFORE) + ")";
                defaultFunctionProps.unit = "";
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_square_root);
                break;
            // Each curve fit wraps s1 in its fit label and clears the unit; the description is not
            // touched.
            case CURVE_FIT_LINEAR_INDEX:
                defaultFunctionProps.name = context.getResources().getString(R.string.curve_fit_name_linear) + "(" + s1 + ")";
                defaultFunctionProps.unit = "";
                break;
            case CURVE_FIT_EXPONENTIAL_INDEX:
                defaultFunctionProps.name = context.getResources().getString(R.string.curve_fit_name_exp) + "(" + s1 + ")";
                defaultFunctionProps.unit = "";
                break;
            case CURVE_FIT_POLYNOMIAL_INDEX:
                defaultFunctionProps.name = context.getResources().getString(R.string.curve_fit_name_polynomial) + "(" + s1 + ")";
                defaultFunctionProps.unit = "";
                break;
            case CURVE_FIT_POWER_INDEX:
                defaultFunctionProps.name = context.getResources().getString(R.string.curve_fit_name_power) + "(" + s1 + ")";
                defaultFunctionProps.unit = "";
                break;
            // Percentage error bars keep the input unit and explicitly empty the description.
            case ERROR_BAR_PERCENTAGE_INDEX:
                defaultFunctionProps.name = context.getResources().getString(R.string.error_bar_name_percentage)
                        + "(" + s1 + ")";
                defaultFunctionProps.unit = u1;
                defaultFunctionProps.description = "";
                break;
            // The name is just the branch name in parentheses, with no label resource around it.
            case ERROR_BAR_STANDARD_DEVIATION_INDEX:
                defaultFunctionProps.name = "(" + s1 + ")";
                defaultFunctionProps.unit = u1;
                defaultFunctionProps.description = "";
                break;
            // Reads the unit from the stored branchG1 rather than from lu and places it inside the
            // name, while the unit of the result itself is empty; branchG1 must be non-null for
            // this case.
            case FOURIER_TRANSFORM_INDEX:
                String amplitude = context.getResources().getString(R.string.amplitude);
                String fftUnit = defaultFunctionProps.branchG1.getBranchUnit();
                defaultFunctionProps.unit = "";
                defaultFunctionProps.name = amplitude + "(" + fftUnit + ")";
                break;
            // Name only; the unit is cleared and the description is kept.
            case PH_EQUIVALENCE_POINT_INDEX:
                defaultFunctionProps.name = context.getResources().getString(R.string.functionsList_EquivalencePoint) +
                        "(" + s1 + ")";
                defaultFunctionProps.unit = "";
                break;

            // Unlisted ids reach this point with only the fields set before the switch updated.
            default:
                break;
        }
        // The same object that was read from the folder, now with its fields changed.
        return defaultFunctionProps;
    }

    /**
     * Rebuilds name, unit and description from the folder's own data rather than from caller
     * strings. The branches are looked up in the folder from the props' stored branch index, the
     * coefficients are reset, and each case reads names with getBranchName(false) and units with
     * getBranchUnit(). The unit rules for each function match those of the overload above.
     */
    public static DefaultFunctionProps updateNameAndUnitFieldValue(int folderId, int functionId) {
        DefaultFunctionProps defaultFunctionProps = null;

        // Assigned inside each case; a case reads only the ones it needs, so none is left
        // unassigned where it is used.
        String s1, s2, u1, u2;


        if (MiLABXDataHandler.AppData.getActiveExperiment() != null)
            defaultFunctionProps = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex
                    (folderId).getDefaultFunctionProps();

        // branch1Index must already hold a valid branch index for this folder; the constructor's
        // default of -1 is passed to getBranchAtIndex as it stands.
        defaultFunctionProps.functionId = functionId;
        defaultFunctionProps.branchG1 = MiLABXDataHandler.AppData.getActiveExperiment()
                .getFolderAtIndex(folderId).getBranchAtIndex(defaultFunctionProps.branch1Index);
        defaultFunctionProps.branchG2 = MiLABXDataHandler.AppData.getActiveExperiment()
                .getFolderAtIndex(folderId).getBranchAtIndex(defaultFunctionProps.branch1Index);
        // The coefficients are reset to 1.0 on every call, so values left on the props by an
        // earlier call are overwritten.
        defaultFunctionProps.A = 1.0f;
        defaultFunctionProps.B = 1.0f;
        defaultFunctionProps.C = 1.0f;

        MiLABXDataFolder folder = null;

        if (MiLABXDataHandler.AppData.getActiveExperiment() != null)
            folder = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(folderId);

        Context context = MiLABXApplication.sharedInstance();

        // Has the same set of cases and the same default behaviour as the other overload; the
        // description is again left as it was for tangent line, the curve fits, FFT and
        // equivalence point.
        switch (functionId) {
            case EXPONENTIAL_FUNCTIONS_ADD_INDEX:
                // The name and unit pair are read from the stored branch before the shared add
                // rule is applied.
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                s2 = defaultFunctionProps.branchG1.getBranchName(false);
                u1 = defaultFunctionProps.branchG1.getBranchUnit();
                u2 = defaultFunctionProps.branchG1.getBranchUnit();
                defaultFunctionProps.name = context.getResources().getString(R.string.function_name_add)
                        + "(" + getArgumentString(A, ACTION_MUL_AFTER) + s1 + " + "
                        + getArgumentString(B, ACTION_MUL_AFTER) + s2 + ")";
                if (u1.equals(u2)) {
                    defaultFunctionProps.unit = u1;
                } else {
                    defaultFunctionProps.unit = "";
                }
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_add);
                break;
            case EXPONENTIAL_FUNCTIONS_SUBTRACT_INDEX:
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                s2 = defaultFunctionProps.branchG1.getBranchName(false);
                u1 = defaultFunctionProps.branchG1.getBranchUnit();
                u2 = defaultFunctionProps.branchG1.getBranchUnit();
                defaultFunctionProps.name = context.getResources().getString(R.string.function_name_sub)
                        + "(" + getArgumentString(A, ACTION_MUL_AFTER) + s1 + " - "
                        + getArgumentString(B, ACTION_MUL_AFTER) + s2 + ")";
                if (u1.equals(u2)) {
                    defaultFunctionProps.unit = u1;
                } else {
                    defaultFunctionProps.unit = "";
                }
                defaultFunctionProps.description = context.getResources()
                        .getString(R.string.function_descriptione_subtract);
                break;
            case EXPONENTIAL_FUNCTIONS_MULTIPLY_INDEX:
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                s2 = defaultFunctionProps.branchG1.getBranchName(false);
                u1 = defaultFunctionProps.branchG1.getBranchUnit();
                u2 = defaultFunctionProps.branchG1.getBranchUnit();
                defaultFunctionProps.name = context.getResources().getString(R.string.function_name_multiply)
                        + "(" + getArgumentString(A, ACTION_MUL_AFTER) + s1 + " * "
                        + getArgumentString(B, ACTION_MUL_AFTER) + s2 + ")";
                // Same three-way unit rule as in the caller-supplied overload: an empty first unit
                // gives an empty result, equal units get the square suffix, and other units are
                // joined with '*'.
                if (u1.isEmpty()) {
                    defaultFunctionProps.unit = "";
                } else {
                    if (u1.equals(u2)) {
                        defaultFunctionProps.unit = "(" + u1 + ")" + context.getResources()
                                .getString(R.string.square);
                    } else {
                        defaultFunctionProps.unit = "(" + u1 + ")*(" + u2 + ")";
                    }
                }
                defaultFunctionProps.description = context.getResources()
                        .getString(R.string.function_descriptione_multiply);
                break;
            case EXPONENTIAL_FUNCTIONS_DIVIDE_INDEX:
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                s2 = defaultFunctionProps.branchG1.getBranchName(false);
                u1 = defaultFunctionProps.branchG1.getBranchUnit();
                u2 = defaultFunctionProps.branchG1.getBranchUnit();
                defaultFunctionProps.name = context.getResources().getString(R.string.function_name_divide)
                        + "(" + getArgumentString(A, ACTION_MUL_AFTER) + s1 + " / "
                        + getArgumentString(B, ACTION_MUL_AFTER) + s2 + ")";
                // Equal units cancel to an empty unit, and mismatched units are written as a
                // quotient.
                if (u1.isEmpty()) {
                    defaultFunctionProps.unit = "";
                } else {
                    if (u1.equals(u2)) {
                        defaultFunctionProps.unit = "";
                    } else {
                        defaultFunctionProps.unit = "(" + u1 + ")/(" + u2 + ")";
                    }
                }
                defaultFunctionProps.description = context.getResources()
                        .getString(R.string.function_descriptione_divide);
                break;
            // Uses folder for the x-axis label, so an active experiment is needed here as well.
            case EXPONENTIAL_FUNCTIONS_DERIVATIVE_INDEX:
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                u1 = defaultFunctionProps.branchG1.getBranchUnit();
                String derivative = context.getResources().getString(R.string.function_name_derivative);
                defaultFunctionProps.name = derivative + "(" + s1 + ") / " + derivative + "("
                        + folder.getXAxisPlotLabel() + ")";
                defaultFunctionProps.unit = u1 + "/" + context.getResources().getString(R.string.s);
                defaultFunctionProps.description = context.getResources()
                        .getString(R.string.function_descriptione_derivative) + "t";
                break;
            // The x-axis sensor check chooses between the s resource and the folder's own plot
            // unit, as in the other overload.
            case EXPONENTIAL_FUNCTIONS_INTEGRAL_INDEX:
                u1 = defaultFunctionProps.branchG1.getBranchUnit();
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                String integral = context.getResources().getString(R.string.function_name_integral);
                defaultFunctionProps.name = getArgumentString(A, ACTION_ADD_AFTER) + integral + "("
                        + getArgumentString(B, ACTION_MUL_AFTER) + s1 + ")";
                if (folder.getXAxisSensorId() == EnumSensors.EMPTY) {
                    defaultFunctionProps.unit = u1 + "*" + context.getResources().getString(R.string.s);
                    defaultFunctionProps.description = context.getResources()
                            .getString(R.string.function_descriptione_integral) + "t";
                } else {
                    defaultFunctionProps.unit = u1 + "*" + folder.getXAxisPlotUnit();
                    defaultFunctionProps.description = context.getResources()
                            .getString(R.string.function_descriptione_integral) +
                            "(" + folder.getXAxisPlotLabel() + ")";
                }
                break;
            case EXPONENTIAL_FUNCTIONS_TANGENT_INDEX:
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                defaultFunctionProps.name = context.getResources()
                        .getString(R.string.functionsList_TangentLine) + "(" + s1 + ")";
                defaultFunctionProps.unit = "";
                break;
            case EXPONENTIAL_FUNCTIONS_LN_INDEX:
                u1 = defaultFunctionProps.branchG1.getBranchUnit();
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                String ln = context.getResources().getString(R.string.function_name_ln);
                defaultFunctionProps.name = getArgumentString(A, ACTION_MUL_AFTER) + ln + "("
                        + getArgumentString(B, ACTION_MUL_AFTER) + s1 + ")";
                defaultFunctionProps.unit = "";
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_ln);
                break;
            case EXPONENTIAL_FUNCTIONS_EXP_INDEX:
                u1 = defaultFunctionProps.branchG1.getBranchUnit();
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                String exp = context.getResources().getString(R.string.function_name_exp);
                defaultFunctionProps.name = getArgumentString(A, ACTION_MUL_AFTER) + exp + "("
                        + getArgumentString(B, ACTION_MUL_AFTER) + s1 + ")"
                        + getArgumentString(C, ACTION_ADD_BEFORE);
                defaultFunctionProps.unit = "";
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_exp);
                break;
            case EXPONENTIAL_FUNCTIONS_ABSOLUTE_INDEX:
                u1 = defaultFunctionProps.branchG1.getBranchUnit();
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                String absolute = context.getResources().getString(R.string.function_name_absolute);
                defaultFunctionProps.name = getArgumentString(A, ACTION_MUL_AFTER) + absolute + "("
                        + getArgumentString(B, ACTION_MUL_AFTER) + s1 + ")";
                defaultFunctionProps.unit = u1;
                defaultFunctionProps.description = context.getResources()
                        .getString(R.string.function_descriptione_absolute);
                break;
            case EXPONENTIAL_FUNCTIONS_LOG10_INDEX:
                u1 = defaultFunctionProps.branchG1.getBranchUnit();
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                String log10 = context.getResources().getString(R.string.function_name_log10);
                defaultFunctionProps.name = getArgumentString(A, ACTION_MUL_AFTER) + log10 + "("
                        + getArgumentString(B, ACTION_MUL_AFTER) + s1 + ")";
                defaultFunctionProps.unit = "";
                defaultFunctionProps.description = context.getResources().getString(R.string.function_descriptione_log10);
                break;
            // The unit is still '1/(' + u1 + ')', built from the unit of the stored branch.
            case EXPONENTIAL_FUNCTIONS_RECIPROCAL_INDEX:
                u1 = defaultFunctionProps.branchG1.getBranchUnit();
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                defaultFunctionProps.name = getArgumentString(A, ACTION_NONE) + " / (" + s1
                        + getArgumentString(B, ACTION_ADD_BEFORE) + ")" + getArgumentString(C, ACTION_ADD_BEFORE);
                defaultFunctionProps.unit = "1/(" + u1 + ")";
                defaultFunctionProps.description = context.getResources()
                        .getString(R.string.function_descriptione_reciprocal);
                break;
            // The unit is copied from the branch.
            case EXPONENTIAL_FUNCTIONS_LINEAR_INDEX:
                u1 = defaultFunctionProps.branchG1.getBranchUnit();
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                defaultFunctionProps.name = getArgumentString(A, ACTION_MUL_AFTER)
                        + s1 + getArgumentString(B, ACTION_ADD_BEFORE);
                defaultFunctionProps.unit = u1;
                defaultFunctionProps.description = context.getResources()
                        .getString(R.string.function_descriptione_linear);
                break;
            case EXPONENTIAL_FUNCTIONS_SQUARE_INDEX:
                u1 = defaultFunctionProps.branchG1.getBranchUnit();
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                defaultFunctionProps.name = getArgumentString(A, ACTION_MUL_AFTER) +
                        "(" + getArgumentString(B, ACTION_MUL_AFTER) + s1
                        + ")" + context.getResources().getString(R.string.square);
                defaultFunctionProps.unit = "(" + u1 + ")" + context.getResources()
                        .getString(R.string.square);
                defaultFunctionProps.description = context.getResources()
                        .getString(R.string.function_descriptione_square);
                break;
            // Only the branch name is read; the unit stays empty.
            case EXPONENTIAL_FUNCTIONS_SQAURE_ROOT_INDEX:
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                String sqrt = context.getResources().getString(R.string.function_name_sqrt);
                defaultFunctionProps.name = getArgumentString(A, ACTION_MUL_AFTER) + sqrt
                        + "(" + getArgumentString(B, ACTION_MUL_AFTER) + s1
                        + getArgumentString(C, ACTION_ADD_BEFORE) + ")";
                defaultFunctionProps.unit = "";
                defaultFunctionProps.description = context.getResources()
                        .getString(R.string.function_descriptione_square_root);
                break;
            case CURVE_FIT_LINEAR_INDEX:
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                defaultFunctionProps.name = context.getResources()
                        .getString(R.string.curve_fit_name_linear) + "(" + s1 + ")";
                defaultFunctionProps.unit = "";
                break;
            case CURVE_FIT_EXPONENTIAL_INDEX:
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                defaultFunctionProps.name = context.getResources()
                        .getString(R.string.curve_fit_name_exp) + "(" + s1 + ")";
                defaultFunctionProps.unit = "";
                break;
            case CURVE_FIT_POLYNOMIAL_INDEX:
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                defaultFunctionProps.name = context.getResources()
                        .getString(R.string.curve_fit_name_polynomial) + "(" + s1 + ")";
                defaultFunctionProps.unit = "";
                break;
            case CURVE_FIT_POWER_INDEX:
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                defaultFunctionProps.name = context.getResources()
                        .getString(R.string.curve_fit_name_power) + "(" + s1 + ")";
                defaultFunctionProps.unit = "";
                break;
            // Percentage error bars take both the name and the unit from the branch.
            case ERROR_BAR_PERCENTAGE_INDEX:
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                u1 = defaultFunctionProps.branchG1.getBranchUnit();
                defaultFunctionProps.name = context.getResources()
                        .getString(R.string.error_bar_name_percentage)
                        + "(" + s1 + ")";
                defaultFunctionProps.unit = u1;
                defaultFunctionProps.description = "";
                break;
            // The unit is read into u2 here, where the other cases use u1; either way the value
            // ends up in props.unit.
            case ERROR_BAR_STANDARD_DEVIATION_INDEX:
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                u2 = defaultFunctionProps.branchG1.getBranchUnit();
                defaultFunctionProps.name = "(" + s1 + ")";
                defaultFunctionProps.unit = u2;
                defaultFunctionProps.description = "";
                break;
            // As in the other overload, the unit of the branch goes into the name and the unit of
            // the result is empty.
            case FOURIER_TRANSFORM_INDEX:
                String amplitude = context.getResources().getString(R.string.amplitude);
                String fftUnit = defaultFunctionProps.branchG1.getBranchUnit();
                defaultFunctionProps.unit = "";
                defaultFunctionProps.name = amplitude + "(" + fftUnit + ")";
                break;
            case PH_EQUIVALENCE_POINT_INDEX:
                s1 = defaultFunctionProps.branchG1.getBranchName(false);
                defaultFunctionProps.name = context.getResources().getString(R.string.functionsList_EquivalencePoint)
                        + "(" + s1 + ")";
                defaultFunctionProps.unit = "";
                break;
            default:
                break;
        }
        // Returns the folder's props object after its fields have been updated.
        return defaultFunctionProps;
    }

}
