/*
 * Builds the experiment-setup screen for the workbook's active setup, which it reads and writes
 * through the MiLABXWorkbookBuilder singleton. A spinner picks the sampling type; its position is
 * stored straight into sampling_type, and every change rebuilds the rows of a multi-level list.
 * The DataProvider decides which rows exist for that type, and the ListAdapter draws each row by
 * matching its name against string resources and writes the user's choices back into the setup.
 * The hours, minutes and seconds fields are shared by the duration pickers and by the Duration
 * row. A header and a distance field appear only for event-based timing and are refreshed by
 * notifyInfoLayout.
 */
package fourier.milab.ui.workbook.fragment.setup;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.talvatra.lab_mate.CSensorsInfo;
import com.talvatra.lab_mate.EnumExperimentRate;

import fourier.libui.listview.MultiLevelListView.ItemInfo;
import fourier.libui.listview.MultiLevelListView.MultiLevelListAdapter;
import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.pickerview.PickerView;
import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;
import fourier.milab.ui.common.activity.MultiLevelListDataProvider;
import fourier.milab.ui.common.data.BaseItemObject;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.DialogUtils;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.database.MiLABXWorkbookBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Every read and write below goes to MiLABXWorkbookBuilder.getInstance().getActiveSetup(), and
 * onCreate makes sure that setup exists before any view is built.
 */
public class MiLABXExperimentSetupFragment extends Fragment {
	private static final String TAG = MiLABXExperimentSetupFragment.class.getSimpleName();

	/**
	 * Must be set before setListAdapter runs, because setListAdapter does nothing while this is
	 * null and the adapter forwards its child and expand queries here.
	 */
	private DataProvider dataProvider_ExperimentType;
	/**
	 * Set inside setListAdapter during onCreateView; it stays null until then, which is why
	 * setUserVisibleHint checks it.
	 */
	private ListAdapter listView_Adapter;

	/**
	 * Holds the distance field and is shown only for the velocity and acceleration timing kinds.
	 */
	private LinearLayout linearLayout_Info;
	private LinearLayout linearLayout_Header;
	/**
	 * Every edit is parsed into timing_width_or_distance of the active setup.
	 */
	private EditText editText_Distance;

	private MultiLevelListView listView_ExperimentType;
	private NiceSpinner spinner_ExperimentTYpe;

	/**
	 * The active duration split into parts, kept in step with the three pickers; each picker
	 * listener rebuilds the total from all three.
	 */
	private int hours = 0, minutes = 0, seconds = 0;
	/**
	 * Choice lists for the pickers, filled once in onCreate; the picker index equals the number,
	 * so the index can be stored as the value.
	 */
	ArrayList<String> list_Hours = new ArrayList<>(), list_Minutes = new ArrayList<>(), list_Seconds = new ArrayList<>();

	/**
	 * Order matters: the selected position is used directly as sampling_type, so the entries must
	 * line up with the sampling type constants.
	 */
	private List<String> dataSet_Spinner = new ArrayList<>();

	/**
	 * Supplies the top-level rows for the current sampling type and answers the child and expand
	 * questions that ListAdapter passes on.
	 */
	private class DataProvider implements MultiLevelListDataProvider {
		private List<BaseItemObject> dataSource_Sensors = new ArrayList<>();

		DataProvider() { }

		@Override
		public List<BaseItemObject> getSubItems(BaseItemObject baseItemObject) {
			return baseItemObject.children();
		}

		@Override
		public boolean isExpandable(BaseItemObject baseItemObject) {
			// A row can expand only when it has children, which in practice means the Duration row
			// in edit mode.
			return baseItemObject.getChildrenCount() != 0;
		}

		@Override
		public List<BaseItemObject> dataSource() {
			// The same list instance is cleared and refilled on each call, so any earlier
			// reference to it now sees the new rows.
			dataSource_Sensors.clear();

			// The type is read again on every call, so calling this after sampling_type changes
			// gives the rows for the new type.
			int wb_experiment_type = MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_type;

			// sampling types: 0 = automatic, 1 = manual, 2 = triggered, otherwise event based timing
			if (wb_experiment_type == ExperimentSharedPreferences.AUTOSAMPLING_TYPE) {
				ItemObject itemObject 	= new ItemObject(null, getString(R.string.xAxisTitle));
				dataSource_Sensors.add(itemObject);

				itemObject = new ItemObject(null, getString(R.string.Rate));
				dataSource_Sensors.add(itemObject);

				itemObject = new ItemObject(null, getString(R.string.Duration));
				dataSource_Sensors.add(itemObject);

				// The picker child with an empty name is added only in edit mode, so a read-only
				// workbook has nothing to expand under Duration.
				if( MiLABXWorkbookBuilder.getInstance().mIsWorkbookEditEnabled ) {
					itemObject.addChild(new ItemObject(itemObject, ""));
				}

				itemObject = new ItemObject(null, getString(R.string.SampleNumber));
				dataSource_Sensors.add(itemObject);
			}
			else if (wb_experiment_type == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
				ItemObject itemObject 	= new ItemObject(null, getString(R.string.xAxisTitle));
				dataSource_Sensors.add(itemObject);
			}
			else if (wb_experiment_type == ExperimentSharedPreferences.TRIGGEREDSAMPLING_TYPE) {
				ItemObject itemObject = new ItemObject(null, getString(R.string.Base_on));
				dataSource_Sensors.add(itemObject);

				itemObject = new ItemObject(null, getString(R.string.Start_Sampling));
				dataSource_Sensors.add(itemObject);

				itemObject = new ItemObject(null, getString(R.string.Rate));
				dataSource_Sensors.add(itemObject);

				itemObject = new ItemObject(null, getString(R.string.Duration));
				dataSource_Sensors.add(itemObject);

				if( MiLABXWorkbookBuilder.getInstance().mIsWorkbookEditEnabled ) {
					itemObject.addChild(new ItemObject(itemObject, ""));
				}

				itemObject = new ItemObject(null, getString(R.string.SampleNumber));
				dataSource_Sensors.add(itemObject);
			}
			else {
				// Event-based timing has two rows: the kind (time, velocity, acceleration) and the
				// gate arrangement that depends on that kind.
				ItemObject itemObject = new ItemObject(null, getString(R.string.app_timing_1));
				dataSource_Sensors.add(itemObject);

				itemObject = new ItemObject(null, getString(R.string.app_timing_2));
				dataSource_Sensors.add(itemObject);
			}



			// The row names are the only key ListAdapter uses to tell rows apart, so they must be
			// the same strings it compares against.
			return dataSource_Sensors;
		}
	}
	/**
	 * A list node whose name serves both as the label shown and as the identity of the row.
	 */
	static class ItemObject extends BaseItemObject {
		String name;
		public ItemObject(BaseItemObject parentItemObject, String name) {
			super(parentItemObject);
			this.name = name;
		}
	}

	public MiLABXExperimentSetupFragment() {
		// Required empty public constructor
	}

	/**
	 * Has to be called before setListAdapter, as onCreateView does.
	 */
	private void setDataProvider(DataProvider dataProvider_ExperimentType) {
		this.dataProvider_ExperimentType = dataProvider_ExperimentType;
	}

	/**
	 * Silently ignored until a data provider exists; it also needs listView_ExperimentType to be
	 * found already, so it only works from onCreateView onward.
	 */
	public void setListAdapter(ListAdapter listAdapter) {
		if(dataProvider_ExperimentType == null) return;
		listView_Adapter = listAdapter;
		listView_ExperimentType.setAdapter(listAdapter);
		// Loads the rows for the current sampling type into the new adapter.
		listView_Adapter.setDataItems(dataProvider_ExperimentType.dataSource());
	}

	public static MiLABXExperimentSetupFragment newInstance() {
		return new MiLABXExperimentSetupFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Guarantees an active setup, so the many getActiveSetup() calls in this class do not see
		// null.
		if( MiLABXWorkbookBuilder.getInstance().getActiveSetup() == null ) {
			MiLABXDBHandler.WorkbookSetup setup = new MiLABXDBHandler.WorkbookSetup();
			// Sets the lowest bit of view_types on the new setup before it is registered with the
			// builder.
			setup.view_types |= 1;

			MiLABXWorkbookBuilder.getInstance().addSetup(getResources(), setup);
		}

		// Splits the stored duration in seconds, e.g. 3725 gives hours 1 (3725 / 3600), minutes 2
		// (125 / 60) and seconds 5 (125 % 60).
		int duration_secs		= MiLABXWorkbookBuilder.getInstance().getActiveSetup().duration;
		hours = duration_secs / 3600;
		minutes = (duration_secs % 3600) / 60;
		seconds = (duration_secs % 3600) % 60;

		// Hours run from "0" to "999", so a picker index from 0 to 999 is also the hour count.
		for (int i = 0; i < 1000; i++)
			list_Hours.add(Integer.toString(i));
		// Minutes and seconds each hold "0" to "60", 61 entries.
		for (int i = 0; i < 61; i++)
			list_Minutes.add(Integer.toString(i));
		for (int i = 0; i < 61; i++)
			list_Seconds.add(Integer.toString(i));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		View view = inflater.inflate(R.layout.fragment_builder_experiment_setup, container, false);


		// The list view must be found before setListAdapter, which attaches the adapter to it.
		listView_ExperimentType = (MultiLevelListView) view.findViewById(R.id.listView_ExperimentType);

		listView_ExperimentType.getListView().setDivider(null);
		// A transparent cache colour hint stops list rows from being drawn with a solid background
		// while scrolling.
		listView_ExperimentType.getListView().setCacheColorHint(0);

		// The provider is set first because setListAdapter returns early without one.
		setDataProvider(new DataProvider());
		setListAdapter(new ListAdapter());

		spinner_ExperimentTYpe = (NiceSpinner) view.findViewById(R.id.spinner_ExperimentType);

		// Cleared first so that building the view again does not add the four entries twice.
		dataSet_Spinner.clear();
		dataSet_Spinner.add(getString(R.string.Auto_Sampling));
		dataSet_Spinner.add(getString(R.string.Manual_Sampling));
		dataSet_Spinner.add(getString(R.string.Triggered_Sampling));
		dataSet_Spinner.add(getString(R.string.Event_Based_Time_Measuring));

		// In read-only mode the type cannot be changed.
		if (MiLABXWorkbookBuilder.getInstance().mIsWorkbookEditEnabled) {
			spinner_ExperimentTYpe.setEnabled(true);
		} else {
			spinner_ExperimentTYpe.setEnabled(false);
		}

		spinner_ExperimentTYpe.attachDataSource(dataSet_Spinner);
		// Shows the stored type by using sampling_type directly as the spinner index.
		spinner_ExperimentTYpe.setSelectedIndex(MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_type);
		spinner_ExperimentTYpe.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only a real change is handled, so picking the current type again leaves the rows
				// and the layout as they are.
				if (position != MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_type) {
							// event based timing run
							if (position == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
								// Event-based timing needs photogates: with none chosen, the
								// spinner goes back to the old type and an alert is shown.
								int num_sensors = MiLABXWorkbookBuilder.getInstance().getActiveSetup().getNumberPhotogateSensors();

								if (num_sensors == 0) {//alert and return to current selection
									spinner_ExperimentTYpe.setSelectedIndex(MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_type);

									Dialog alert = DialogUtils.createAlertWithOneButton(getActivity(), getString(R.string.app_name), getString(R.string.photogate_run_but_not_photogates_chosen), getString(R.string.app_install), null);
									if (alert != null && !alert.isShowing()) {
										alert.show();
									}

									return;
								}
								else if( num_sensors != MiLABXWorkbookBuilder.getInstance().getActiveSetup().workbookMeasurements.size()) {
									// This branch is taken when some chosen measurements are not
									// photogates; it reverts the same way with a different
									// message, so event-based timing is accepted only when every
									// measurement is a photogate.
									spinner_ExperimentTYpe.setSelectedIndex(MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_type);

									Dialog alert = DialogUtils.createAlertWithOneButton(getActivity(), getString(R.string.app_name), getString(R.string.photogate_run_but_not_only_photogates_chosen), getString(R.string.app_install), null);
									if (alert != null && !alert.isShowing()) {
										alert.show();
									}

									return;
								}
						}

						// The type is stored before dataSource runs, because dataSource reads
						// sampling_type to choose the rows.
						MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_type = position;
						listView_Adapter.setDataItems(dataProvider_ExperimentType.dataSource());

						// Shows or hides the timing header to match the new type.
						notifyInfoLayout();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Both panels start hidden; notifyInfoLayout at the end of this method decides what is
		// shown.
		linearLayout_Header = (LinearLayout) view.findViewById(R.id.layout_Header);
		linearLayout_Header.setVisibility(View.GONE);
		linearLayout_Info = (LinearLayout) view.findViewById(R.id.layout_Info);
		linearLayout_Info.setVisibility(View.GONE);

		editText_Distance = (EditText) linearLayout_Info.findViewById(R.id.editText_Distance);
		// Accepts only positive decimal input, since no signed flag is set.
		editText_Distance.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		editText_Distance.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// The text is parsed with the locale's rules; if it cannot be parsed the
					// exception is swallowed and the earlier distance is kept.
					MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing_width_or_distance = AppUtils.ParseFloatLocale(s.toString());
				}
				catch (Exception e){}
			}
		});

		// Runs after the header, info panel and distance field are found, since it uses all of
		// them.
		notifyInfoLayout();

		return view;
	}

	/**
	 * Shows the header and a picture for the current timing1 kind only when the type is
	 * event-based; the distance panel is shown only for the velocity and acceleration kinds.
	 */
	private void notifyInfoLayout() {
		// event based timing run
		if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_type == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
			linearLayout_Header.setVisibility(View.VISIBLE);
			linearLayout_Info.setVisibility(View.GONE);
			// The picture view is looked up on each call, inside the header.
			ImageView imageView = linearLayout_Header.findViewById(R.id.imageView_Info);

			// Each pure time kind only changes the picture and leaves the distance panel hidden.
			if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() )
				imageView.setImageResource(R.drawable.ic_one_gate_time_velocity);
			else if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() )
				imageView.setImageResource(R.drawable.between_gates);
			else if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal() )
				imageView.setImageResource(R.drawable.pendulum);
			else if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal() ||
					MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
					MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() ) {
				linearLayout_Info.setVisibility(View.VISIBLE);
				// Writing the text fires the distance watcher, which parses it and stores the same
				// value back in timing_width_or_distance.
				editText_Distance.setText(String.valueOf(MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing_width_or_distance));

				if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() )
					imageView.setImageResource(R.drawable.ic_one_gate_time_velocity);
				else if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() )
					imageView.setImageResource(R.drawable.between_gates);
				else if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal() )
					imageView.setImageResource(R.drawable.collision);
			}
			else if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal() ||
				MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal()) {
				// The acceleration kinds also show the distance field, filled from the stored
				// value.
				linearLayout_Info.setVisibility(View.VISIBLE);
				editText_Distance.setText(String.valueOf(MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing_width_or_distance));
				if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal() )
					imageView.setImageResource(R.drawable.ic_one_gate_acceleration);
				else if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal() )
					imageView.setImageResource(R.drawable.between_gates);

			}
		}
		else {
			// Any non-event type hides both panels.
			linearLayout_Header.setVisibility(View.GONE);
			linearLayout_Info.setVisibility(View.GONE);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This may be called before onCreateView, so a missing adapter is skipped.
		if (isVisibleToUser && listView_Adapter != null) {
			notifyDataSetChaged();
		}
	}

	/**
	 * Needs the adapter set by onCreateView, since it is used without a check.
	 */
	public void notifyDataSetChaged() {
		listView_Adapter.notifyDataSetChanged();
	}

	/**
	 * Draws each row according to the current sampling type and, for nested rows, the level;
	 * listeners attached here write straight into the active setup.
	 */
	private class ListAdapter extends MultiLevelListAdapter {
		@Override
		public List<?> getSubObjects(Object object) {
			return dataProvider_ExperimentType.getSubItems((BaseItemObject) object);
		}

		@Override
		public boolean isExpandable(Object object) {
			return dataProvider_ExperimentType.isExpandable((BaseItemObject) object);
		}

		@Override
		public boolean isForceExpand(Object object) {
			// Rows never expand by themselves; only the user opens the Duration picker.
			return false;
		}

		/**
		 * Recycled views keep the state of the row they last showed, so every widget is reset to
		 * hidden or default here before the row's own parts are shown again.
		 */
		@Override
		public View getViewForObject(int pos, Object object, View convertView, ItemInfo itemInfo) {
			Resources res = getContext().getResources();
			ViewHolder holder;

			View returnVal = null;
			// A holder is made only for a fresh view; reused views bring their holder in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				// The inflated row has no parent, so no layout params from a parent are applied at
				// inflate time.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.settings_list_section_custom_content, null);
				holder.view_Content = convertView;
				holder.view_Content.setBackgroundResource(R.drawable.card_background_sensor_group);

				convertView.setTag(holder);

				/** Hide arrow (expand/collapse) button!!*/
				ImageView arrowIcon = (ImageView) holder.view_Content.findViewById(R.id.arrow_icon);
				// The arrow is hidden by default; only the Duration row shows it again.
				arrowIcon.setVisibility(View.GONE);
				arrowIcon.setPadding(11, 10, 0, 10);
			}

			returnVal = convertView;
			holder = (ViewHolder) convertView.getTag();

			// A reused view with no holder in its tag is returned as it is.
			if (holder == null)
				return returnVal;

			holder.view_Content.setEnabled(MiLABXWorkbookBuilder.getInstance().mIsWorkbookEditEnabled);
			holder.view_Content.setPadding(5, 0, 5, 0);

			final ItemObject itemObject = (ItemObject) object;
			holder.itemObject 			= itemObject;


			// The picker is hidden and the normal content shown; only a level-1 row swaps them.
			final View pickView = holder.view_Content.findViewById(R.id.picker);
			pickView.setVisibility(View.GONE);
			holder.view_Content.findViewById(R.id.layout_Inside).setVisibility(View.VISIBLE);



			holder.view_Content.setEnabled(MiLABXWorkbookBuilder.getInstance().mIsWorkbookEditEnabled);
			pickView.setEnabled(MiLABXWorkbookBuilder.getInstance().mIsWorkbookEditEnabled);

			// The second spinner is hidden twice, first through the holder's view and then through
			// convertView, which is the same view.
			holder.view_Content.findViewById(R.id.spinner_Other).setVisibility(View.GONE);
			NiceSpinner spinnerOther = (NiceSpinner) convertView.findViewById(R.id.spinner_Other);
			if( spinnerOther != null )
				spinnerOther.setVisibility(View.GONE);

			final NiceSpinner spinnerCommon = (NiceSpinner) holder.view_Content.findViewById(R.id.spinner_Common);
			spinnerCommon.setVisibility(View.GONE);
			spinnerCommon.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
			spinnerCommon.setGravity(Gravity.START);
			spinnerCommon.setEnabled(MiLABXWorkbookBuilder.getInstance().mIsWorkbookEditEnabled);


			// The title shows the row name, which is also the key the branches below compare
			// against.
			TextView title = (TextView) holder.view_Content.findViewById(R.id.title);
			title.setText(itemObject.name);

			TextView details = (TextView) holder.view_Content.findViewById(R.id.details);
			details.setVisibility(View.GONE);

			title.setTextColor(Color.BLACK);
			details.setTextColor(Color.DKGRAY);

			title.setAllCaps(false);

			final EditText editText = (EditText) holder.view_Content.findViewById(R.id.edit);
			editText.setVisibility(View.GONE);

			ImageView arrowIcon = (ImageView) holder.view_Content.findViewById(R.id.arrow_icon);
			arrowIcon.setVisibility(View.GONE);

			// Chooses which widgets each row shows and which setup field it edits, first by
			// sampling type and then by row name or level.
			int wb_experiment_type = MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_type;
			// automatic sampling
			if( wb_experiment_type == ExperimentSharedPreferences.AUTOSAMPLING_TYPE ) {
				// Level 0 is a top-level row; level 1 is the picker child under Duration.
				if( itemInfo.getLevel() == 0) {
					// The names are compared with exact string equality against the same resources
					// that DataProvider used.
					if( itemObject.name.compareTo(getString(R.string.xAxisTitle)) == 0 ) {
						spinnerCommon.setVisibility(View.VISIBLE);

						// Entry 0 is Time and each workbook measurement follows in order, so
						// xaxis_sensor_index 0 means time and k means the k-th measurement.
						List<String> dataSet = new ArrayList<>();
						dataSet.add(getString(R.string.Time));
						for( Integer measureNo: MiLABXWorkbookBuilder.getInstance().getActiveSetup().workbookMeasurements) {
							dataSet.add(CSensorsInfo.getInstance().getWorkbookMeasurementName(measureNo));
						}

						spinnerCommon.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
						spinnerCommon.setGravity(Gravity.END);
						spinnerCommon.attachDataSource(dataSet);

						// The stored index is clamped to the last entry, e.g. two measurements
						// give 3 entries, so a stored 5 shows entry 2.
						spinnerCommon.setSelectedIndex(Math.min(dataSet.size() - 1, MiLABXWorkbookBuilder.getInstance().getActiveSetup().xaxis_sensor_index));
						spinnerCommon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								// Stores the position as given, without refreshing other rows.
								MiLABXWorkbookBuilder.getInstance().getActiveSetup().xaxis_sensor_index = position;
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
					}
					else if( itemObject.name.compareTo(getString(R.string.Rate)) == 0 ) {
						spinnerCommon.setVisibility(View.VISIBLE);

						// If no rates are offered the row is returned with the spinner shown but
						// nothing attached.
						final List<String> dataSet = AppUtils.eliminateWorkbookRates();
						if( dataSet.size() == 0 )
							return returnVal;

						spinnerCommon.attachDataSource(dataSet);
						// The list runs in reverse rate order: index = size - sampling_rate,
						// clamped to the last entry, e.g. 5 entries and rate 2 give index 3, and a
						// rate of 0 would give 5, clamped to 4.
						spinnerCommon.setSelectedIndex(Math.min(dataSet.size() - 1, dataSet.size() - MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_rate));

						spinnerCommon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								// The inverse of the index mapping: position 3 in a 5-entry list
								// stores rate 2.
								MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_rate = dataSet.size() - position;
								// The refresh updates the Sample number row, which depends on the
								// rate.
								listView_Adapter.notifyDataSetChanged();
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
						spinnerCommon.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
						spinnerCommon.setGravity(Gravity.END);
					}
					else if( itemObject.name.compareTo(getString(R.string.Duration)) == 0 ) {
						/** duration in seconds */
						details.setVisibility(View.VISIBLE);
						// The stored duration is shown as a plain count of seconds.
						details.setText(String.valueOf(MiLABXWorkbookBuilder.getInstance().getActiveSetup().duration));

						// The arrow only works in edit mode, the same condition under which
						// DataProvider adds the picker child.
						if( MiLABXWorkbookBuilder.getInstance().mIsWorkbookEditEnabled ) {
							arrowIcon.setVisibility(View.VISIBLE);
							arrowIcon.setEnabled(true);
						}
						else {
							arrowIcon.setVisibility(View.INVISIBLE);
							arrowIcon.setEnabled(false);
						}

						// Up when the picker is open, down when it is closed, tinted with the
						// primary colour either way.
						if( itemInfo.isExpanded() ) {

							arrowIcon.setImageDrawable(res.getDrawable(R.drawable.ic_arrow_drop_up_white_24dp));
							Drawable wrappedDrawable = DrawableCompat.wrap(arrowIcon.getDrawable());
							DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.colorPrimary));
						} else {

							arrowIcon.setImageDrawable(res.getDrawable(R.drawable.ic_arrow_drop_down_white_24dp));
							Drawable wrappedDrawable = DrawableCompat.wrap(arrowIcon.getDrawable());
							DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.colorPrimary));
						}

						// Fixed 45 by 45 pixel size for the arrow, in pixels and not dp.
						ViewGroup.LayoutParams params = arrowIcon.getLayoutParams();
						params.height = 45;
						params.width = 45;
						arrowIcon.setLayoutParams(params);

						details.setTextColor(getResources().getColor(R.color.app_primary_color));

					}
					else if( itemObject.name.compareTo(getString(R.string.SampleNumber)) == 0 ) {
						details.setVisibility(View.VISIBLE);
						// Sample count = duration × samples per second, cut to an int, e.g. 10 s
						// at 100 samples per second shows 1000.
						float samples_sec = ExperimentSharedPreferences.rateInSamplesPerSecond(EnumExperimentRate.fromValue(MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_rate));
						details.setText(String.valueOf((int) (MiLABXWorkbookBuilder.getInstance().getActiveSetup().duration * samples_sec)));
					}
				}
				else if( itemInfo.getLevel() == 1) {
					// The picker child hides the normal content and shows three pickers for hours,
					// minutes and seconds.
					holder.view_Content.findViewById(R.id.layout_Inside).setVisibility(View.GONE);
					pickView.setVisibility(View.VISIBLE);
					((TextView) pickView.findViewById(R.id.options1Title)).setText(res.getString(R.string.pickerview_hours));
					((TextView) pickView.findViewById(R.id.options2Title)).setText(res.getString(R.string.pickerview_minutes));
					((TextView) pickView.findViewById(R.id.options3Title)).setText(res.getString(R.string.pickerview_seconds));

					final PickerView pickHours = ((PickerView) pickView.findViewById(R.id.picker_value_0));
					pickHours.setVisibility(View.VISIBLE);
					final PickerView pickMins = ((PickerView) pickView.findViewById(R.id.picker_value_1));
					pickMins.setVisibility(View.VISIBLE);
					final PickerView pickSecs = ((PickerView) pickView.findViewById(R.id.picker_value_2));
					pickSecs.setVisibility(View.VISIBLE);

					// The limit comes from the rate stored in shared preferences, not from the
					// workbook setup's sampling_rate.
					int maxSecondsAllowed = AppUtils.getMaxSecondsForCurrentRate(ExperimentSharedPreferences.sharedInstance().getRate());
					// If the fields go over the limit they are set to the limit itself, e.g. a
					// limit of 7200 gives 2, 0, 0; the stored duration is not changed here.
					if (hours * 3600 + minutes * 60 + seconds > maxSecondsAllowed) {
						hours = maxSecondsAllowed / 3600;
						minutes = (maxSecondsAllowed % 3600) / 60;
						seconds = (maxSecondsAllowed % 3600) % 60;
					}

					// The list index is the number itself, so the fields can be used directly as
					// selections.
					pickHours.setSelections(list_Hours, hours);
					pickMins.setSelections(list_Minutes, minutes);
					pickSecs.setSelections(list_Seconds, seconds);


					pickHours.setOnPickChangeListener(new PickerView.OnPickerListener() {
						@Override
						public void onPicking(int Position) {

						}

						@Override
						public void onPicked(int position) {
							// Picking the current value again does nothing.
							if (hours == position)
								return;
							hours = position;
							// The total is built from all three shared fields, e.g. 0 h, 1 min, 30
							// s gives 90.
							int time_secs = seconds + minutes * 60 + hours * 3600;
							// A total of zero is not stored, but the field keeps the new value, so
							// the next pick adds to it.
							if (time_secs == 0)
								return;

							// Storing and refreshing updates the Duration and Sample number rows
							// above the picker.
							MiLABXWorkbookBuilder.getInstance().getActiveSetup().duration = time_secs;
							listView_Adapter.notifyDataSetChanged();
						}
					});
					pickMins.setOnPickChangeListener(new PickerView.OnPickerListener() {
						@Override
						public void onPicking(int Position) {

						}

						@Override
						public void onPicked(int position) {
							if (minutes == position)
								return;
							minutes = position;
							int time_secs = seconds + minutes * 60 + hours * 3600;
							if (time_secs == 0)
								return;

							MiLABXWorkbookBuilder.getInstance().getActiveSetup().duration = time_secs;
							listView_Adapter.notifyDataSetChanged();
						}
					});
					pickSecs.setOnPickChangeListener(new PickerView.OnPickerListener() {
						@Override
						public void onPicking(int Position) {

						}

						@Override
						public void onPicked(int position) {
							if (seconds == position)
								return;
							seconds = position;
							int time_secs = seconds + minutes * 60 + hours * 3600;
							if (time_secs == 0)
								return;

							MiLABXWorkbookBuilder.getInstance().getActiveSetup().duration = time_secs;
							listView_Adapter.notifyDataSetChanged();
						}
					});
				}
			// manual sampling
			} else if( wb_experiment_type == ExperimentSharedPreferences.MANUALSAMPLING_TYPE ) {
				// Manual sampling has only the x-axis row, so no level or name check is needed
				// here.
				spinnerCommon.setVisibility(View.VISIBLE);

				// Same layout as the automatic x-axis list: Time first, then each measurement,
				// with the index clamped to the last entry.
				List<String> dataSet = new ArrayList<>();
				dataSet.add(getString(R.string.Time));
				for( Integer measureNo: MiLABXWorkbookBuilder.getInstance().getActiveSetup().workbookMeasurements) {
					dataSet.add(CSensorsInfo.getInstance().getWorkbookMeasurementName(measureNo));
				}
				spinnerCommon.attachDataSource(dataSet);

				spinnerCommon.setSelectedIndex(Math.min(dataSet.size() - 1, MiLABXWorkbookBuilder.getInstance().getActiveSetup().xaxis_sensor_index));
				spinnerCommon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						MiLABXWorkbookBuilder.getInstance().getActiveSetup().xaxis_sensor_index = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

			// triggered sampling
			} else if( wb_experiment_type == ExperimentSharedPreferences.TRIGGEREDSAMPLING_TYPE ) {

				// The triggered rows follow the automatic ones, with the Base on and Start
				// sampling rows added in front.
				if( itemInfo.getLevel() == 0) {
					if( itemObject.name.compareTo(getString(R.string.Base_on)) == 0 ) {
						spinnerCommon.setVisibility(View.VISIBLE);

						// The list holds a single prompt entry, so the clamp below always selects
						// index 0.
						List<String> dataSet = new ArrayList<>();
						dataSet.add(getString(R.string.choose_sensor));
						spinnerCommon.attachDataSource(dataSet);

						// The stored based_on value is clamped, so any stored value selects the
						// single entry.
						spinnerCommon.setSelectedIndex(Math.min(dataSet.size() - 1, MiLABXWorkbookBuilder.getInstance().getActiveSetup().based_on));
						spinnerCommon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								MiLABXWorkbookBuilder.getInstance().getActiveSetup().based_on = position;
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
					}
					else if( itemObject.name.compareTo(getString(R.string.Start_Sampling)) == 0 ) {
						spinnerCommon.setVisibility(View.VISIBLE);

						// Index 0 is Above and 1 is Below; that index is stored as
						// start_sampling_trigger.
						List<String> dataSet = new ArrayList<>();
						dataSet.add(getString(R.string.Above));
						dataSet.add(getString(R.string.Below));

						spinnerCommon.attachDataSource(dataSet);

						// Stored values above 1 are clamped to Below.
						spinnerCommon.setSelectedIndex(Math.min(dataSet.size() - 1, MiLABXWorkbookBuilder.getInstance().getActiveSetup().start_sampling_trigger));
						spinnerCommon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								MiLABXWorkbookBuilder.getInstance().getActiveSetup().start_sampling_trigger = position;
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});

						// The text field next to the trigger spinner is shown for this row.
						editText.setVisibility(View.VISIBLE);
						editText.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {

							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {

							}

							@Override
							public void afterTextChanged(Editable s) {
							}
						});
					}
					else if( itemObject.name.compareTo(getString(R.string.Rate)) == 0 ) {
						spinnerCommon.setVisibility(View.VISIBLE);

						// Uses the same reversed rate mapping as the automatic branch, index =
						// size - sampling_rate.
						final List<String> dataSet = AppUtils.eliminateWorkbookRates();
						spinnerCommon.attachDataSource(dataSet);
						spinnerCommon.setSelectedIndex(Math.min(dataSet.size() - 1, dataSet.size() - MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_rate));
						spinnerCommon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								// Stores the inverse mapping and refreshes, so Sample number
								// follows the new rate.
								MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_rate = dataSet.size() - position;
								listView_Adapter.notifyDataSetChanged();
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
					}
					else if( itemObject.name.compareTo(getString(R.string.Duration)) == 0 ) {
						/** duration in seconds */
						details.setVisibility(View.VISIBLE);
						// The duration is again shown in raw seconds.
						details.setText(String.valueOf(MiLABXWorkbookBuilder.getInstance().getActiveSetup().duration));

						if( MiLABXWorkbookBuilder.getInstance().mIsWorkbookEditEnabled ) {
							arrowIcon.setVisibility(View.VISIBLE);
							arrowIcon.setEnabled(true);
						}
						else {
							arrowIcon.setVisibility(View.INVISIBLE);
							arrowIcon.setEnabled(false);
						}

						// This branch uses separate blue up and down arrow images and no tint.
						if( itemInfo.isExpanded() ) {

							arrowIcon.setImageDrawable(res.getDrawable(R.drawable.ic_cell_arrow_up_blue));
						} else {

							arrowIcon.setImageDrawable(res.getDrawable(R.drawable.ic_cell_arrow_down_blue));
						}

					}
					else if( itemObject.name.compareTo(getString(R.string.SampleNumber)) == 0 ) {
						details.setVisibility(View.VISIBLE);
						// Same sample count formula as the automatic branch, duration × samples
						// per second cut to an int.
						float samples_sec = ExperimentSharedPreferences.rateInSamplesPerSecond(EnumExperimentRate.fromValue(MiLABXWorkbookBuilder.getInstance().getActiveSetup().sampling_rate));
						details.setText(String.valueOf((int) (MiLABXWorkbookBuilder.getInstance().getActiveSetup().duration * samples_sec)));
					}
				}
				else if( itemInfo.getLevel() == 1) {
					// The same three-picker child as in automatic mode, sharing the hours, minutes
					// and seconds fields.
					holder.view_Content.findViewById(R.id.layout_Inside).setVisibility(View.GONE);
					pickView.setVisibility(View.VISIBLE);
					((TextView) pickView.findViewById(R.id.options1Title)).setText(res.getString(R.string.pickerview_hours));
					((TextView) pickView.findViewById(R.id.options2Title)).setText(res.getString(R.string.pickerview_minutes));
					((TextView) pickView.findViewById(R.id.options3Title)).setText(res.getString(R.string.pickerview_seconds));

					final PickerView pickHours = ((PickerView) pickView.findViewById(R.id.picker_value_0));
					pickHours.setVisibility(View.VISIBLE);
					final PickerView pickMins = ((PickerView) pickView.findViewById(R.id.picker_value_1));
					pickMins.setVisibility(View.VISIBLE);
					final PickerView pickSecs = ((PickerView) pickView.findViewById(R.id.picker_value_2));
					pickSecs.setVisibility(View.VISIBLE);

					int maxSecondsAllowed = AppUtils.getMaxSecondsForCurrentRate(ExperimentSharedPreferences.sharedInstance().getRate());
					// Here the limit is checked against the duration kept in shared preferences
					// rather than against the three fields.
					if (ExperimentSharedPreferences.sharedInstance().getDuration() > maxSecondsAllowed) {
						hours = maxSecondsAllowed / 3600;
						minutes = (maxSecondsAllowed % 3600) / 60;
						seconds = (maxSecondsAllowed % 3600) % 60;
					}

					pickHours.setSelections(list_Hours, hours);
					pickMins.setSelections(list_Minutes, minutes);
					pickSecs.setSelections(list_Seconds, seconds);


					pickHours.setOnPickChangeListener(new PickerView.OnPickerListener() {
						@Override
						public void onPicking(int Position) {

						}

						@Override
						public void onPicked(int position) {
							// These listeners work like the automatic ones: the same position is
							// ignored, a zero total is not stored, and anything else becomes the
							// setup duration.
							if (hours == position)
								return;
							hours = position;
							int time_secs = seconds + minutes * 60 + hours * 3600;
							if (time_secs == 0)
								return;

							MiLABXWorkbookBuilder.getInstance().getActiveSetup().duration = time_secs;
							listView_Adapter.notifyDataSetChanged();
						}
					});
					pickMins.setOnPickChangeListener(new PickerView.OnPickerListener() {
						@Override
						public void onPicking(int Position) {

						}

						@Override
						public void onPicked(int position) {
							if (minutes == position)
								return;
							minutes = position;
							int time_secs = seconds + minutes * 60 + hours * 3600;
							if (time_secs == 0)
								return;

							MiLABXWorkbookBuilder.getInstance().getActiveSetup().duration = time_secs;
							listView_Adapter.notifyDataSetChanged();
						}
					});
					pickSecs.setOnPickChangeListener(new PickerView.OnPickerListener() {
						@Override
						public void onPicking(int Position) {

						}

						@Override
						public void onPicked(int position) {
							if (seconds == position)
								return;
							seconds = position;
							int time_secs = seconds + minutes * 60 + hours * 3600;
							if (time_secs == 0)
								return;

							MiLABXWorkbookBuilder.getInstance().getActiveSetup().duration = time_secs;
							listView_Adapter.notifyDataSetChanged();
						}
					});
				}

			} else if( itemObject.name.compareTo(getString(R.string.app_timing_1)) == 0 ) {
				// The first event row picks the timing kind: time, velocity or acceleration.
				spinnerCommon.setVisibility(View.VISIBLE);

				List<String> dataSet = new ArrayList<>();
				dataSet.add(getString(R.string.Time));
				dataSet.add(getString(R.string.Velocity));
				dataSet.add(getString(R.string.Acceleration));

				// The list order (Time, Velocity, Acceleration) is the shrink index used below.
				spinnerCommon.attachDataSource(dataSet);
				// shrink groups timing1 into time (0), velocity (1) or acceleration (2), which is
				// also the index of that kind in the list.
				int shrink = 0;
				if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() ||
					MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() ||
				    MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal() ) shrink = 0;
				else if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal() ||
						MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
						MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() ) shrink = 1;
				else if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal() ||
						MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal() ) shrink = 2;
				// A timing1 outside all three groups leaves shrink at 0, so Time is shown.
				spinnerCommon.setSelectedIndex(shrink);
				spinnerCommon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// The new timing1 joins the chosen kind with the stored timing2, e.g.
						// position 1 with timing2 1 gives TIMING_TYPE_VELOCITY_TWO_GATES, and
						// timing2 2 or higher gives the third option (pendulum or collision).
						if( position == 0 ) {
							if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing2 == 0 )
								MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 = AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal();
							else if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing2 == 1 )
								MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 = AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal();
							else
								MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 = AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal();
						}
						else if( position == 1 ) {
							if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing2 == 0 )
								MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 = AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal();
							else if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing2 == 1 )
								MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 = AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal();
							else
								MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 = AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal();
						}
						else {
							// Acceleration has only one-gate and two-gate options; any other
							// timing2 leaves timing1 unchanged.
							if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing2 == 0 )
								MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 = AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal();
							else if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing2 == 1 )
								MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 = AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal();
						}

						// The refresh rebuilds the second timing row, whose list depends on the
						// kind just chosen.
						notifyInfoLayout();
						listView_Adapter.notifyDataSetChanged();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
			} else if( itemObject.name.compareTo(getString(R.string.app_timing_2)) == 0 ) {
				// The second event row lists the gate arrangements that fit the current timing1
				// kind.
				spinnerCommon.setVisibility(View.VISIBLE);

				List<String> dataSet = new ArrayList<>();
				// The selection index is timing2, clamped to the last entry; the acceleration list
				// is in reverse order, so its index is flipped below.
				int shrink = MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing2;

				// Time and velocity lists share their first two entries, so timing2 0 and 1 mean
				// one gate and between gates in both.
				if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() ||
						MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() ||
						MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal() ) {
					dataSet.add(getString(R.string.At_one_gate));
					dataSet.add(getString(R.string.Between_gates));
					dataSet.add(getString(R.string.Pendulum));
				} else if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal() ||
						MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
						MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() ) {
					dataSet.add(getString(R.string.At_one_gate));
					dataSet.add(getString(R.string.Between_gates));
					dataSet.add(getString(R.string.Collision));
				} else if( MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal() ||
						MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal() ) {
					// Acceleration lists two gates first, so the index is flipped: timing2 1 (two
					// gates) shows at index 0.
					dataSet.add(getString(R.string.Between_gates));
					dataSet.add(getString(R.string.At_one_gate));
					// The flip turns every value other than 0 into 0.
					shrink = shrink == 0 ? 1 : 0;
				}

				// A timing1 that matches no group leaves the list empty.
				spinnerCommon.attachDataSource(dataSet);
				spinnerCommon.setSelectedIndex(Math.min(dataSet.size() - 1, shrink));
				spinnerCommon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// The spinner position gives timing2 (flipped for acceleration), and
						// timing1 is rebuilt from the current kind and the new timing2.
						int timing1 = MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1;
						if( timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal() ||
								timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal() ) {
							// Flips back: position 0 (Between gates) stores timing2 1 and the
							// two-gate acceleration kind.
							int timing2 = position == 0 ? 1 : 0;
							MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing2 = timing2;
							MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 = timing2 == 0 ? AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATE.ordinal() : AppUtils.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES.ordinal();
						}
						else {
							// For time and velocity the position is timing2 itself, and timing1
							// becomes the matching one-gate, two-gate or third option.
							MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing2 = position;
							if( timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() ||
									timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() ||
									timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal() )
								MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 = position == 0 ? AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE.ordinal() : position == 1 ? AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES.ordinal() : AppUtils.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM.ordinal();
							else if( timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal() ||
									timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() ||
									timing1 == AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() )
								MiLABXWorkbookBuilder.getInstance().getActiveSetup().timing1 = position == 0 ? AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE.ordinal() : position == 1 ? AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES.ordinal() : AppUtils.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION.ordinal();
						}
						// Only the header picture and distance panel need updating; the list
						// contents stay the same because the kind did not change.
						notifyInfoLayout();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
			}



			return returnVal;
		}

		/**
		 * Kept in the row view's tag so a recycled view reaches its content view and current item
		 * without a lookup.
		 */
		private class ViewHolder {
			private View view_Content;
			private ItemObject itemObject;
		}


	}

}
