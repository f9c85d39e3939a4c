/*
 * Shows a settings pane for one calculated function of the active experiment and builds a readable
 * label, unit and description for it from its coefficients. onCreateView reads a template string
 * and a function id from the fragment arguments and seeds the experiment's shared default-function
 * props through updateNameAndUnitFieldValue. It then sets up the toolbars and lets the base class
 * build the view. buildTree, which overrides the base class, adds row groups for the '#'-separated
 * template tokens; these rows read name, unit, order, branches and A, B, C from the shared props
 * when drawn, and the order picker writes back into them. The accept button refreshes the props,
 * starts the experiment's function calculation task and closes the right pane, and onDestroy hides
 * that pane's toolbar buttons again.
 */
package fourier.milabx.workspace.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatra.lab_mate.EnumSensors;

import fourier.libui.listview.NLevelListView.NLevelAdapter;
import fourier.libui.listview.NLevelListView.NLevelItem;
import fourier.libui.listview.NLevelListView.NLevelView;
import fourier.libui.pickerview.PickerView;
import fourier.milabx.MiLABXApplication;
import fourier.milabx.R;
import fourier.milabx.data.DataBranch;
import fourier.milabx.data.DataFolder;
import fourier.milabx.data.DataManager;
import fourier.milabx.framework.MiLABXNavigationActivity;
import fourier.milabx.settings.SettingsContentFragment;
import fourier.milabx.utils.SystemUtils;

import java.util.ArrayList;

/**
 * Holds no coefficient values of its own. Every value shown or edited lives in the active
 * experiment's default-function props, so this fragment and the calculation task see the same
 * object.
 */
public class FunctionSettingsFragment extends SettingsContentFragment
{
	/**
	 * '#'-separated list of row keys ("name", "unit", "order", "G1", "G2", "A", "B", "C") that
	 * buildTree turns into rows, in this order.
	 */
	String mTemplate;
	/**
	 * Chooses the default coefficients in onCreateView and the switch case used to build the label
	 * in updateNameAndUnitFieldValue.
	 */
	int mFunctionId;
	
	/**
	 * Formatting modes for getArgumentString, which picks how one coefficient is written into a
	 * label: bare, as an added term after the expression, as an added term before it, or as a
	 * factor before it.
	 */
	private static final byte ACTION_NONE       = 0;
	private static final byte ACTION_ADD_BEFORE = 1;
	private static final byte ACTION_ADD_AFTER  = 2;
	private static final byte ACTION_MUL_AFTER  = 6;

	/**
	 * Android recreates fragments through a public no-argument constructor, so all setup reads the
	 * arguments bundle instead of constructor parameters.
	 */
	public FunctionSettingsFragment()
	{
	}

	public static FunctionSettingsFragment newInstance(String fragmentTitle, String functionTitle)
	{
		FunctionSettingsFragment fragment = new FunctionSettingsFragment();

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The props are seeded with the current function branch and the default coefficients before
		// the base class builds the view. This matters because buildTree reads name, unit, A, B and C
		// from these props when rows are drawn.
		DataBranch functionBranch = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getFunctionBranch();
		
	    Bundle 	mBundle = getArguments();
		
        // The arguments must carry EXTRA_FUNCTION_TEMPLATE, which buildTree later splits on '#',
        // and EXTRA_FUNCTION_ID; Bundle.getInt returns 0 when the id key is absent.
        mTemplate   = mBundle.getString("EXTRA_FUNCTION_TEMPLATE");
        mFunctionId = mBundle.getInt(   "EXTRA_FUNCTION_ID");
        
        // A coefficient that is added (the integral's start value, the offsets of linear and
        // reciprocal, C of exp and square root) defaults to 0 and a factor to 1, so the defaults
        // add no offset to the function.
        final float defaultA = mFunctionId == FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_INTEGRAL_INDEX ? 0f : 1f;
        // For example, for the integral id this gives A = 0 and B = 1, and for the linear id it
        // gives A = 1 and B = 0; C is passed as 0 in every case.
        final float defaultB = mFunctionId == FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_LINEAR_INDEX || mFunctionId == FunctionSettingsTemplate.EXPONENTIAL_FUNCTIONS_RECIPROCAL_INDEX ? 0f : 1f;
        // The same branch is passed as both operands, with the same name and unit twice, so
        // two-operand labels such as multiply or divide take their equal-unit path.
        updateNameAndUnitFieldValue(mFunctionId, functionBranch, functionBranch.getBranchName(false), functionBranch.getBranchName(false), functionBranch.getBranchUnit(), functionBranch.getBranchUnit(), defaultA, defaultB, 0f);

		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// toolbar menu
        Toolbar lToolbar = mActivity.getDetailsToolbar();
				
		// The details toolbar shows its edit layout and right button and hides its title and left
		// button while this pane is open.
		lToolbar.findViewById(R.id.main_toolbar_edit_layout).setVisibility(View.VISIBLE);
		
		lToolbar.findViewById(R.id.main_toolbar_right_button).setVisibility(View.VISIBLE);
		lToolbar.findViewById(R.id.main_toolbar_left_button).setVisibility(View.GONE);
		
		lToolbar.findViewById(R.id.main_toolbar_title_layout).setVisibility(View.GONE);
				
		// The bottom navigation buttons are all shown except the camera button; the functions
		// button is decided separately below.
		mActivity.findViewById(R.id.chart_button).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.table_button).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.meters_button).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.notes_button).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.meters_button).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.map_button).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.camera_button).setVisibility(View.GONE);

		//  functions button is only shown if both branches are defined and the same
        FunctionSettingsTemplate.DefaultFunctionProps props = DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps();

        // Both -1 is tested first because -1 == -1 would otherwise fall into the equal-index case
        // and show the button.
        if((props.branch1Index == -1) && (props.branch2Index == -1)) {
            mActivity.findViewById(R.id.functions_button).setVisibility(View.GONE);
        } else if(props.branch1Index == props.branch2Index) {
            mActivity.findViewById(R.id.functions_button).setVisibility(View.VISIBLE);
        } else {
            mActivity.findViewById(R.id.functions_button).setVisibility(View.GONE);
        }
		
		mActivity.setTitleForRightToolbar(getString(R.string.functions));
		
		// The right toolbar gets a back button and an accept button; both close the right pane,
		// but only accept recalculates.
		Toolbar  rToolbar = mActivity.getRightToolbar();
		
		rToolbar.findViewById(R.id.main_toolbar_left_button).setVisibility(View.VISIBLE);
		((ImageButton)rToolbar.findViewById(R.id.main_toolbar_left_button)).setBackgroundDrawable(getResources().getDrawable(R.drawable.theme_light_back_button));
		((ImageButton)rToolbar.findViewById(R.id.main_toolbar_left_button)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Back closes the pane without calling updateNameAndUnitFieldValue or the
				// calculation task, so no new calculation is started.
				mActivity.popRight();
			}
		});
		rToolbar.findViewById(R.id.main_toolbar_right_button).setVisibility(View.VISIBLE);
		((ImageButton)rToolbar.findViewById(R.id.main_toolbar_right_button)).setImageResource(R.drawable.theme_light_gray_navigation_accept);
		((ImageButton)rToolbar.findViewById(R.id.main_toolbar_right_button)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                // The branch is fetched again at click time, so the label uses whichever folder is
                // active when accept is pressed, not when the view was made.
                DataBranch functionBranch = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getFunctionBranch();

		        // The labels are rebuilt with the default coefficients before the calculation task
		        // starts, so the task sees props that match the chosen function id.
		        updateNameAndUnitFieldValue(mFunctionId, functionBranch, functionBranch.getBranchName(false), functionBranch.getBranchName(false), functionBranch.getBranchUnit(), functionBranch.getBranchUnit(), defaultA, defaultB, 0f);
		        
	    		// Runs after the props update so the calculation reads the functionId, branches
	    		// and coefficients just written.
	    		DataManager.sharedInstance().getActiveExperiment().functionCalcAsyncTask();
		        
				mActivity.popRight();
			}
		});

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// The right toolbar buttons made visible in onCreateView are hidden again here, so the
		// next pane shown in the right toolbar starts without them.
		Toolbar  toolbar = ((MiLABXNavigationActivity)getActivity()).getRightToolbar();

		toolbar.findViewById(R.id.main_toolbar_left_button).setVisibility(View.GONE);
		toolbar.findViewById(R.id.main_toolbar_right_button).setVisibility(View.GONE);
		
		SystemUtils.GC();
	}
	
	/**
	 * Formats one coefficient for a label and returns an empty string when the coefficient has no
	 * effect in that position. Values are written with String.valueOf on a double, so a float 2
	 * appears as "2.0".
	 */
	public static String getArgumentString(double value2, byte color)
	{
		String strValue = "";
		
		// A mode outside the four handled constants matches no case and returns the empty string.
		switch(color)
		{
			// Negative values are wrapped in parentheses so they do not merge with a leading
			// operator: -1 becomes "(-1.0)", 3 becomes "3.0".
			case ACTION_NONE:
			{
				if(value2 < 0)	strValue =       "(" + String.valueOf(value2) + ")";
				else			strValue =               String.valueOf(value2);
				
				break;
			}
			// An added term after the expression: 0 disappears, 2 becomes " + 2.0", and -2 becomes
			// " - 2.0" with the sign moved into the operator.
			case ACTION_ADD_BEFORE:
			{
				if(value2 == 0)	strValue =		"";
				else if(value2 > 0)	strValue =		" + "  + String.valueOf(value2);
				else				strValue =		" - " + String.valueOf(-value2);

				break;
			}
			// An added term before the expression: 0 disappears, 4 becomes "4.0 + ", and -4
			// becomes "(-4.0) + ".
			case ACTION_ADD_AFTER:
			{
				if(value2 == 0)	strValue =			  ""		                   ;
				else if(value2 < 0)	strValue =		  "(" + String.valueOf(value2) + ") + ";
				else				strValue =				String.valueOf(value2) + " + ";
				break;
			}
			// A factor before the expression: 1 disappears because multiplying by 1 changes
			// nothing, 2.5 becomes "2.5 * ", and -3 becomes "(-3.0) * ".
			case ACTION_MUL_AFTER:
			{
				if(value2 == 1)	strValue =			  ""		                   ;
				else if(value2 < 0)	strValue =		  "(" + String.valueOf(value2) + ") * ";
				else				strValue =				String.valueOf(value2) + " * ";
				break;
			}
		}

		return strValue;
	}
	
	/**
	 * Writes functionId, both branches and A, B, C into the active experiment's shared
	 * default-function props, then derives name, unit and, for most ids, a description from them.
	 * The props object is changed in place and also returned, so a caller and any later reader of
	 * getDefaultFunctionProps see the same values.
	 */
	public static FunctionSettingsTemplate.DefaultFunctionProps updateNameAndUnitFieldValue(int functionId, DataBranch functionBranch, String branchName1, String branchName2, String branchUnit1, String branchUnit2, float A, float B, float C)
	{
		FunctionSettingsTemplate.DefaultFunctionProps props = null;
		
		if(DataManager.sharedInstance().getActiveExperiment() != null)
		{
			props = DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps();
		}
		
		// Both branch fields get the same branch, whatever names and units were passed.
		props.functionId = functionId;
		props.branchG1   = functionBranch;
		props.branchG2   = functionBranch;
		
		props.A = A;
		props.B = B;
		props.C = C;
		
		// The current folder is read only by the derivative and integral cases, which take the
		// x-axis label, unit or sensor from it.
		DataFolder currentFolder = null;
	        
		if(DataManager.sharedInstance().getActiveExperiment() != null)
		{
			currentFolder = DataManager.sharedInstance().getActiveExperiment().getActiveFolder();
	    }
		
		Context context = MiLABXApplication.sharedInstance().getApplicationContext();

		// Each case builds the name from localized strings and getArgumentString. The ids 20, 21,
		// 23 and 1 to 4 at the end set only name and unit and leave description as it was before.
		switch(functionId)
		{
			// The label has the form A * exp(B * x) + C. With A = 1, B = 1, C = 0 and branch "V"
			// it reduces to the exp name followed by "(V)".
			case 10:
			{
				String mFunction = context.getResources().getString(R.string.function_name_exp);
				props.name = getArgumentString(A, ACTION_MUL_AFTER) + mFunction + "(" + getArgumentString(B, ACTION_MUL_AFTER) + branchName1 + ")" + getArgumentString(C, ACTION_ADD_BEFORE);
				props.unit = "";
				props.description = context.getResources().getString(R.string.function_descriptione_exp);
				break;
			}
			// Same form as exp but without a C term; A = 2, B = 1, branch "V" gives "2.0 * "
			// followed by the ln name and "(V)".
			case 13:
			{
				String mFunction = context.getResources().getString(R.string.function_name_ln);
				props.name = getArgumentString(A, ACTION_MUL_AFTER) + mFunction + "(" + getArgumentString(B, ACTION_MUL_AFTER) + branchName1 + ")";
				props.unit = "";
				props.description = context.getResources().getString(R.string.function_descriptione_ln);
				break;
			}
			case 14:
			{
				String mFunction = context.getResources().getString(R.string.function_name_log10);
				props.name = getArgumentString(A, ACTION_MUL_AFTER) + mFunction + "(" + getArgumentString(B, ACTION_MUL_AFTER) + branchName1 + ")";
				props.unit = "";
				props.description = context.getResources().getString(R.string.function_descriptione_log10);
				break;
			}
			// A is written bare as the numerator. With A = 1, B = 0, C = 0 and branch "V" the name
			// is "1.0 / (V)", and the unit becomes "1/(" plus the branch unit plus ")".
			case 19:
			{
				props.name = getArgumentString(A, ACTION_NONE) + 		" / (" + branchName1 + getArgumentString(B, ACTION_ADD_BEFORE) + ")" + getArgumentString(C, ACTION_ADD_BEFORE);
				props.unit = "1/(" + branchUnit1 + ")";
				props.description = context.getResources().getString(R.string.function_descriptione_reciprocal);
				break;
			}
			// A = 2, B = -1 and branch "V" give "2.0 * V - 1.0"; the unit is the branch unit
			// unchanged.
			case 12:
			{
				props.name = getArgumentString(A, ACTION_MUL_AFTER) + branchName1 + getArgumentString(B, ACTION_ADD_BEFORE);
				props.unit = branchUnit1;
				props.description = context.getResources().getString(R.string.function_descriptione_linear);
				break;
			}
			// The square suffix comes from a string resource and is applied to both the name and
			// the unit, e.g. B = 2, branch "V" gives "(2.0 * V)" followed by that suffix.
			case 17:
			{
				props.name = getArgumentString(A, ACTION_MUL_AFTER) + "(" + getArgumentString(B, ACTION_MUL_AFTER) + branchName1 + ")" + context.getResources().getString(R.string.square);
				props.unit = "(" + branchUnit1 + ")" + context.getResources().getString(R.string.square);
				props.description = context.getResources().getString(R.string.function_descriptione_square);
				break;
			}
			// Unlike exp, C is placed inside the root: B = 1, C = 1 and branch "V" give the sqrt
			// name followed by "(V + 1.0)".
			case 18:
			{
				String mFunction = context.getResources().getString(R.string.function_name_sqrt);
				props.name = getArgumentString(A, ACTION_MUL_AFTER) + mFunction + "(" + getArgumentString(B, ACTION_MUL_AFTER) + branchName1 + getArgumentString(C, ACTION_ADD_BEFORE) + ")";
				props.unit = "";
				props.description = context.getResources().getString(R.string.function_descriptione_square_root);
				break;
			}
			// Multiplies the first branch by the second, each with its own factor.
			case 15:
			{
				props.name = context.getResources().getString(R.string.function_name_multiply) + "(" + getArgumentString(A, ACTION_MUL_AFTER) + branchName1 + " * " + getArgumentString(B, ACTION_MUL_AFTER) + branchName2 + ")";
				
				// An empty first unit gives no unit; equal units such as "m" and "m" give "(m)"
				// plus the square suffix; "m" and "s" give "(m)*(s)".
				if(branchUnit1.isEmpty())
					props.unit = "";
				else if(branchUnit1.equals(branchUnit2))
					props.unit = "(" + branchUnit1 + ")" + context.getResources().getString(R.string.square);
				else
					props.unit = "(" + branchUnit1 + ")*(" + branchUnit2 + ")";

				props.description = context.getResources().getString(R.string.function_descriptione_multiply);
				break;
			}
			// Divides the first branch by the second, each with its own factor.
			case 9:
			{

				props.name = context.getResources().getString(R.string.function_name_divide) + "(" + getArgumentString(A, ACTION_MUL_AFTER) + branchName1 + " / " + getArgumentString(B, ACTION_MUL_AFTER) + branchName2 + ")";
				
				// Equal units cancel, so "m" over "m" gives no unit, while "m" over "s" gives
				// "(m)/(s)".
				if(branchUnit1.isEmpty())
					props.unit = "";
				else if(branchUnit1.equals(branchUnit2))
					props.unit = "";
				else
					props.unit = "(" + branchUnit1 + ")/(" + branchUnit2 + ")";

				props.description = context.getResources().getString(R.string.function_descriptione_divide);
				break;
			}
			// The name divides the branch by the current folder's x-axis label, and the unit
			// divides the branch unit by the seconds string; the description ends with a literal
			// "t".
			case 8:
			{
				String function = context.getResources().getString(R.string.function_name_derivative);
				props.name = function + "(" + branchName1 + ") / " + function + "(" + currentFolder.getXAxisPlotLabel() + ")";
				props.unit = branchUnit1 + "/" + context.getResources().getString(R.string.s);

				props.description = context.getResources().getString(R.string.function_descriptione_derivative) + "t";
				break;
			}
			// A is a term added before the integral, which is why its default is 0, so with
			// defaults the name is just the integral name followed by "(" + branch + ")".
			case 11:
			{
				String function = context.getResources().getString(R.string.function_name_integral);
				
				props.name = getArgumentString(A, ACTION_ADD_AFTER) + function + "(" + getArgumentString(B, ACTION_MUL_AFTER) + branchName1 + ")";
				// With no x-axis sensor the unit is the branch unit times seconds and the
				// description ends in "t"; otherwise the x-axis plot unit and label are used.
				if(currentFolder.getXAxisSensorId() == EnumSensors.EMPTY)
				{
					props.unit = branchUnit1 + "*" + context.getResources().getString(R.string.s);

					props.description = context.getResources().getString(R.string.function_descriptione_integral) + "t";
				}
				else
				{
					props.unit = branchUnit1 + "*" + currentFolder.getXAxisPlotUnit();
					
					String strTxT = "(" + currentFolder.getXAxisPlotLabel() + ")";
					props.description = context.getResources().getString(R.string.function_descriptione_integral) + strTxT;
				}
				break;
			}
			// The unit is kept only when both branches share it; "m" plus "m" stays "m", "m" plus
			// "s" gives no unit.
			case 7:
			{
				props.name = context.getResources().getString(R.string.function_name_add) + "(" + getArgumentString(A, ACTION_MUL_AFTER) + branchName1 + " + " + getArgumentString(B, ACTION_MUL_AFTER) + branchName2 + ")";
				
				if(branchUnit1.equals(branchUnit2))
					props.unit = branchUnit1;
				else
					props.unit = "";

				props.description = context.getResources().getString(R.string.function_descriptione_add);
				break;
			}
			// Same unit rule as the add case.
			case 16:
			{
				props.name = context.getResources().getString(R.string.function_name_sub) + "(" + getArgumentString(A, ACTION_MUL_AFTER) + branchName1 + " - " + getArgumentString(B, ACTION_MUL_AFTER) + branchName2 + ")";
				
				if(branchUnit1.equals(branchUnit2))
					props.unit = branchUnit1;
				else
					props.unit = "";

				props.description = context.getResources().getString(R.string.function_descriptione_subtract);
				break;
			}
			// The unit is the branch unit unchanged.
			case 6:
			{
				String mFunction = context.getResources().getString(R.string.function_name_absolute);
				props.name = getArgumentString(A, ACTION_MUL_AFTER) + mFunction + "(" + getArgumentString(B, ACTION_MUL_AFTER) + branchName1 + ")";
				props.unit = branchUnit1;
				props.description = context.getResources().getString(R.string.function_descriptione_absolute);
				break;				
			}

			// These ids do not use A, B or C; the name is just a localized title around the branch
			// name and the unit is cleared.
			case 20: props.name = context.getResources().getString(R.string.functionsList_TangentLine          ) + "(" + branchName1 + ")"; props.unit = ""; break;
			case 21: props.name = context.getResources().getString(R.string.functionsList_FourierTransform     ) + "(" + branchName1 + ")"; props.unit = ""; break;
			case 23: props.name = context.getResources().getString(R.string.functionsList_EquivalencePoint     ) + "(" + branchName1 + ")"; props.unit = ""; break;
			case 1: props.name = context.getResources().getString(R.string.curve_fit_name_exp             ) + "(" + branchName1 + ")"; props.unit = ""; break;
			case 2: props.name = context.getResources().getString(R.string.curve_fit_name_linear          ) + "(" + branchName1 + ")"; props.unit = ""; break;
			case 3: props.name = context.getResources().getString(R.string.curve_fit_name_polynomial      ) + "(" + branchName1 + ")"; props.unit = ""; break;
			case 4: props.name = context.getResources().getString(R.string.curve_fit_name_power           ) + "(" + branchName1 + ")"; props.unit = ""; break;

		}
		
		return props;
	}
	
	/**
	 * Clears items and rebuilds them from mTemplate. Each token adds its rows in template order,
	 * unknown tokens add nothing, and a repeated token adds its rows again. For example
	 * "name#unit#A#B" gives a name row, a unit row, a blank row, a blank row, the A row and the B
	 * row.
	 */
	@Override
	public void buildTree()
	{
		items.clear();
		
		final Resources resources = getActivity().getApplicationContext().getResources();
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
				
		// Tokens are compared exactly with compareTo == 0, so case and surrounding spaces must
		// match.
		String[] splitTemplateArray = mTemplate.split("#");
		
		String name = "";
		for(int i = 0; i < splitTemplateArray.length; i++)
		{
			name = splitTemplateArray[i];
			
			if(name.compareTo("name") == 0)
			{
				NLevelItem name_edit = new NLevelItem(new SettingsContentFragment.ItemObject(""), null, new NLevelView()
				{
					@Override
					public View getView(NLevelItem item)
					{
						View view = inflater.inflate(R.layout.function_settings_edit_row, null);
						
	  					TextView tv_title = (TextView)view.findViewById(R.id.title);
	  					tv_title.setTextColor(Color.GRAY);
	  					tv_title.setText(getActivity().getApplicationContext().getString(FunctionSettingsTemplate.Name));

	  					EditText et_edit  = (EditText)view.findViewById(R.id.edit);
	  					et_edit.setVisibility(View.VISIBLE);
						// Like every row below, the value is read from the shared props when the
						// row view is made, not when the item is created, so it reflects the last
						// updateNameAndUnitFieldValue call.
						String name = DataManager.sharedInstance().getActiveExperiment() != null ? DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().name : "";
	  					et_edit.setText(name);
	  					
						return view;
					}
				});
				items.add(name_edit);
			}
			
			// The unit row is followed by a blank spacer row.
			if(name.compareTo("unit") == 0)
			{
				NLevelItem unit_edit = new NLevelItem(new SettingsContentFragment.ItemObject(""), null, new NLevelView()
				{
					@Override
					public View getView(NLevelItem item)
					{
						View view = inflater.inflate(R.layout.function_settings_edit_row, null);
						
	  					TextView tv_title = (TextView)view.findViewById(R.id.title);
	  					tv_title.setTextColor(Color.GRAY);
	  					tv_title.setText(getActivity().getApplicationContext().getString(FunctionSettingsTemplate.Unit));

	  					EditText et_edit  = (EditText)view.findViewById(R.id.edit);
	  					et_edit.setVisibility(View.VISIBLE);
						String unit = DataManager.sharedInstance().getActiveExperiment() != null ? DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().unit : "";
	  					et_edit.setText(unit);
	  					
						return view;
					}
				});
				items.add(unit_edit);
				
				items.add(new NLevelItem(new SettingsContentFragment.ItemObject("Dummy"), null, new NLevelView()
				{
					@Override
					public View getView(NLevelItem item)
					{
	  					return inflater.inflate(R.layout.blank_item_layout, null);
					}
				}));
			}
			
			// The order group is a header row, a picker row made with that header as its parent
			// item, and a blank spacer.
			if(name.compareTo("order") == 0)
			{
				final NLevelItem normal = new NLevelItem(new SettingsContentFragment.ItemObject(""), null, new NLevelView()
				{
  					@Override
  					public View getView(NLevelItem item)
  					{
  						View view = inflater.inflate(R.layout.settings_list_section_content, null);
  						
  	  					TextView tv_title = (TextView)view.findViewById(R.id.title);
  	  					tv_title.setTextColor(Color.GRAY);
  	  					tv_title.setText(getActivity().getApplicationContext().getString(FunctionSettingsTemplate.Order));

  	  					TextView tv_details = (TextView)view.findViewById(R.id.details);
  	  					// Falls back to 1 when there is no active experiment.
  	  					String order = Integer.toString(DataManager.sharedInstance().getActiveExperiment() != null ? DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().order : 1);
  	  					tv_details.setText(order);
  	  					tv_details.setTextColor(Color.BLACK);
  	  					
  	  					int drawID = item.isExpanded() ? R.drawable.theme_light_gray_cell_arrow_up_white : R.drawable.theme_light_gray_cell_arrow_down_white;
  	  					((ImageView)view.findViewById(R.id.arrow_icon)).setImageDrawable(resources.getDrawable(drawID));
  	  					
  						return view;
  					}
				});
				items.add(normal);
				// The picker is rebuilt each time this row view is made, with the selection taken
				// from the current order.
				items.add(new NLevelItem(new SettingsContentFragment.ItemObject("picker"), normal, new NLevelView()
				{
  					@Override
  					public View getView(NLevelItem item)
  					{
  						View pickerItemWrapper = inflater.inflate(R.layout.options_picker_item_layout, null);
  						
  				        LinearLayout topPanel = (LinearLayout)pickerItemWrapper.findViewById(R.id.title_panel);
  				        topPanel.setVisibility(View.GONE);
  				        
  				        PickerView pickerView = (PickerView)pickerItemWrapper.findViewById(R.id.picker_value_0);
  				        pickerView.setVisibility(View.VISIBLE);
  				        
  				        ArrayList<String> dataList = new ArrayList<String>();
  				        int index = 0, selectedIndex = 0;
  				        // selectedIndex is the position of the entry whose text equals the current
  				        // order; if none matches, the first entry is selected.
  				        for(String c : FunctionSettingsTemplate.orderValues)
  				        {
  				        	String order = Integer.toString(DataManager.sharedInstance().getActiveExperiment() != null ? DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().order : 1);
  				        	if(order.compareTo(c) == 0)
  				        	{
  				        		selectedIndex = index;
  				        	}
  				            dataList.add(c);
  				            index++;
  				        }
  				        pickerView.setSelections(dataList, selectedIndex);
  				        pickerView.setOnPickChangeListener(new PickerView.OnPickerListener()
						{
							@Override
  				            public void onPicking(int pickedIndex)
  				            {
  								// The stored order is the picked position plus one, so position 0
  								// gives order 1 and position 2 gives order 3.
  								if(DataManager.sharedInstance().getActiveExperiment() != null)
  								{
  	  								DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().order = pickedIndex + 1;
  								}
  				            }
  				            
							@Override
  				            public void onPicked(int selectedIndex)
  				            {
  				            }
  				        });
  				        
  						return pickerItemWrapper;
  					}
				}));
				items.add(new NLevelItem(new SettingsContentFragment.ItemObject("Dummy"), null, new NLevelView()
				{
					@Override
					public View getView(NLevelItem item)
					{
	  					return inflater.inflate(R.layout.blank_item_layout, null);
					}
				}));
			}
				
			// The G1 group is a header row plus a picker row made with the header as its parent
			// item, listing the active folder's branches.
			if(name.compareTo("G1") == 0)
			{
				final NLevelItem normal = new NLevelItem(new SettingsContentFragment.ItemObject(""), null, new NLevelView()
				{
  					@Override
  					public View getView(NLevelItem item)
  					{
  						View view = inflater.inflate(R.layout.settings_list_section_content, null);
  						
  	  					TextView tv_title = (TextView)view.findViewById(R.id.title);
  	  					tv_title.setText(getActivity().getApplicationContext().getString(FunctionSettingsTemplate.G1));

  	  					int drawID = item.isExpanded() ? R.drawable.theme_light_gray_cell_arrow_up_white : R.drawable.theme_light_gray_cell_arrow_down_white;
  	  					((ImageView)view.findViewById(R.id.arrow_icon)).setImageDrawable(resources.getDrawable(drawID));
  	  					
  						return view;
  					}
				});
				items.add(normal);
					
				items.add(new NLevelItem(new SettingsContentFragment.ItemObject("picker"), normal, new NLevelView()
				{
  					@Override
  					public View getView(NLevelItem item)
  					{
  						View pickerItemWrapper = inflater.inflate(R.layout.options_picker_item_layout, null);
  						
  				        LinearLayout topPanel = (LinearLayout)pickerItemWrapper.findViewById(R.id.title_panel);
  				        topPanel.setVisibility(View.GONE);
  				        
  				        PickerView pickerView = (PickerView)pickerItemWrapper.findViewById(R.id.picker_value_0);
  				        pickerView.setVisibility(View.VISIBLE);

  				        ArrayList<String> dataList = new ArrayList<String>();
  				        int selectedIndex = 0, index = 0;
       				        
  				        // list the branch names of the active folder
   		                for (DataBranch branch : DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches())
   		                {
   		                    // Branches are matched by reference against branchG1; if none matches,
   		                    // the picker starts on the first branch.
   		                    if(branch == DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().branchG1)
   				        	{
   				        		selectedIndex = index;
   				        	}
   		    				dataList.add(branch.getBranchName(true));
   		    				index++;
   		                }
   		                
  				        pickerView.setSelections(dataList, selectedIndex);
  				        pickerView.setOnPickChangeListener(new PickerView.OnPickerListener()
						{
							@Override
  				            public void onPicking(int pickedIndex)
  				            {
  				            }
  				            
							@Override
  				            public void onPicked(int selectedIndex)
  				            {
  				            }
  				        });
  				        
  						return pickerItemWrapper;
  					}
				}));
			}

			// Same structure as G1, but the initial selection follows branchG2.
			if(name.compareTo("G2") == 0)
			{
				final NLevelItem normal = new NLevelItem(new SettingsContentFragment.ItemObject(""), null, new NLevelView()
				{
  					@Override
  					public View getView(NLevelItem item)
  					{
  						View view = inflater.inflate(R.layout.settings_list_section_content, null);
  						
  	  					TextView tv_title = (TextView)view.findViewById(R.id.title);
  	  					tv_title.setText(getActivity().getApplicationContext().getString(FunctionSettingsTemplate.G2));

  	  					int drawID = item.isExpanded() ? R.drawable.theme_light_gray_cell_arrow_up_white : R.drawable.theme_light_gray_cell_arrow_down_white;
  	  					((ImageView)view.findViewById(R.id.arrow_icon)).setImageDrawable(resources.getDrawable(drawID));
  	  					
  						return view;
  					}
				});
				items.add(normal);
					
				items.add(new NLevelItem(new SettingsContentFragment.ItemObject("picker"), normal, new NLevelView()
				{
  					@Override
  					public View getView(NLevelItem item)
  					{
  						View pickerItemWrapper = inflater.inflate(R.layout.options_picker_item_layout, null);
  						
  				        LinearLayout topPanel = (LinearLayout)pickerItemWrapper.findViewById(R.id.title_panel);
  				        topPanel.setVisibility(View.GONE);
  				        
  				        PickerView pickerView = (PickerView)pickerItemWrapper.findViewById(R.id.picker_value_0);
  				        pickerView.setVisibility(View.VISIBLE);

  				        ArrayList<String> dataList = new ArrayList<String>();
  				        int selectedIndex = 0, index = 0;
       				        
  				        // list the branch names of the active folder
   		                for (DataBranch branch : DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getDataBranches())
   		                {
   		                    if(branch == DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().branchG2)
   				        	{
   				        		selectedIndex = index;
   				        	}
   		    				dataList.add(branch.getBranchName(true));
   		    				index++;
   		                }
   		                
  				        pickerView.setSelections(dataList, selectedIndex);
  				        pickerView.setOnPickChangeListener(new PickerView.OnPickerListener()
						{
							@Override
  				            public void onPicking(int pickedIndex)
  				            {
  				            }
  				            
							@Override
  				            public void onPicked(int selectedIndex)
  				            {
  				            }
  				        });
  				        
  						return pickerItemWrapper;
  					}
				}));
			}

			// The A group starts with a blank spacer row placed before the A field.
			if(name.compareTo("A") == 0)
			{
				NLevelItem a_dummy = new NLevelItem(new SettingsContentFragment.ItemObject("Dummy"), null, new NLevelView()
				{
					@Override
					public View getView(NLevelItem item)
					{
	  					return inflater.inflate(R.layout.blank_item_layout, null);
					}
				});
				items.add(a_dummy);

				// The field shows the float via Float.toString, so values read e.g. "0.0" or
				// "1.0".
				NLevelItem a_edit = new NLevelItem(new SettingsContentFragment.ItemObject(""), null, new NLevelView()
				{
					@Override
					public View getView(NLevelItem item)
					{
						View view = inflater.inflate(R.layout.settings_list_section_custom_content, null);
						
	  					TextView tv_title = (TextView)view.findViewById(R.id.title);
	  					tv_title.setText(getActivity().getApplicationContext().getString(FunctionSettingsTemplate.A));

	  					EditText et_edit  = (EditText)view.findViewById(R.id.edit);
	  					et_edit.setVisibility(View.VISIBLE);
	  					// The value is shown with Float.toString, so a default of 1 is displayed as
	  					// "1.0".
	  					et_edit.setText(Float.toString(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().A));
	  					
						return view;
					}
				});
				items.add(a_edit);
			}

			if(name.compareTo("B") == 0)
			{
				NLevelItem b_edit = new NLevelItem(new SettingsContentFragment.ItemObject(""), null, new NLevelView()
				{
					@Override
					public View getView(NLevelItem item)
					{
						View view = inflater.inflate(R.layout.settings_list_section_custom_content, null);
						
	  					TextView tv_title = (TextView)view.findViewById(R.id.title);
	  					tv_title.setText(getActivity().getApplicationContext().getString(FunctionSettingsTemplate.B));

	  					EditText et_edit  = (EditText)view.findViewById(R.id.edit);
	  					et_edit.setVisibility(View.VISIBLE);
	  					et_edit.setText(Float.toString(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().B));
	  					
						return view;
					}
				});
				items.add(b_edit);
			}

			if(name.compareTo("C") == 0)
			{
				NLevelItem c_edit = new NLevelItem(new SettingsContentFragment.ItemObject(""), null, new NLevelView()
				{
					@Override
					public View getView(NLevelItem item)
					{
						View view = inflater.inflate(R.layout.settings_list_section_custom_content, null);
						
	  					TextView tv_title = (TextView)view.findViewById(R.id.title);
	  					tv_title.setText(getActivity().getApplicationContext().getString(FunctionSettingsTemplate.C));

	  					EditText et_edit  = (EditText)view.findViewById(R.id.edit);
	  					et_edit.setVisibility(View.VISIBLE);
	  					et_edit.setText(Float.toString(DataManager.sharedInstance().getActiveExperiment().getDefaultFunctionProps().C));
	  					
						return view;
					}
				});
				items.add(c_edit);
			}
		}
		
		// The adapter is built over the full items list, with the picker rows already attached to
		// their header rows.
		NLevelAdapter adapter = new NLevelAdapter(items, false);
		listView.setAdapter(adapter);
		
		// Each tap toggles the row at that position and re-runs the adapter's filter; the header
		// rows draw an up or down arrow from isExpanded.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				((NLevelAdapter)listView.getAdapter()).toggle(position);
				((NLevelAdapter)listView.getAdapter()).getFilter().filter();
			}
		});
	}
}
