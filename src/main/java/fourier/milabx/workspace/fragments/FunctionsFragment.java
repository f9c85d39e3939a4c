/*
 * Shows the functions list as two sections, curve fit and math functions, each a header row
 * followed by one child row per entry of FunctionSettingsTemplate's parallel tables. Rows flagged
 * as having settings show an arrow that pushes a FunctionSettingsFragment carrying the row's
 * function id and field template. Other rows, tapped directly, call updateNameAndUnitFieldValue
 * for that id on the active folder's function branch with default values and then start the
 * experiment's function calculation. onCreateView registers a preference-change observer and
 * builds the template map, onDestroy removes the observer, and a language change rebuilds the
 * whole list.
 */
package fourier.milabx.workspace.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import fourier.libui.listview.NLevelListView.NLevelAdapter;
import fourier.libui.listview.NLevelListView.NLevelItem;
import fourier.libui.listview.NLevelListView.NLevelView;
import fourier.libui.navigation.template.NavigationActivity;
import fourier.milabx.R;
import fourier.milabx.data.DataBranch;
import fourier.milabx.data.DataManager;
import fourier.milabx.framework.MiLABXNavigationActivity;
import fourier.milabx.settings.SettingsContentFragment;
import fourier.milabx.utils.SystemUtils;

import java.util.Observable;
import java.util.Observer;

public class FunctionsFragment extends SettingsContentFragment
{
	private static String TAG = FunctionsFragment.class.getName();
		
	/**
	 * One template instance per fragment; its map is filled in onCreateView and read by the arrow
	 * and item click handlers.
	 */
	private FunctionSettingsTemplate functionSettingsTemplate = new FunctionSettingsTemplate();
		
	/*
	 * 		LIFECYCLE
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Passes the same notification name and the same observer field instance that onCreateView
		// registered.
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.removeObserver(DataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);
		
		SystemUtils.GC();
	}
	
	/**
	 * The system calls this method when it's time for the fragment to draw its user interface for the first time. 
	 * To draw a UI for the fragment, your implementation of this method must return a View, which is the root of your fragment's layout. 
	 * You can return null if the fragment does not provide a UI.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		//set title for right toolbar
		MiLABXNavigationActivity ma = (MiLABXNavigationActivity)getActivity();
		// Casts the host to MiLABXNavigationActivity, so hosting this fragment in any other
		// activity throws ClassCastException.
		ma.setTitleForRightToolbar( this.getString(R.string.functions) );
		//set invisible left button
		ma.getRightToolbar().findViewById(R.id.main_toolbar_left_button).setVisibility(View.GONE);

		// add observes
		DataManager.sharedInstance().getEventHandler().defaulNotiftCenter.addObserver(DataManager.Notifications.SharedPreferencesDidChangedNotification.toString(), mObserver_SharedPreferencesDidChangedNotification);
		
		// Filled here, before the list can be tapped, so templateForFunction has entries by the
		// time a click handler asks for one.
		this.functionSettingsTemplate.buildFunctionsHash();
		
		return view;
	}
	
	/*
	 * 		APPLICATION LOGIC
	 */
	
	@Override
	public void buildTree()
	{
		// buildTree runs again on a language change, so old rows are cleared first to avoid
		// duplicates; titles are read from resources during the build, which is why a rebuild is
		// needed to show the new language.
		items.clear();
		Resources res = getActivity().getApplicationContext().getResources();
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final Resources resources = res;
		
		//build function list sections
		for (int i = 0; i < FunctionSettingsTemplate.sSectionTitleIds.length; i++)
		{
			//build section item
			NLevelItem sectionItem = new NLevelItem(new FunctionsItemObject(res.getString( FunctionSettingsTemplate.sSectionTitleIds[i] )), null, new NLevelView()
			{
				@Override
				public View getView(NLevelItem item)
				{
					// Section rows use the section layout with the arrow hidden; they are created
					// with no parent, which onItemClick relies on to ignore them.
					View view = inflater.inflate(R.layout.settings_list_section_content, null);
					
					TextView title = (TextView) view.findViewById(R.id.title);
					title.setText(((FunctionsItemObject) item.getWrappedObject()).getName());
					
					ImageView arrowImg = (ImageView) view.findViewById(R.id.arrow_icon);
					arrowImg.setVisibility(View.GONE);
					
					return view;
				}
			});
			items.add(sectionItem);
			
			// Section 0 takes the curve-fit tables and any other section takes the math tables;
			// all three arrays are indexed by the same j, so a shorter settings or id array throws
			// ArrayIndexOutOfBoundsException.
			int[] fitFunctionIds = i == 0 ?	FunctionSettingsTemplate.sFitFunctionIds : FunctionSettingsTemplate.sMathFunctionIds;
			int[] functionId = i == 0 ? FunctionSettingsTemplate.sFitFunction : FunctionSettingsTemplate.sMathFunction;
			boolean[] settingsId = i == 0 ? FunctionSettingsTemplate.sFitFunctionSettings : FunctionSettingsTemplate.sMathFunctionSettings;
			
			//all child functions
			for (int j = 0; j < fitFunctionIds.length; j++)
			{
				// Captured per row so that row's getView knows whether to show the settings arrow.
				final boolean has 		= settingsId[j];
				
				//ContentView
				NLevelItem functionItem = new NLevelItem(new FunctionsItemObject(res.getString(fitFunctionIds[j])), sectionItem, new NLevelView()
				{
					@Override
					public View getView(final NLevelItem item)
					{
						View view = inflater.inflate(R.layout.settings_list_section_custom_content, null);
						
						TextView title = (TextView) view.findViewById(R.id.title);
						String strTitle = ((FunctionsItemObject) item.getWrappedObject()).getName();
						title.setText( strTitle );
						Log.d("_FUNCTION_", "ROW: "+strTitle);
						ImageView arrowImg = (ImageView) view.findViewById(R.id.arrow_icon);
						// hasSettings is only written here, when the row's view is drawn, and
						// onItemClick reads it later to decide whether a tap applies the function.
						if ( has )
						{
							((FunctionsItemObject)item.getWrappedObject()).setHasSettings( true );
							arrowImg.setVisibility(View.VISIBLE);
							arrowImg.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_function_settings));
							// The row is disabled so that settings are reached through the arrow's
							// click listener rather than the row's item click.
							view.setEnabled(false);
							
							arrowImg.setOnClickListener( new View.OnClickListener() 
							{
								
								@Override
								public void onClick(View v) 
								{
									// Example: the polynomial row sends id 3 with
									// "name#unit#order#G1", and the add row sends 7 with
									// "name#unit#G1#G2#A#B".
									FunctionSettingsFragment fs = new FunctionSettingsFragment();
							        Bundle argsTemplate = new Bundle();
							        argsTemplate.putInt("EXTRA_FUNCTION_ID", ((FunctionsItemObject)item.getWrappedObject()).functionId() );
							        argsTemplate.putString("EXTRA_FUNCTION_TEMPLATE", functionSettingsTemplate.templateForFunction( ((FunctionsItemObject)item.getWrappedObject()).functionId() ));							        
							        fs.setArguments(argsTemplate);
							        ((MiLABXNavigationActivity)getActivity()).pushFragment(fs, NavigationActivity.animationType.RIGHT_TO_LEFT, false, true, false);
								}
							});							
						}
						else
						{
							((FunctionsItemObject)item.getWrappedObject()).setHasSettings( false );
							arrowImg.setVisibility(View.GONE);
							view.setEnabled(true);
						}
						return view;
					}
				});
				
				((FunctionsItemObject) functionItem.getWrappedObject()).setFunctionResId(fitFunctionIds[j]);
				((FunctionsItemObject) functionItem.getWrappedObject()).setFunctionId(functionId[j]);
				items.add(functionItem);
			}
			
			sectionItem.toggle();
		}
		
		// The adapter receives section and child rows in insertion order, and the click handler
		// reads them back from it by position.
		NLevelAdapter adapter = new NLevelAdapter(items, true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				NLevelItem selectedItem = (NLevelItem) ((NLevelAdapter) listView.getAdapter()).getItem(position);
				NLevelItem parentItem = (NLevelItem) selectedItem.getParent();

				// Section rows have no parent and do nothing; child rows with settings also do
				// nothing here, because their arrow handles them.
				if ( parentItem != null )
				{
					if( ((FunctionsItemObject)selectedItem.getWrappedObject()).isHasSettings() == false )
					{
						Log.d("_FUNCTION_", "Item name: " + ((FunctionsItemObject) selectedItem.getWrappedObject()).getName());
						Log.d("_FUNCTION_", "Parent name: " + ((FunctionsItemObject) parentItem.getWrappedObject()).getName());
						FunctionsItemObject functionObj = (FunctionsItemObject) selectedItem.getWrappedObject();
						// Reads the active experiment's active folder at tap time. The branch's
						// own name and unit are passed for both name arguments and both unit
						// arguments, with 1.0 for the three coefficients, before the calculation
						// is started asynchronously.
						DataBranch branch = DataManager.sharedInstance().getActiveExperiment().getActiveFolder().getFunctionBranch();
						Bundle args = getArguments();
						String template = functionSettingsTemplate.templateForFunction( functionObj.functionId() );						
				        FunctionSettingsFragment.updateNameAndUnitFieldValue( functionObj.functionId(), branch, branch.getBranchName(false), branch.getBranchName(false), branch.getBranchUnit(), branch.getBranchUnit(), 1.0F, 1.0F, 1.0F);
				        DataManager.sharedInstance().getActiveExperiment().functionCalcAsyncTask();
					}
					
				}
			}
		});
	}

	/*
	 * 		OBSERVERS
	 */
	
	private Observer mObserver_SharedPreferencesDidChangedNotification = new Observer()
	{
		@Override
		public void update(Observable observable, Object data)
		{
			// Null data and any key other than the language preference are ignored; non-null data
			// that is not a String throws ClassCastException.
			if( data != null )
			{
				if( ((String)data).compareTo( "MiLABXLanguagePreferenceKey" ) == 0 )
				{
					buildTree();
				}
			}
		}
	};
	
	/*
	 * 		INNER CLASSES
	 */
	
	protected class FunctionsItemObject extends SettingsContentFragment.ItemObject
	{
		/**
		 * Stores the row's title resource id, function id and settings flag beside the inherited
		 * name.
		 */
		private int functionResId;
		/**
		 * Stays false until the row's getView sets it.
		 */
		private boolean hasSettings;
		private int functionId;
		
		public FunctionsItemObject(String name)
		{
			super(name);
			this.name = name;
		}
		
		public void setFunctionId(int functionId)
		{
			this.functionId = functionId;
		}
		
		public void setFunctionResId(int fId)
		{
			this.functionResId = fId;
		}
		
		public void setHasSettings(boolean hasSettings)
		{
			this.hasSettings = hasSettings;
		}
		
		public boolean isHasSettings()
		{
			return hasSettings;
		}
		
		public int functionResId()
		{
			return functionResId;
		}
		
		public int functionId()
		{
			return functionId;
		}
	}
}
