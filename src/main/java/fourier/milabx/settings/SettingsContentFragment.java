/*
 * Base fragment for a settings detail pane hosted by MiLABXNavigationActivity. onCreateView
 * inflates fragment_settings_content, finds its list view and calls buildTree to fill it. It also
 * turns the left button of the activity's details toolbar into a back button that calls the
 * activity's popDetails(false). buildTree has an empty body here and cleanTree only empties items;
 * both are protected, so a subclass can override them to supply NLevelItem rows.
 */
package fourier.milabx.settings;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import fourier.libui.listview.NLevelListView.NLevelItem;
import fourier.milabx.R;
import fourier.milabx.framework.MiLABXNavigationActivity;
import fourier.milabx.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsContentFragment extends Fragment {

	protected List<NLevelItem> items                     = new ArrayList<NLevelItem>();
	protected View contentView                           = null;
	protected ListView listView                             = null;
	protected MiLABXNavigationActivity mActivity         = null;
	protected SettingsItemFragment settingsItemFragment  = null;

	protected static Fragment mFragment                  = null;

	/**
	 * Both parameters are ignored and the fragment is created without arguments.
	 */
	public static SettingsContentFragment newInstance(String param1, String param2) {
		SettingsContentFragment fragment = new SettingsContentFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Because of this cast the fragment works only inside a MiLABXNavigationActivity; any
		// other host throws ClassCastException.
		mActivity  = (MiLABXNavigationActivity) getActivity();
		Toolbar toolbar = mActivity.getDetailsToolbar();

		contentView = inflater.inflate(R.layout.fragment_settings_content, container, false);
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Returning false leaves touches unconsumed, so they pass on to other handlers.
				return false;
			}
		});
		
		contentView.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
			}
		});
		
		listView = (ListView) contentView.findViewById( R.id.listView);
		if( listView != null){
			// Lets focusable widgets inside list rows take focus instead of the row itself.
			listView.setItemsCanFocus( true);
			// buildTree runs only when the inflated layout contains the listView id.
			buildTree();
		}

		ImageButton actionLeftHomeImageButton = (ImageButton) toolbar.findViewById(R.id.main_toolbar_left_button);
		actionLeftHomeImageButton.setBackgroundDrawable( getResources().getDrawable(R.drawable.theme_light_back_button));
		toolbar.findViewById(R.id.main_toolbar_left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.popDetails( false);
			}
		});
		
		return contentView;
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		SystemUtils.GC();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);        

		if( ! isVisibleToUser){
			// mFragment is static, so it is shared by every instance and cleared whenever any
			// instance becomes hidden.
			mFragment                   = null;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	protected void buildTree(){
	}

	protected void cleanTree(){
		items.clear();
	}
	
	/**
	 * As an inner class, each ItemObject keeps a reference to its enclosing fragment.
	 */
	public class ItemObject{
		protected String name;
		
		public ItemObject( String name){
			this.name = name;
		}
		
		public String getName(){
			return name;
		}
	}
}
