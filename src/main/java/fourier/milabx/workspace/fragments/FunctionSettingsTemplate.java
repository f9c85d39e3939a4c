/*
 * Keeps the lookup tables behind the functions list. For the curve-fit and math sections it gives,
 * position by position, each row's title string resource, whether the row opens a settings screen,
 * and the numeric function id stored on the row. An instance also maps function ids to a
 * '#'-separated list of the fields a settings screen shows, and buildFunctionsHash must run before
 * templateForFunction returns anything. Static label ids, order choices and shared order and
 * branch fields sit alongside, and DefaultFunctionProps bundles one function's chosen values.
 */
package fourier.milabx.workspace.fragments;

import fourier.milabx.R;
import fourier.milabx.data.DataBranch;

import java.util.HashMap;

public class FunctionSettingsTemplate {

	/**
	 * Math ids run from 5 (the header) to 24 and curve-fit ids from 0 to 4, so both sets share one
	 * key space in the template map and in the 0..24 loop of buildFunctionsHash.
	 */
	final static int EXPONENTIAL_FUNCTIONS_HEADER 						= 5;
	final static int EXPONENTIAL_FUNCTIONS_ABSOLUTE_INDEX 				= 6;
	final static int EXPONENTIAL_FUNCTIONS_ADD_INDEX 					= 7;
	final static int EXPONENTIAL_FUNCTIONS_DERIVATIVE_INDEX 			= 8;	
	final static int EXPONENTIAL_FUNCTIONS_DIVIDE_INDEX 				= 9;
	final static int EXPONENTIAL_FUNCTIONS_EXP_INDEX 					= 10;
	final static int EXPONENTIAL_FUNCTIONS_INTEGRAL_INDEX 				= 11;
	final static int EXPONENTIAL_FUNCTIONS_LINEAR_INDEX 				= 12;
	final static int EXPONENTIAL_FUNCTIONS_LN_INDEX 					= 13;
	final static int EXPONENTIAL_FUNCTIONS_LOG10_INDEX 					= 14;
	final static int EXPONENTIAL_FUNCTIONS_MULTIPLY_INDEX 				= 15;	
	final static int EXPONENTIAL_FUNCTIONS_SUBTRACT_INDEX 				= 16;
	final static int EXPONENTIAL_FUNCTIONS_SQUARE_INDEX 				= 17;
	final static int EXPONENTIAL_FUNCTIONS_SQAURE_ROOT_INDEX 			= 18;
	final static int EXPONENTIAL_FUNCTIONS_RECIPROCAL_INDEX 			= 19;
	
	final static int EXPONENTIAL_FUNCTIONS_TANGENT_INDEX 				= 20;
	final static int FOURIER_TRANSFORM_INDEX 							= 21;
	final static int STATISTICS_INDEX 									= 22;
	final static int PH_EQUIVALENCE_POINT_INDEX							= 23;
	final static int BLOOD_PRESSURE_INDEX								= 24;

	/**
	 * Exponential gets 1 and linear 2, and sFitFunction lists them in that order, so row order and
	 * id order agree.
	 */
	final static int CURVE_FIT_HEADER 									= 0;
	final static int CURVE_FIT_LINEAR_INDEX								= 2;
	final static int CURVE_FIT_EXPONENTIAL_INDEX						= 1;
	final static int CURVE_FIT_POLYNOMIAL_INDEX							= 3;
	final static int CURVE_FIT_POWER_INDEX        						= 4;
	
	//section ids.
	static int[] sSectionTitleIds =
	{
		R.string.functionsList_CurveFit,
		R.string.functionsList_MathematicalFunctions
	};
	
	/**
	 * Curve-fit rows in display order; position j here, in sFitFunctionSettings and in
	 * sFitFunction describes the same row, so the three arrays must keep the same length and
	 * order.
	 */
	static int[] sFitFunctionIds =
	{
		R.string.functionsList_Exponential,
		R.string.functionsList_Linear,
		R.string.functionsList_Polynomial,
		R.string.functionsList_Power		
	};
	
	/**
	 * Math rows, parallel by position to sMathFunctionSettings and sMathFunction with 19 entries
	 * each; the horizontal asymptote row at position 13 is given id 12, the
	 * EXPONENTIAL_FUNCTIONS_LINEAR_INDEX value.
	 */
	static int[] sMathFunctionIds = 
	{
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
		R.string.functionsList_HorizontalAsymptote,		
		R.string.functionsList_FourierTransform,
		R.string.functionsList_Statistics,
		R.string.functionsList_TangentLine,
		R.string.functionsList_EquivalencePoint,
		R.string.functionsList_BloodPressure		
	};
	/**
	 * Section Has settings.
	 */
	static boolean[] sFitFunctionSettings = 
	{
		false,
		false,
		true,
		false,
	};
	
	/**
	 * True for the first 14 math rows, each of which has a template in buildFunctionsHash; the
	 * last five rows are applied directly from the list without a settings screen.
	 */
	static boolean[] sMathFunctionSettings = 
	{
		true,	//absolute
		true,	//add
		true,	//derivative
		true,	//divide
		true,	//exp
		true,	//integral
		true,	//ln
		true,	//log_10
		true,	//multiply
		true,	//subtract
		true,	//square
		true,	//sq root
		true,	//reciprocal
		true,	//horizontal asymptote
		false,	//fourier transform
		false,	//statistics
		false,	//tangent line
		false,	//equivalence point
		false	//blood pressure
	};
	
	/**
	 * Ids stored on curve-fit rows; only polynomial (3) is flagged for settings and has a
	 * template.
	 */
	static int[] sFitFunction =
	{
		CURVE_FIT_EXPONENTIAL_INDEX,
		CURVE_FIT_LINEAR_INDEX,
		CURVE_FIT_POLYNOMIAL_INDEX,
		CURVE_FIT_POWER_INDEX		
	};
	
	static int[] sMathFunction =
	{
		EXPONENTIAL_FUNCTIONS_ABSOLUTE_INDEX,
		EXPONENTIAL_FUNCTIONS_ADD_INDEX,
		EXPONENTIAL_FUNCTIONS_DERIVATIVE_INDEX,
		EXPONENTIAL_FUNCTIONS_DIVIDE_INDEX,
		EXPONENTIAL_FUNCTIONS_EXP_INDEX,
		EXPONENTIAL_FUNCTIONS_INTEGRAL_INDEX,
		EXPONENTIAL_FUNCTIONS_LN_INDEX,
		EXPONENTIAL_FUNCTIONS_LOG10_INDEX,
		EXPONENTIAL_FUNCTIONS_MULTIPLY_INDEX,
		EXPONENTIAL_FUNCTIONS_SUBTRACT_INDEX,
		EXPONENTIAL_FUNCTIONS_SQUARE_INDEX,
		EXPONENTIAL_FUNCTIONS_SQAURE_ROOT_INDEX,
		EXPONENTIAL_FUNCTIONS_RECIPROCAL_INDEX,
		EXPONENTIAL_FUNCTIONS_LINEAR_INDEX,
		FOURIER_TRANSFORM_INDEX,
		STATISTICS_INDEX,
		EXPONENTIAL_FUNCTIONS_TANGENT_INDEX,
		PH_EQUIVALENCE_POINT_INDEX,
		BLOOD_PRESSURE_INDEX		
	};
	
	/**
	 * String resource ids for dialog field labels, named after the tokens used in the templates
	 * (name, unit, order, G1, G2, A, B, C); they are public and not final, so any caller can
	 * reassign them.
	 */
	public static int Name = R.string.dialog_math_functions_function_name;
	public static int Unit = R.string.dialog_math_functions_unit_name;
	public static int Order = R.string.dialog_math_functions_tv_choose_order;
	public static int Function = R.string.dialog_math_functions_title;	
	
	public static int G1 = R.string.dialog_math_functions_tv_choose_graph1;
	public static int G2 = R.string.dialog_math_functions_tv_choose_graph2;
	public static int A = R.string.dialog_math_functions_tv_choose_argument1;
	public static int B = R.string.dialog_math_functions_tv_choose_argument2;	
	public static int C = R.string.dialog_math_functions_tv_choose_argument3;
	
	/**
	 * Nine choices for the order field, held as text from "1" to "9".
	 */
	public static String[] orderValues =
	{
		"1",
		"2",
		"3",
		"4",
		"5",
		"6",		
		"7",
		"8",
		"9"			// 9 elements in the array.
	};
	
	/**
	 * Static, so one order value and one pair of branches are shared process-wide rather than kept
	 * per template instance.
	 */
	public static int order = 0;
	public static DataBranch branch_G1 = null;
	public static DataBranch branch_G2 = null;
	
	 // templates of functions
  	// # - element separator
	HashMap<Integer, String> hash = new HashMap<Integer, String>();  
	
	/**
	 * COUNT is declared last, so COUNT.ordinal() is 3, the number of constants before it.
	 */
	public enum EnumFieldType
	{
		NO,
		EDIT,
		PICKER,
		COUNT
	}
	
	/**
	 * Returns null until buildFunctionsHash has run, and always for ids that get no case there,
	 * such as the headers, curve-fit ids 1, 2 and 4, and ids 20 to 24.
	 */
	public String templateForFunction(int functionID)
	{
		return this.hash.get(functionID);
	}
	
	/**
	 * Running it again puts the same strings under the same keys, so repeated calls are harmless.
	 * Example: id 7 (add) maps to "name#unit#G1#G2#A#B", which splits on '#' into six fields.
	 */
	public void buildFunctionsHash()
	{
		for( int i=0; i<=24; i++ )
		{
			switch (i)
			{
				case EXPONENTIAL_FUNCTIONS_ABSOLUTE_INDEX:
				case EXPONENTIAL_FUNCTIONS_INTEGRAL_INDEX:
				case EXPONENTIAL_FUNCTIONS_LINEAR_INDEX:
				case EXPONENTIAL_FUNCTIONS_LN_INDEX:
				case EXPONENTIAL_FUNCTIONS_LOG10_INDEX:
					hash.put(i, "name#unit#G1#A#B");
				break;
				
				case EXPONENTIAL_FUNCTIONS_ADD_INDEX:
				case EXPONENTIAL_FUNCTIONS_DERIVATIVE_INDEX:
				case EXPONENTIAL_FUNCTIONS_DIVIDE_INDEX:
				case EXPONENTIAL_FUNCTIONS_MULTIPLY_INDEX:
				case EXPONENTIAL_FUNCTIONS_SUBTRACT_INDEX:
					hash.put(i, "name#unit#G1#G2#A#B");
				break;
				
				case EXPONENTIAL_FUNCTIONS_EXP_INDEX:
				case EXPONENTIAL_FUNCTIONS_SQAURE_ROOT_INDEX:
				case EXPONENTIAL_FUNCTIONS_RECIPROCAL_INDEX:
					hash.put(i, "name#unit#G1#A#B#C");
				break;
				
				case EXPONENTIAL_FUNCTIONS_SQUARE_INDEX:
					hash.put(i, "name#unit#G1#A");
				break;
				
				// Polynomial (3) is the only curve-fit id with a template, and it alone adds an
				// order field.
				case CURVE_FIT_POLYNOMIAL_INDEX:
					hash.put(i, "name#unit#order#G1");
				break;
				
				default:
				break;
			}
		}	
	}
	
	/**
	 * Plain holder for one function's settings; order starts at 1 and the branch and range indices
	 * start at -1 until a caller assigns them.
	 */
	public static class DefaultFunctionProps
	{
		public String name;
		public String unit;
		public String description;
		
		public int order 			= 1;
		
		public int functionId;
		
		public int branch1Index 	= -1;
		public int branch2Index		= -1;
		
		public int startIndex		= -1;
		public int endIndex			= -1;
		
		public DataBranch branchG1;
		public DataBranch branchG2;
		
		public float A;
		public float B;		
		public float C;
	}
}
