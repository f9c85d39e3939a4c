package fourier.milabx.workspace;

import android.content.res.Configuration;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import fourier.milabx.R;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milab.ui.quickstart.fragment.MiLABXCameraFragment;
import fourier.milab.ui.quickstart.fragment.MiLABXChartFragment;
import fourier.milab.ui.quickstart.fragment.MiLABXMapFragment;
import fourier.milab.ui.quickstart.fragment.MiLABXMetersFragment;
import fourier.milab.ui.quickstart.fragment.MiLABXTableFragment;
import fourier.milabx.workspace.fragments.NotesFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An object of this class handle the layouts
 * of the WorkspaceFragment object.
 *
 */

public class WorkspaceFragmentLayoutManager {
	private static String TAG = WorkspaceFragmentLayoutManager.class.getCanonicalName();
	private View mMainView;
	
	private LinearLayout mCenterLayout;
	
	private LinearLayout mRightLayout;
	private LinearLayout mRightLayout_0;
	private LinearLayout mRightLayout_1;
	private LinearLayout mRightLayout_2;
	private LinearLayout mRightLayout_3;
	private int mOrientation;
	
	private final static int MAX_RIGHT_STACK_SIZE = 4;
	
	private HashMap<LinearLayout, Fragment> mCenterFragmentHash = new HashMap<LinearLayout, Fragment>();
	private int numberOfDisplayedFragments = 0;
	private LinkedHashMap<LinearLayout, Fragment> mRightStack = new LinkedHashMap<LinearLayout, Fragment>();
	private WorkspaceFragment mContainerFragment;
	// The chart, meters, map, table and camera panes are the current program's.
	private MiLABXChartFragment mChartFragment = new MiLABXChartFragment();
	private MiLABXMetersFragment mMetersFragment = new MiLABXMetersFragment();
	private MiLABXMapFragment mMapFragment = new MiLABXMapFragment();
	private NotesFragment mNotesFragment = new NotesFragment();
	private MiLABXTableFragment mTableFragment = new MiLABXTableFragment();
	private MiLABXCameraFragment mCameraFragment = new MiLABXCameraFragment();
	
	/**
	 * Constructor of the WorkspaceFragmentLayoutManager object
	 * @param fragment WorkspaceFragment object that contains the layouts
	 * @param viewGroup View object that contains the layouts
	 */
	public WorkspaceFragmentLayoutManager(WorkspaceFragment fragment, View viewGroup) 
	{
		this.mContainerFragment = fragment;
		mMainView = viewGroup;
		
		mCenterLayout = (LinearLayout)mMainView.findViewById(R.id.center_layout);
		
		mRightLayout = (LinearLayout)mMainView.findViewById(R.id.right_layout);
		mRightLayout.setVisibility(View.GONE);
		
		mRightLayout_0 = (LinearLayout)mMainView.findViewById(R.id.right_layout_0);
		mRightLayout_0.setVisibility(View.GONE);
		mRightLayout_1 = (LinearLayout)mMainView.findViewById(R.id.right_layout_1);
		mRightLayout_1.setVisibility(View.GONE);
		mRightLayout_2 = (LinearLayout)mMainView.findViewById(R.id.right_layout_2);
		mRightLayout_2.setVisibility(View.GONE);
		mRightLayout_3 = (LinearLayout)mMainView.findViewById(R.id.right_layout_3);
		mRightLayout_3.setVisibility(View.GONE);
		
		// The chart fragment always starts in the center, so the displayed count begins at one.
		mCenterFragmentHash.put(mCenterLayout, mChartFragment);
		this.mContainerFragment.getFragmentManager()
			.beginTransaction()
				.replace(R.id.center_layout, mChartFragment)
				.commit();
		numberOfDisplayedFragments++;
	}
	
	/**
	 * Set the User Visible Hint of the chart fragment
	 * @param visible
	 */
	public void setUserVisibleHint(boolean visible){
		
		// Only a true hint is forwarded; a false value leaves the chart fragment's hint unchanged.
		if(visible)
			mChartFragment.setUserVisibleHint(visible);
	}
	
	/**
	 * This method resize the right layouts when one of them is added
	 * or deleted depending on the number of elements currently on the right layouts.
	 */
	private void handleOnSize(){
		
		View view0 = mRightLayout.findViewById(R.id.layout_1);
		View view1 = mRightLayout.findViewById(R.id.layout_2);
		View view2 = mRightLayout.findViewById(R.id.layout_3);	
		View view3 = mRightLayout.findViewById(R.id.layout_4);
		
		List<View> layouts = new ArrayList<View>();
		
		if(view0 != null){
			view0.setVisibility(View.VISIBLE);
			layouts.add(view0);
		}
		
		if(view1 != null){
			view1.setVisibility(View.VISIBLE);
			layouts.add(view1);
		}
		
		if(view2 != null){
			view2.setVisibility(View.VISIBLE);
			layouts.add(view2);
		}
		
		if(view3 != null){
			view3.setVisibility(View.VISIBLE);
			layouts.add(view3);
		}
		
		// With three or four docked fragments only the first found inner view stays visible; with
		// two, the first two stay; with zero or one, all found views stay visible. Views the right
		// layout does not contain are skipped.
		if(mRightStack.size() == 4){
			for (int i = layouts.size()-1; i > 0; i--) {
				layouts.get(i).setVisibility(View.GONE);
			}
		}else if(mRightStack.size() == 3){
			for (int i = layouts.size()-1; i > 0; i--) {
				layouts.get(i).setVisibility(View.GONE);
			}
		}else if(mRightStack.size() == 2){
			for (int i = layouts.size()-1; i > 1; i--) {
				layouts.get(i).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Each button handler toggles its own single fragment instance and then reapplies the
	 * right-side sizing, so the sizing always reflects the stack after the change.
	 */
	public boolean handleChartClick(boolean visible) {
		boolean handleClick = this.handleClick(mChartFragment, visible);
		handleOnSize();
		return handleClick;
	}
	
	public boolean handleTableClick(boolean visible){
		boolean handleClick = this.handleClick(mTableFragment, visible);
		handleOnSize();
		return handleClick;
	}

	public boolean handleMetersClick(boolean visible){
		boolean handleClick = this.handleClick(mMetersFragment, visible);
		handleOnSize();
		return handleClick;
	}
	
	public boolean handleNotesClick(boolean visible){
		boolean handleClick = this.handleClick(mNotesFragment, visible);
		handleOnSize();
		return handleClick;
	}
	
	public boolean handleMapClick(boolean visible){
		boolean handleClick = this.handleClick(mMapFragment, visible);
		handleOnSize();
		return handleClick;
	}
	
	public boolean handleCameraClick(boolean visible){
		boolean handleClick = this.handleClick(mCameraFragment, visible);
		handleOnSize();
		return handleClick;
	}

	/**
	 * Used to handle the click in one of the buttons
	 * @param fragment The fragment that will be added or removed
	 * @param visible If the fragment will be displayed or not
	 * @return boolean indicating if the action was completed successfully or not
	 */
	public boolean handleClick(Fragment fragment, boolean visible) {
		if (visible) {
			// Only a landscape tablet docks extra fragments on the right. Otherwise the chosen
			// fragment replaces the center one: the center map names it, the counters and the
			// right stack are left unchanged.
			// mOrientation starts at 0 and matches landscape only after
			// handleConfigurationChangedEvent has run.
			if (LoggerEventHandler.isTablet(mContainerFragment.getActivity())
					&& mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				
				// At most four fragments can be docked on the right, one per right_layout_N;
				// beyond that the click is refused and the caller gets false.
				if(mRightStack.size() >= MAX_RIGHT_STACK_SIZE )
					return false;
					
				mRightLayout.setVisibility(View.VISIBLE);
				Iterator it = mRightStack.entrySet().iterator();


				LinearLayout auxLayout;
				// Picks the first right slot still GONE, in order 0..3. A slot is GONE exactly
				// when it holds no fragment, so the size check above guarantees a free one. With
				// all four taken, the fallback would reuse slot 3.
				if (mRightLayout_0.getVisibility() == View.GONE)
					auxLayout = mRightLayout_0;
				else if (mRightLayout_1.getVisibility() == View.GONE)
					auxLayout = mRightLayout_1;
				else if (mRightLayout_2.getVisibility() == View.GONE)
					auxLayout = mRightLayout_2;
				else
					auxLayout = mRightLayout_3;

				if (auxLayout == mRightLayout_0) {
					mRightLayout_0.setVisibility(View.VISIBLE);
					this.mContainerFragment.getFragmentManager()
						.beginTransaction()
							.replace(R.id.right_layout_0, fragment)
							.commit();
					mRightStack.put(mRightLayout_0, fragment);
				} else if (auxLayout == mRightLayout_1) {
					mRightLayout_1.setVisibility(View.VISIBLE);
					this.mContainerFragment.getFragmentManager()
							.beginTransaction()
							.replace(R.id.right_layout_1, fragment)
							.commit();
					mRightStack.put(mRightLayout_1, fragment);
				} else if (auxLayout == mRightLayout_2) {
					mRightLayout_2.setVisibility(View.VISIBLE);
					this.mContainerFragment.getFragmentManager()
							.beginTransaction()
							.replace(R.id.right_layout_2, fragment)
							.commit();
					mRightStack.put(mRightLayout_2, fragment);
				} else {
					mRightLayout_3.setVisibility(View.VISIBLE);
					this.mContainerFragment.getFragmentManager()
							.beginTransaction()
							.replace(R.id.right_layout_3, fragment)
							.commit();
					mRightStack.put(mRightLayout_3, fragment);
				}

				// Runs the commit at once so the new fragment is attached before handleOnSize
				// reads the right-hand views.
				this.mContainerFragment.getFragmentManager().executePendingTransactions();
				numberOfDisplayedFragments++;
			} else {
				this.mContainerFragment.getFragmentManager().beginTransaction()
						.replace(R.id.center_layout, fragment).commit();
				mCenterFragmentHash.put(mCenterLayout, fragment);
			}
		} else {
			// The last visible fragment is never removed; the workspace always keeps one on
			// screen.
			if ( numberOfDisplayedFragments == 1 )
				return false;

			if (LoggerEventHandler.isTablet(mContainerFragment.getActivity())) {

				Fragment newFragmentInCenterLayout = null;
				LinearLayout assiociateWithNewLayout = null;

				// The fragment to be removed is not in the center layout.
				if (mCenterFragmentHash.get(mCenterLayout) != fragment) {

					Iterator it = mRightStack.entrySet().iterator();
					while ( it.hasNext() ){
						Map.Entry pair = (Map.Entry)it.next();
						// Clearing the slot's visibility marks it free for the slot search in the
						// add path.
						if (pair.getValue() == fragment) {
							it.remove();
							((LinearLayout) pair.getKey()).setVisibility(View.GONE);
							break;
						}
					}

					this.mContainerFragment.getFragmentManager().beginTransaction().remove(fragment)
							.commit();
					this.mContainerFragment.getFragmentManager().executePendingTransactions();
				} else {

					// Promotes the most recently inserted right-hand entry, since LinkedHashMap
					// keeps insertion order and toArray()[size-1] is the last one put. With an
					// empty stack this index is -1 and throws, so removal from the center relies
					// on at least one right-hand fragment being present.
					Fragment lastRightFragment = (Fragment) mRightStack.values().toArray()[mRightStack.size() - 1];
					LinearLayout lastRightLayout = (LinearLayout) mRightStack.keySet().toArray()[mRightStack.size() - 1];
					if (lastRightFragment == null || lastRightLayout == null)
						return false;

					// The order matters: the center fragment is removed first, then the promoted
					// fragment is removed from its right slot and committed before it is placed in
					// the center, because a fragment cannot be attached to two containers at once.
					this.mContainerFragment.getFragmentManager().beginTransaction().remove(fragment)
							.commit();
					this.mContainerFragment.getFragmentManager().executePendingTransactions();
					newFragmentInCenterLayout = lastRightFragment;
					assiociateWithNewLayout = lastRightLayout;
					this.mContainerFragment.getFragmentManager().beginTransaction()
							.remove(newFragmentInCenterLayout).commit();
					this.mContainerFragment.getFragmentManager().executePendingTransactions();


					this.mContainerFragment.getFragmentManager()
							.beginTransaction()
							.replace(R.id.center_layout,
									newFragmentInCenterLayout).commit();
					this.mContainerFragment.getFragmentManager()
							.executePendingTransactions();
					mCenterFragmentHash.put(mCenterLayout,
							newFragmentInCenterLayout);
					assiociateWithNewLayout.setVisibility(View.GONE);
					mRightStack.remove(assiociateWithNewLayout);
				}
				numberOfDisplayedFragments--;

				// The right container is hidden once the last docked fragment leaves, so the
				// center layout gets the space back.
				if (mRightStack.size() == 0)
					mRightLayout.setVisibility(View.GONE);

			} else {
				this.mContainerFragment.getFragmentManager().beginTransaction()
						.replace(R.id.center_layout, fragment).commit();
			}
		}
		return true;
	}

	/**
	 * This method handles the data if the configuration of the screen
	 * has changed.
	 * @param newConfig The new configuration (portrait or landscape)
	 */
	public void handleConfigurationChangedEvent(int newConfig) {
		
		if(mChartFragment.isDetached())
		{
			//Didn't do anything...
		}else{
			mChartFragment.handleConfigurationChangedEvent(newConfig);
		}
		// The orientation is stored after the chart is notified; later clicks use it to choose
		// docked or center placement.
		mOrientation = newConfig;
	}
	
	// This class cannot be instantiated throw the default constructor. 	
	private WorkspaceFragmentLayoutManager(){}
}
