/*
 * Shows a three-part settings tree (connected sensors, experiment sampling modes, general items)
 * in a multi-level list and acts on taps in it. DataProvider rebuilds a tree of ItemObject nodes
 * from string resources and the LoggerEventHandler connected-sensor list on each dataSource call.
 * ListAdapter draws each node with one of five sub-layouts, picked by the node's level and its
 * parent section. The click listener either chooses a sampling mode or pushes a detail fragment.
 * onCreate registers for preference-change notices and logger events, onDestroy removes the same
 * registrations, and each callback redraws the list.
 */
package fourier.milabx.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumSensorAdapterType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.MeasurementViewParameters;
import com.talvatra.lab_mate.SensorMeasurementParameters;
import com.talvatra.lab_mate.SensorParameters;

import fourier.libui.checkbox.CircleCheckBox;
import fourier.libui.listview.MultiLevelListView.ItemInfo;
import fourier.libui.listview.MultiLevelListView.MultiLevelListAdapter;
import fourier.libui.listview.MultiLevelListView.MultiLevelListView;
import fourier.libui.listview.MultiLevelListView.OnItemClickListener;
import fourier.libui.navigation.template.NavigationActivity;
import fourier.milab.ui.common.activity.settings.MiLABXMeasurementsActivity;
import fourier.milab.ui.common.activity.settings.MiLABXSupportedLanguagesActivity;
import fourier.milabx.MiLABXSharedPreferences;
import fourier.milabx.R;
import fourier.milabx.common.MultiLevelListDataProvider;
import fourier.milabx.common.MultiLevelListFragment;
import fourier.milabx.data.BaseItemObject;
import fourier.milabx.data.DataManager;
import fourier.milabx.framework.MiLABXNavigationActivity;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.preferences.experiment.ExperimentSharedPreferences;
import fourier.milabx.settings.experiment.AutoSamplingFragment;
import fourier.milabx.settings.experiment.EventBasedSamplingFragment;
import fourier.milabx.settings.experiment.ManualSamplingFragment;
import fourier.milabx.settings.experiment.TriggeredSamplingFragment;
import fourier.milabx.settings.general.AboutFragment;
import fourier.milabx.settings.general.HelpFragment;
import fourier.milabx.settings.sensor.GenericSensorListFragment;
import fourier.milabx.settings.sensor.SensorInfoFragment;
import fourier.milabx.utils.AppUtils;
import fourier.milabx.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The logger listener interfaces let the list redraw on sensor selection, device status,
 * communication failure and goodbye events. The generic-sensor picker reports a user's choice back
 * through genericSensorWasSelected.
 */
public class SettingsItemFragment extends MultiLevelListFragment implements
		LoggerEventHandler.onSensorDidSelected_Listener,
		LoggerEventHandler.onStatusArrived_Listener,
		LoggerEventHandler.onComFailed_Listener,
		LoggerEventHandler.onGoodByeSent_Listener,
		GenericSensorListFragment.GenericSensorListSelectionListener {
	static final String TAG = "[ MiLABX ]"
			+ SettingsItemFragment.class.getName();
	/**
	 * Communication events this fragment asks for in onCreate and drops in onDestroy. Both calls
	 * take this same array, so every registration made is also removed.
	 */
	LoggerEventHandler.LoggerEvent[] communicationEvents = {
			LoggerEventHandler.LoggerEvent.LOGGER_COM_FAILED_EVENT,
			LoggerEventHandler.LoggerEvent.LOGGER_STATUS_ARRIVED_EVENT,
			LoggerEventHandler.LoggerEvent.LOGGER_GOODBEY_SENT_EVENT };

	/**
	 * The only user-interaction event requested is sensor selection; it is registered and
	 * unregistered together with communicationEvents.
	 */
	LoggerEventHandler.LoggerUserEvent[] userInteractionEvents = { LoggerEventHandler.LoggerUserEvent.LOGGER_SENSOR_DID_SELECTED };

	/**
	 * Builds a fragment with no arguments; the index parameter is not read.
	 */
	public static SettingsItemFragment newInstance(int index) {
		SettingsItemFragment f = new SettingsItemFragment();
		return f;
	}

	/**
	 * Handles taps: leaf taps go to onItemClicked, and taps on expandable nodes go to
	 * onGroupItemClicked.
	 */
	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClicked(MultiLevelListView parent, View view,
				Object item, ItemInfo itemInfo) {

			// Taps are ignored while an experiment is running, unless that run is a snapshot run,
			// so no setting or highlight changes during a normal recording.
			if (DataManager.sharedInstance().getActiveExperiment()
					.getIsRunning()
					&& LoggerEventHandler.sharedInstance().isSnapshotRun() == false)
				return;
			Fragment fragment = null;
			// The cast holds because DataProvider only ever creates ItemObject nodes.
			ItemObject itemObject = (ItemObject) item;
			// Tapping the row that is already highlighted does nothing, so the same detail
			// fragment is not pushed twice.
			if (itemObject.getSelected())
				return;
			Context context = getActivity().getApplicationContext();
			// -1 means no sampling mode was chosen; only the experiment branch changes it.
			int exprimetSamplingType = -1;

			ItemObject parentItem = (ItemObject) itemObject.getParent();
			String parentItemName = parentItem.getName();
			// Items are sorted by comparing their parent's name with localized string resources,
			// so these names must match the strings in the arrays DataProvider reads.
			if (parentItemName.compareTo(context.getString(R.string.experiment)) == 0) {
				if (itemObject.getName().compareTo(
						context.getString(R.string.Auto_Sampling)) == 0) {
					fragment = new AutoSamplingFragment();
					exprimetSamplingType = ExperimentSharedPreferences.AUTOSAMPLING_TYPE;
				} else if (itemObject.getName().compareTo(
						context.getString(R.string.Triggered_Sampling)) == 0) {

					// Triggered sampling needs at least one connected sensor that supports
					// triggers. With none, the method returns before any highlight or preference
					// change, which matches the grayed row the adapter draws.
					ArrayList<ConnectedSensorParameters> triggerSensorsList = new ArrayList<>(LoggerEventHandler
							.sharedInstance().getTriggerSupportedSensorsList().values());

					if (triggerSensorsList.size() == 0) {
						return;
					}

					fragment = new TriggeredSamplingFragment();
					exprimetSamplingType = ExperimentSharedPreferences.TRIGGEREDSAMPLING_TYPE;
				} else if (itemObject.getName().compareTo(
						context.getString(R.string.Manual_Sampling)) == 0) {
					fragment = new ManualSamplingFragment();
					exprimetSamplingType = ExperimentSharedPreferences.MANUALSAMPLING_TYPE;
				} else {
					// Any other experiment item is treated as event-based timing. It needs at
					// least one photogate, and the photogate count must equal the selected-sensor
					// count. Example: 2 photogates with 3 selected sensors returns; 2 photogates
					// with 2 selected proceeds.
					int photogateSensorsCount = LoggerEventHandler
							.sharedInstance().getNumberPhotogateSensors();

					if (photogateSensorsCount == 0
							|| photogateSensorsCount != LoggerEventHandler
									.sharedInstance().getSelectedSensorsList()
									.size()) {
						return;
					}
					fragment = new EventBasedSamplingFragment();
					exprimetSamplingType = ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE;
				}

				// The stored sampling type is written only when the chosen type differs from the
				// current one.
				if (exprimetSamplingType != -1
						&& exprimetSamplingType != ExperimentSharedPreferences
								.sharedInstance().getSamplingType()) {
					ExperimentSharedPreferences.sharedInstance()
							.setSamplingType(exprimetSamplingType);
				}
			} else if (parentItemName.compareTo(context
					.getString(R.string.general)) == 0) {
				// The units and language panes are the current program's screens.
				if (itemObject.getName().compareTo(
						context.getString(R.string.measurements)) == 0) {
					// Measurements and language start separate activities and leave fragment null,
					// so for these only the highlight changes below.
					startActivity(new Intent(getActivity(), MiLABXMeasurementsActivity.class));
				} else if (itemObject.getName().compareTo(
						context.getString(R.string.language)) == 0) {
					startActivity(new Intent(getActivity(), MiLABXSupportedLanguagesActivity.class));
				} else if (itemObject.getName().compareTo(
						context.getString(R.string.help)) == 0) {
					fragment = new HelpFragment();
				} else {
					// Any general item that matches none of the names above opens the about page.
					fragment = new AboutFragment();
				}
			} else if (itemObject.getSensorId() != -1
					&& itemObject.getSensorId() != EnumSensors.EMPTY
							.getVal()
					&& LoggerEventHandler
							.sharedInstance()
							.updateSensorGenericType(
									EnumSensors
											.toEnum(itemObject.getSensorId())) != EnumSensorAdapterType.e_generic
					&& LoggerEventHandler
							.sharedInstance()
							.updateSensorGenericType(
									EnumSensors
											.toEnum(itemObject.getSensorId())) != EnumSensorAdapterType.e_generic8v
					&& LoggerEventHandler
							.sharedInstance()
							.updateSensorGenericType(
									EnumSensors
											.toEnum(itemObject.getSensorId())) != EnumSensorAdapterType.e_ise_sensor) {

				// Reached only for a real sensor id whose adapter type is not generic, generic-8V
				// or ISE. Section headers and multi-measurement group nodes carry -1 and skip this
				// branch. The detail fragment gets the node's sensor, measurement, view, channel
				// and subchannel under these argument keys.
				fragment = new SensorInfoFragment();
				Bundle args = new Bundle();
				args.putInt("EXTRA_SENSOR_ID",
						itemObject.getSensorId());
				args.putInt("EXTRA_SENSOR_MEASUREMENT_INDEX",
						itemObject.getMeasurement());
				args.putInt("EXTRA_SENSOR_VIEW_INDEX",
						itemObject.getView());
				args.putInt("EXTRA_SENSOR_CHANNEL_INDEX",
						itemObject.getChannelId());
				args.putInt("EXTRA_SENSOR_SUBCHANNEL_INDEX",
						itemObject.getSubchannelId());
				fragment.setArguments(args);
			} else if (itemObject.getSensorId() == EnumSensors.EN_GENERIC_ADAPTER.getVal()) {
				return;
			}

			// Every node's selected flag is cleared before the new node is marked, so at most one
			// row stays highlighted. resetSelection also invalidates the list so the old highlight
			// is redrawn away.
			SettingsItemFragment.this.resetSelection();
			SettingsItemFragment.this.selectedItem = itemObject;

			SettingsItemFragment.this.selectedItem.setSelected(true);
			// fragment is still null for the activity-launching items and for generic or ISE
			// sensor rows.
			if (fragment != null) {

				((MiLABXNavigationActivity) getActivity()).pushFragment(
						fragment, NavigationActivity.animationType.RIGHT_TO_LEFT, true, false,
						true);
			}

		}

		// Level-0 section headers are skipped. For nested groups, the selected flag is set from
		// the expanded state read here. The adapter later expands a level-1 group whenever its
		// flag is false, so this flag decides whether a multi-measurement sensor stays open.
		@Override
		public void onGroupItemClicked(MultiLevelListView parent, View view,
				Object item, ItemInfo itemInfo) {

			if (itemInfo.getLevel() != 0) {
				ItemObject itemObject = (ItemObject) item;
				if (itemInfo.isExpanded())
					itemObject.setSelected(false);
				else
					itemObject.setSelected(true);
			}
		}
	};
	/**
	 * The node highlighted now. It is replaced on each accepted tap and set to null by
	 * resetSelection.
	 */
	ItemObject selectedItem = null;

	/**
	 * Supplies the tree to the adapter. dataSource makes new ItemObject nodes on every call, so
	 * selection flags from an earlier tree are lost after a rebuild.
	 */
	private class DataProvider implements MultiLevelListDataProvider {

		/**
		 * Top-level section nodes. The same list object is cleared and refilled on every
		 * dataSource call.
		 */
		private List<BaseItemObject> mDataSource;

		public DataProvider() {
			mDataSource = new ArrayList<BaseItemObject>();
		}

		@Override
		public List<BaseItemObject> getSubItems(BaseItemObject baseItemObject) {
			return baseItemObject.children();
		}

		@Override
		public boolean isExpandable(BaseItemObject baseItemObject) {
			// A node can expand exactly when it has children, so a sensor section with no sensors
			// shows no children.
			return (baseItemObject.getChildrenCount() != 0) ? true : false;
		}

		@Override
		public List<BaseItemObject> dataSource() {

			mDataSource.clear();

			Context appContext = getActivity().getApplicationContext();
			Resources res = appContext.getResources();
			String sectionsArray[] = res.getStringArray(R.array.settings_sections);

			ArrayList<ConnectedSensorParameters> connectedSensorsList = LoggerEventHandler
					.sharedInstance().getConnectedSensorsList();

			// With no connected-sensor list, null is returned and no tree is built. mDataSource
			// has already been emptied at this point.
			if (connectedSensorsList == null)
				return null;

			// A section's position sets its content: 0 holds sensors, 1 experiment items, 2
			// general items. The order of R.array.settings_sections must follow this; any further
			// section gets a header with no children.
			for (int i = 0; i < sectionsArray.length; i++) {
				// Section headers have a null parent and -1 in every numeric field, so the click
				// handling never treats them as sensors.
				ItemObject object = new ItemObject(null,
							sectionsArray[i], -1, -1, -1, -1, -1,
							-1);
				mDataSource.add(object);

				switch (i) {
				case 0:
					LoggerEventHandler.sharedInstance()
							.getConnectedSensorsList();
					for (ConnectedSensorParameters connectedSensor : connectedSensorsList) {

						// A sensor whose info clone is null is skipped, and so is the internal
						// camera.
						SensorParameters sensorInfo = connectedSensor
								.getSensorInfoClone(false);
						if (sensorInfo == null
								|| sensorInfo.getSensorID().getVal() == EnumSensors.DEVICE_INTERNAL_CAMERA
										.getVal())
							continue;
						ArrayList<SensorMeasurementParameters> measurements = sensorInfo
								.getMeasurements();
						// Sensors with no measurements are skipped, except the internal heart-rate
						// sensor; the camera was already dropped above.
						if (measurements.size() == 0
								&& sensorInfo.getSensorID() != EnumSensors.DEVICE_INTERNAL_CAMERA && 
										sensorInfo.getSensorID() != EnumSensors.DEVICE_INTERNAL_HEART_RATE)
							continue;

						// The node stores the user-chosen sensor id, and later lookups by this
						// node use that id.
						int sensorId = connectedSensor.getUserSensorId()
								.getVal();
						// When both the generic id and the user id map to an adapter type other
						// than e_noAdapter, the sensor gets one leaf with measurement and view -1
						// and color Integer.MAX_VALUE. The continue then skips the measurement
						// nodes below.
						if (LoggerEventHandler
								.sharedInstance()
								.updateSensorGenericType(
										connectedSensor.getGenericSensorId()) != EnumSensorAdapterType.e_noAdapter
								&& LoggerEventHandler
										.sharedInstance()
										.updateSensorGenericType(
												connectedSensor
														.getUserSensorId()) != EnumSensorAdapterType.e_noAdapter) {
							ItemObject genericObject = new ItemObject(
									object,
									AppUtils.localizeString(
											"fourier.milabx", appContext,
											sensorInfo.getSensorName()),
									sensorId, -1, -1,
									connectedSensor.getChannelNumber(),
									connectedSensor.getSubChannelNumber(),
									Integer.MAX_VALUE);
							object.addChild(genericObject);

							continue;
						}

						// A sensor with more than one measurement becomes a group node with
						// sensorId -1 and one child per measurement. The children sit at level 2,
						// which the adapter draws indented.
						if (measurements.size() > 1) {
							ItemObject sensorObject = new ItemObject(
									object,
									AppUtils.localizeString(
											"fourier.milabx", appContext,
											sensorInfo.getSensorName()), -1,
									-1, -1, -1, -1, Integer.MAX_VALUE);
							object.addChild(sensorObject);

							// mIndex is the measurement's position in getMeasurements(). It serves
							// both as the key for the stored unit preference and as the node's
							// measurement index.
							int mIndex = 0;

							for (SensorMeasurementParameters measurmentItem : measurements) {
								// The preferred unit index chooses which view of the measurement
								// is shown, and it is stored as the node's view.
								int prefferedUnitIndex = MiLABXSharedPreferences
										.measurementUnitIndex(
												getActivity(),
												connectedSensor
														.getUserSensorId(),
												mIndex);

								// The color comes from the connected sensor for this measurement
								// and unit. When getColor returns Integer.MAX_VALUE, the adapter
								// uses AppUtils.getPlotColor instead.
								ItemObject measuremntObject = new ItemObject(
										sensorObject, AppUtils.localizeString(
												"fourier.milabx",
												appContext,
												measurmentItem.getName()),
										sensorId, mIndex, prefferedUnitIndex,
										connectedSensor.getChannelNumber(),
										connectedSensor.getSubChannelNumber(),
										connectedSensor.getColor(mIndex,
												prefferedUnitIndex));
								sensorObject.addChild(measuremntObject);
								mIndex++;
							}

						}

						else {
							// A sensor with a single measurement becomes a direct leaf of the
							// section, with measurement index 0.
							int prefferedUnitIndex = MiLABXSharedPreferences
									.measurementUnitIndex(getActivity(),
											connectedSensor.getUserSensorId(),
											0);
							ItemObject measuremntObject = new ItemObject(
									object, AppUtils.localizeString(
											"fourier.milabx",
											getActivity().getBaseContext(),
											sensorInfo.getSensorName()),
									sensorId, 0, prefferedUnitIndex,
									connectedSensor.getChannelNumber(),
									connectedSensor.getSubChannelNumber(),
									connectedSensor.getColor(0,
											prefferedUnitIndex));
							object.addChild(measuremntObject);
						}
					}
					break;
				case 1:
					// These names must equal the strings compared in the click listener and the
					// adapter. A name that matches none of them is handled as event-based timing
					// when tapped.
					String experimentSectionItems[] = res
							.getStringArray(R.array.experiment_section_items);
					for (int j = 0; j < experimentSectionItems.length; j++) {
						ItemObject itemObject = new ItemObject(object,
								experimentSectionItems[j], -1, -1, -1, -1, -1,
								-1);
						object.addChild(itemObject);
					}

					break;
				case 2:
					// In the click listener, a general item whose name matches none of the known
					// strings opens AboutFragment.
					String generalSectionItems[] = res
							.getStringArray(R.array.general_section_items);
					for (int j = 0; j < generalSectionItems.length; j++) {
						ItemObject itemObject = new ItemObject(object,
								generalSectionItems[j], -1, -1, -1, -1, -1, -1);
						object.addChild(itemObject);
					}
					break;

				}
			}
			return mDataSource;
		}
	}

	// ************ ItemObject *****************
	private static class ItemObject extends BaseItemObject {

		private final String name;
		/**
		 * -1 for headers, group nodes and non-sensor items; otherwise the numeric value of the
		 * user sensor id.
		 */
		private final int sensorId;
		/**
		 * Index into the sensor's measurement list; -1 when the row is not a measurement.
		 */
		private final int measurement;
		/**
		 * Preferred unit index, meaning which view of the measurement this row shows.
		 */
		private final int view;
		/**
		 * Channel and subchannel, together with sensorId, identify the connected sensor in
		 * LoggerEventHandler lookups.
		 */
		private final int channelId;
		private final int subchannelId;
		/**
		 * Highlight flag. For nested groups it also controls automatic expansion in the adapter.
		 */
		private boolean isSelected = false;
		/**
		 * Plot color. Integer.MAX_VALUE asks for the computed plot color, and -1 is used for rows
		 * that are not sensors.
		 */
		private final int color;

		/**
		 * The parent is passed to BaseItemObject, but callers still have to add the node to the
		 * parent with addChild.
		 */
		public ItemObject(BaseItemObject parent, String name, int sensorId,
				int measurement, int view, int channelId, int subchannelId,
				int color) {
			super(parent);
			this.name = name;
			this.measurement = measurement;
			this.view = view;
			this.sensorId = sensorId;
			this.channelId = channelId;
			this.subchannelId = subchannelId;
			this.color = color;
		}

		public String getName() {
			return name;
		}

		public int getMeasurement() {
			return measurement;
		}

		public int getView() {
			return view;
		}

		public int getSensorId() {
			return sensorId;
		}

		public int getChannelId() {
			return channelId;
		}

		public int getSubchannelId() {
			return subchannelId;
		}

		public boolean getSelected() {
			return isSelected;
		}

		public int getColor() {
			return color;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

	}

	// ************ ItemObject *****************

	// ************ ListAdapter *****************
	private class ListAdapter extends MultiLevelListAdapter {
		/**
		 * Passes the call to mDataProvider, which onCreateView sets through setDataProvider.
		 */
		@Override
		public List<?> getSubObjects(Object object) {
			return mDataProvider.getSubItems((BaseItemObject) object);
		}

		@Override
		public boolean isExpandable(Object object) {
			return mDataProvider.isExpandable((BaseItemObject) object);
		}

		@Override
		public boolean isForceExpand(Object arg0) {
			// No node is forced open; section headers are expanded when they are drawn instead.
			return false;
		}

		/**
		 * Binds one node to a recycled row. It hides everything first, then shows exactly one
		 * sub-layout, chosen by the node's level and its parent section's name.
		 */
		@Override
		/* bind object data to item views */
		public View getViewForObject(int position, Object object,
				View convertView, ItemInfo itemInfo) {

			Context appContext = getActivity().getApplicationContext();
			Resources res = appContext.getResources();

			String sectionsArray[] = res.getStringArray(R.array.settings_sections);

			ItemObject itemObject = (ItemObject) object;
			final ViewHolder viewHolder;
			// A new row is inflated and gets its listeners once. The listeners read
			// viewHolder.itemObject when an event fires, so they always act on the node the row
			// shows at that moment.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				LayoutInflater layoutInflater = LayoutInflater
						.from(getActivity());
				convertView = layoutInflater.inflate(
						R.layout.settings_list_item_content, null);

				viewHolder.sectionLayout = (LinearLayout) convertView
						.findViewById(R.id.section_layout);
				viewHolder.sensorLayout = (LinearLayout) convertView
						.findViewById(R.id.sensors_layout);
				viewHolder.genericSensorLayout = (LinearLayout) convertView
						.findViewById(R.id.genericsensors_layout);
				viewHolder.settingsLayout = (LinearLayout) convertView
						.findViewById(R.id.experiment_and_general_layout);
				viewHolder.sensorSectionLayout = (LinearLayout) convertView
						.findViewById(R.id.sensor_section_layout);

				// Opens the generic sensor picker for the row's sensor id and channel, with this
				// fragment set as its listener. The button is shown only on generic, ISE and
				// adapter-group rows.
				ImageView accessoryButton = (ImageView) viewHolder.genericSensorLayout
						.findViewById(R.id.accessoryButtonView);
				accessoryButton.setImageDrawable(getResources().getDrawable(
						R.drawable.theme_light_gray_menu_with_arrow_icon));
				accessoryButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GenericSensorListFragment genericSensorListFragment = new GenericSensorListFragment();

						Bundle args = new Bundle();
						args.putInt("EXTRA_SENSOR_ID",
								viewHolder.itemObject.sensorId);
						args.putInt("EXTRA_SENSOR_CHANNEL_INDEX",
								viewHolder.itemObject.channelId);
						genericSensorListFragment.setArguments(args);
						genericSensorListFragment.listener = SettingsItemFragment.this;
						((MiLABXNavigationActivity) getActivity())
								.pushFragment(genericSensorListFragment,
										NavigationActivity.animationType.RIGHT_TO_LEFT, true,
										false, true);
					}
				});

				// The same picker opens from regular sensor rows. This image is shown only when
				// the connected sensor has an adapter type other than e_noAdapter.
				ImageView accessoryImage = (ImageView) viewHolder.sensorLayout
						.findViewById(R.id.accessoryImageView);
				accessoryImage.setImageDrawable(getResources().getDrawable(
						R.drawable.theme_light_gray_menu_with_arrow_icon));
				accessoryImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GenericSensorListFragment genericSensorListFragment = new GenericSensorListFragment();
						Bundle args = new Bundle();
						args.putInt("EXTRA_SENSOR_ID",
								viewHolder.itemObject.sensorId);
						args.putInt("EXTRA_SENSOR_CHANNEL_INDEX",
								viewHolder.itemObject.channelId);
						genericSensorListFragment.setArguments(args);
						genericSensorListFragment.listener = SettingsItemFragment.this;

						((MiLABXNavigationActivity) getActivity())
								.pushFragment(genericSensorListFragment,
										NavigationActivity.animationType.RIGHT_TO_LEFT, true,
										false, true);
					}
				});

				// Turns checkbox changes into selectSensor or unSelectSensor calls on the logger.
				// If the row's sensor is no longer in the connected list, nothing happens.
				CircleCheckBox sensorCheckBox = (CircleCheckBox) viewHolder.sensorLayout
						.findViewById(R.id.sensor_selection);
				sensorCheckBox
						.setOnCheckedChangeListener(new CircleCheckBox.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CircleCheckBox checkBox, boolean isChecked) {
								LoggerEventHandler.sharedInstance()
										.getConnectedSensorsList();

								LinearLayout sensorLayout = viewHolder.sensorLayout;
								View viewCheckedIndicator = sensorLayout
										.findViewById(R.id.sensor_color);
								ConnectedSensorParameters connectedSensor = LoggerEventHandler
										.sharedInstance()
										.findSensorInConnecteddSensorsList(
												viewHolder.itemObject.sensorId,
												viewHolder.itemObject.channelId,
												viewHolder.itemObject.subchannelId);

								if (connectedSensor != null) {
									int prefferedUnitIndex = MiLABXSharedPreferences
											.measurementUnitIndex(
													getActivity(),
													connectedSensor
															.getUserSensorId(),
													viewHolder.itemObject
															.getMeasurement());

									// In event-based sampling mode, the branch below may uncheck
									// the box, and selectSensor is never called there.
									if (isChecked) {
										if (ExperimentSharedPreferences
												.sharedInstance()
												.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
											if (viewHolder.itemObject.sensorId != EnumSensors.DT_PHOTOGATE.getVal() ||
													viewHolder.itemObject.sensorId != EnumSensors.EN_PHOTOGATE.getVal())
												checkBox.setChecked(false);

										} else {
											LoggerEventHandler
													.sharedInstance()
													.selectSensor(
															EnumSensors
																	.toEnum(viewHolder.itemObject.sensorId),
															viewHolder.itemObject
																	.getChannelId(),
															viewHolder.itemObject
																	.getMeasurement(),
															prefferedUnitIndex);
											// The swatch shows the sensor's stored color. When
											// that color is Integer.MAX_VALUE, it shows a plot
											// color built from the sensor's position in the
											// connected list and the measurement index.
											viewCheckedIndicator
													.setBackgroundColor(
															connectedSensor
																	.getColor(
																			viewHolder.itemObject
																					.getMeasurement(),
																			viewHolder.itemObject
																					.getView()) == Integer.MAX_VALUE ? AppUtils
																	.getPlotColor(
																			LoggerEventHandler
																					.sharedInstance()
																					.indexOfSensorInConnecteddSensorsList(
																							connectedSensor),
																			viewHolder.itemObject
																					.getMeasurement())
																	: connectedSensor
																			.getColor(
																					viewHolder.itemObject
																							.getMeasurement(),
																					viewHolder.itemObject
																							.getView()));
										}

									} else {
										// Unselecting uses the connected sensor's user id and the
										// same unit index that the select path uses.
										LoggerEventHandler.sharedInstance()
												.unSelectSensor(
														connectedSensor
																.getUserSensorId(),
														viewHolder.itemObject
																.getChannelId(),
														viewHolder.itemObject
																.getMeasurement(),
														prefferedUnitIndex);
										viewCheckedIndicator
												.setBackgroundColor(Color.TRANSPARENT);
									}

								}
							}
						});
				// Tapping the color swatch flips the checkbox, which runs the listener above.
				viewHolder.sensorLayout.findViewById(R.id.sensor_color)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								CircleCheckBox checkBox = (CircleCheckBox) viewHolder.sensorLayout
										.findViewById(R.id.sensor_selection);
								checkBox.setChecked(!checkBox.isChecked());
							}
						});

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Every sub-layout and both accessories are hidden first, so a recycled row keeps
			// nothing from the node it showed before.
			viewHolder.sectionLayout.setVisibility(View.GONE);
			viewHolder.sensorLayout.setVisibility(View.GONE);
			viewHolder.genericSensorLayout.setVisibility(View.GONE);
			viewHolder.settingsLayout.setVisibility(View.GONE);
			viewHolder.sensorSectionLayout.setVisibility(View.GONE);
			viewHolder.itemObject = itemObject;

			ImageView accessoryButton = (ImageView) viewHolder.genericSensorLayout
					.findViewById(R.id.accessoryButtonView);
			accessoryButton.setVisibility(View.GONE);
			ImageView accessoryImageView = (ImageView) viewHolder.sensorLayout
					.findViewById(R.id.accessoryImageView);
			accessoryImageView.setVisibility(View.GONE);

			// Section headers hide their arrow and are expanded as soon as they are drawn, which
			// keeps every section open.
			if (itemInfo.getLevel() == 0) {
				viewHolder.sectionLayout.setVisibility(View.VISIBLE);

				((TextView) viewHolder.sectionLayout
						.findViewById(R.id.sectionName))
						.setText(itemObject.getName());
				ImageView sectionArrowIcon = (ImageView) viewHolder.sectionLayout
						.findViewById(R.id.arrow_icon);
				sectionArrowIcon.setVisibility(View.INVISIBLE);

				if (itemInfo.isExpandable() && !itemInfo.isExpanded()) {
					mListView.expendNode(itemInfo);
				}
			} else if (itemInfo.getLevel() == 1) {
				BaseItemObject currentItemParent = ((BaseItemObject) object)
						.getParent();

				String pName = ((ItemObject) currentItemParent).getName();
				// Under the sensor section, nodes without children are single-sensor leaves, and
				// nodes with children are multi-measurement or adapter groups.
				if (pName.compareTo(sectionsArray[0]) == 0) {
					if (((BaseItemObject) object).getChildrenCount() == 0) {
						// Generic and ISE leaves use the generic layout with the picker button and
						// no details text.
						if (isGeneric(object) == true || isISE(object) == true ) {

							viewHolder.genericSensorLayout
									.setVisibility(View.VISIBLE);

							((TextView) viewHolder.genericSensorLayout
									.findViewById(R.id.titleLabel))
									.setText(itemObject.getName());
							TextView detailsLabel = (TextView) viewHolder.genericSensorLayout
									.findViewById(R.id.detailsLabel);
							detailsLabel.setVisibility(View.GONE);

							if (itemObject.getSelected())
								viewHolder.genericSensorLayout
										.setBackgroundColor(Color
												.parseColor("#00BCD4"));
							else
								viewHolder.genericSensorLayout
										.setBackgroundColor(Color.WHITE);

							accessoryButton
									.setVisibility(View.VISIBLE);

						} else {
							viewHolder.sensorLayout
									.setVisibility(View.VISIBLE);

							// Setting the left margin to 0 undoes the 15 that level-2 rows put on
							// this shared sensor layout.
							LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) viewHolder.sensorLayout
									.getLayoutParams();
							mParams.setMargins(0, 0, 0, 0);
							viewHolder.sensorLayout.setLayoutParams(mParams);

							LoggerEventHandler.sharedInstance()
									.getConnectedSensorsList();

							LinearLayout sensorLayout = viewHolder.sensorLayout;

							View viewCheckedIndicator = sensorLayout
									.findViewById(R.id.sensor_color);
							CircleCheckBox checkBox = (CircleCheckBox) sensorLayout
									.findViewById(R.id.sensor_selection);

							if (itemObject.getSelected())
								viewHolder.sensorLayout
										.setBackgroundColor(Color
												.parseColor("#00BCD4"));
							else
								viewHolder.sensorLayout
										.setBackgroundColor(Color.WHITE);

							int prefferedUnitIndex = MiLABXSharedPreferences
									.measurementUnitIndex(getActivity(),
											EnumSensors
													.toEnum(itemObject.sensorId),
											itemObject.getMeasurement());
							// Whether the sensor is selected decides both the checkbox state and
							// whether the swatch is colored or transparent.
							if (LoggerEventHandler.sharedInstance()
									.isSensorSelected(
											EnumSensors
													.toEnum(itemObject.sensorId),
											itemObject.channelId,
											itemObject.getMeasurement(),
											itemObject.getView())) {

								// When the node's color is Integer.MAX_VALUE, the fallback uses
								// the sensor's index, found by id, channel and subchannel.
								viewCheckedIndicator
										.setBackgroundColor(itemObject
												.getColor() == Integer.MAX_VALUE ? AppUtils
												.getPlotColor(
														LoggerEventHandler
																.sharedInstance()
																.indexOfSensorInConnecteddSensorsList(
																		itemObject.sensorId,
																		itemObject.channelId,
																		itemObject.subchannelId),
														itemObject
																.getMeasurement())
												: itemObject.getColor());
								checkBox.setChecked(true, true);
							} else {

								checkBox.setChecked(false, true);
								viewCheckedIndicator
										.setBackgroundColor(Color.TRANSPARENT);
							}

							TextView measurementSensorNameLabel = (TextView) sensorLayout
									.findViewById(R.id.sensor_name);

							// The label is the name followed by the units name of the preferred
							// view. That view is looked up in the static sensor info by
							// measurement index and unit index.
							measurementSensorNameLabel.setText(itemObject
									.getName()
									+ "( "
									+ AppUtils.localizeString(
											"fourier.milabx",
											getActivity().getBaseContext(),
											((MeasurementViewParameters) ((SensorMeasurementParameters) LabmatesHandler
													.getSensorInfo(
															EnumSensors
																	.toEnum(itemObject.sensorId))
													.getMeasurements().get(
															itemObject
																	.getMeasurement()))
													.getViews().get(
															prefferedUnitIndex))
													.getMeasuredUnitsName())
									+ " )");

							ConnectedSensorParameters sensor = LoggerEventHandler
									.sharedInstance()
									.connectedSensorById(
											EnumSensors
													.toEnum(itemObject.sensorId),
											itemObject.getChannelId(),
											itemObject.subchannelId);

							// The picker image is shown only for sensors that are still connected
							// and have an adapter.
							if (sensor != null && LoggerEventHandler
									.sharedInstance()
									.updateSensorGenericType(
											sensor.getGenericSensorId()) != EnumSensorAdapterType.e_noAdapter) {
								accessoryImageView
										.setVisibility(View.VISIBLE);
							}
						}
					} else {
						// The group expands while its selected flag is false; onGroupItemClicked
						// sets that flag.
						if (itemObject.getSelected() == false)
							mListView.expendNode(itemInfo);

						// The group's connected sensor is read through its first child. Every
						// group built in dataSource has at least one child.
						ConnectedSensorParameters sensor = LoggerEventHandler
								.sharedInstance()
								.connectedSensorById(
										EnumSensors.toEnum(((ItemObject) itemObject
												.children().get(0)).sensorId),
										((ItemObject) itemObject.children()
												.get(0)).channelId,
										((ItemObject) itemObject.children()
												.get(0)).subchannelId);

						// An adapter group is drawn like a generic row with a picker button. Any
						// other group gets a section-style title with an arrow.
						if (sensor != null
								&& LoggerEventHandler.sharedInstance()
										.updateSensorGenericType(
												sensor.getGenericSensorId()) != EnumSensorAdapterType.e_noAdapter) {

							viewHolder.genericSensorLayout
									.setVisibility(View.VISIBLE);

							((TextView) viewHolder.genericSensorLayout
									.findViewById(R.id.titleLabel))
									.setText(itemObject.getName());
							TextView detailsLabel = (TextView) viewHolder.genericSensorLayout
									.findViewById(R.id.detailsLabel);
							detailsLabel.setVisibility(View.GONE);

							if (itemObject.getSelected())
								viewHolder.genericSensorLayout
										.setBackgroundColor(Color
												.parseColor("#00BCD4"));
							else
								viewHolder.genericSensorLayout
										.setBackgroundColor(Color.WHITE);

							accessoryButton
									.setVisibility(View.VISIBLE);
						} else {

							viewHolder.sensorSectionLayout
									.setVisibility(View.VISIBLE);

							((TextView) viewHolder.sensorSectionLayout
									.findViewById(R.id.sectionTitle))
									.setText(itemObject.getName());
							ImageView sectionArrowIcon = (ImageView) viewHolder.sensorSectionLayout
									.findViewById(R.id.section_arrow_icon);
							// The arrow points down when the group is collapsed and up when it is
							// expanded.
							sectionArrowIcon
									.setImageDrawable(res
											.getDrawable(!itemInfo
													.isExpanded() ? R.drawable.theme_light_gray_cell_arrow_down_blue
													: R.drawable.theme_light_gray_cell_arrow_up_blue));
						}
					}
				} else if (pName.compareTo(sectionsArray[1]) == 0) {

					viewHolder.settingsLayout.setVisibility(View.VISIBLE);

					TextView itemTitleLabel = (TextView) viewHolder.settingsLayout
							.findViewById(R.id.title);
					String title = itemObject.getName();
					itemTitleLabel.setText(title);
					itemTitleLabel.setTextColor(Color.BLACK);

					ImageView itemIcon = (ImageView) viewHolder.settingsLayout
							.findViewById(R.id.icon);

					ImageView itemAccessory = (ImageView) viewHolder.settingsLayout
							.findViewById(R.id.accessory);
					// The accessory marks the active sampling mode. It stays hidden unless the
					// stored sampling type matches this row.
					itemAccessory.setVisibility(View.GONE);
					MiLABXNavigationActivity activity = (MiLABXNavigationActivity) getActivity();

					if (title.compareTo(res
							.getString(R.string.Auto_Sampling)) == 0) {
						if (ExperimentSharedPreferences.sharedInstance()
								.getSamplingType() == ExperimentSharedPreferences.AUTOSAMPLING_TYPE) {
							itemAccessory.setVisibility(View.VISIBLE);
						}
						itemIcon.setImageDrawable(res
								.getDrawable(R.drawable.theme_light_gray_play_normal));
					} else if (title.compareTo(res
							.getString(R.string.Manual_Sampling)) == 0) {
						if (ExperimentSharedPreferences.sharedInstance()
								.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
							itemAccessory.setVisibility(View.VISIBLE);

						}
						itemIcon.setImageDrawable(res
								.getDrawable(R.drawable.theme_light_gray_manual_normal));
					}

					else if (title.compareTo(res
							.getString(R.string.Triggered_Sampling)) == 0) {

						// With no trigger-capable sensors, the row is drawn grayed. The click
						// handler ignores taps on it in that case.
						ArrayList<ConnectedSensorParameters> triggerSensorsList = new ArrayList<>(LoggerEventHandler
								.sharedInstance().getTriggerSupportedSensorsList().values());

						if (triggerSensorsList.size() == 0) {
							itemIcon.setImageDrawable(res
									.getDrawable(R.drawable.theme_light_gray_trigger_disabled));
							itemTitleLabel.setTextColor(Color.GRAY);

						} else {
							if (ExperimentSharedPreferences.sharedInstance()
									.getSamplingType() == ExperimentSharedPreferences.TRIGGEREDSAMPLING_TYPE) {
								itemAccessory.setVisibility(View.VISIBLE);
							}
							itemIcon.setImageDrawable(res
									.getDrawable(R.drawable.theme_light_gray_trigger_normal));
						}

					}

					else if (title.compareTo(res
							.getString(R.string.Event_Based_Time_Measuring)) == 0) {
						// This is the same photogate test as in the click handler, so a grayed row
						// is exactly a row whose taps are ignored.
						int photogateSensorsCount = LoggerEventHandler
								.sharedInstance().getNumberPhotogateSensors();

						int selectedSensorsCount = LoggerEventHandler
								.sharedInstance().getSelectedSensorsList()
								.size();

						if (photogateSensorsCount == 0
								|| photogateSensorsCount != selectedSensorsCount) {

							itemIcon.setImageDrawable(res
									.getDrawable(R.drawable.theme_light_gray_timing_disabled));
							itemTitleLabel.setTextColor(Color.GRAY);

						} else {
							if (ExperimentSharedPreferences.sharedInstance()
									.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) {
								itemAccessory.setVisibility(View.VISIBLE);
							}
							itemIcon.setImageDrawable(res
									.getDrawable(R.drawable.theme_light_gray_timing_normal));
						}
					}

					if (itemObject.getSelected())
						viewHolder.settingsLayout
								.setBackgroundColor(Color
										.parseColor("#00BCD4"));
					else
						viewHolder.settingsLayout
								.setBackgroundColor(Color.WHITE);
				} else {

					// Any parent that is neither the sensor nor the experiment section is drawn as
					// a general item.
					viewHolder.settingsLayout.setVisibility(View.VISIBLE);

					TextView itemTitleLabel = (TextView) viewHolder.settingsLayout
							.findViewById(R.id.title);
					itemTitleLabel.setTextColor(Color.BLACK);

					String title = itemObject.getName();
					itemTitleLabel.setText(title);

					ImageView itemIcon = (ImageView) viewHolder.settingsLayout
							.findViewById(R.id.icon);
					ImageView itemAccessory = (ImageView) viewHolder.settingsLayout
							.findViewById(R.id.accessory);
					itemAccessory.setVisibility(View.GONE);

					if (title.compareTo(res
							.getString(R.string.measurements)) == 0) {

						itemIcon.setImageDrawable(res
								.getDrawable(R.drawable.theme_light_gray_measurement_normal));
					} else if (title.compareTo(res
							.getString(R.string.language)) == 0) {

						itemIcon.setImageDrawable(res
								.getDrawable(R.drawable.theme_light_gray_language_normal));
					}

					else if (title.compareTo(res.getString(R.string.help)) == 0) {

						itemIcon.setImageDrawable(res
								.getDrawable(R.drawable.theme_light_gray_help_normal));
					}

					else if (title.compareTo(res.getString(R.string.about)) == 0) {
						itemIcon.setImageDrawable(res
								.getDrawable(R.drawable.theme_light_gray_about_normal));
					}

					if (itemObject.getSelected())
						viewHolder.settingsLayout
								.setBackgroundColor(Color
										.parseColor("#00BCD4"));
					else
						viewHolder.settingsLayout
								.setBackgroundColor(Color.WHITE);

				}
			} else {
				// Level-2 rows are measurements of a group, indented by a left margin of 15.
				viewHolder.sensorLayout.setVisibility(View.VISIBLE);

				LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) viewHolder.sensorLayout
						.getLayoutParams();
				mParams.setMargins(15, 0, 0, 0);
				viewHolder.sensorLayout.setLayoutParams(mParams);

				ConnectedSensorParameters connectedSensor = LoggerEventHandler
						.sharedInstance()
						.findSensorInConnecteddSensorsList(
								itemObject.sensorId, itemObject.channelId,
								itemObject.subchannelId);

				LoggerEventHandler.sharedInstance().getConnectedSensorsList();

				LinearLayout sensorLayout = viewHolder.sensorLayout;

				View viewCheckedIndicator = sensorLayout
						.findViewById(R.id.sensor_color);
				CircleCheckBox checkBox = (CircleCheckBox) sensorLayout
						.findViewById(R.id.sensor_selection);
				if (itemObject.getSelected())
					viewHolder.sensorLayout.setBackgroundColor(Color
							.parseColor("#00BCD4"));
				else
					viewHolder.sensorLayout.setBackgroundColor(Color.WHITE);

				// The unit index stays 0 when the sensor is no longer in the connected list.
				int prefferedUnitIndex = 0;
				if (connectedSensor != null) {
					prefferedUnitIndex = MiLABXSharedPreferences
							.measurementUnitIndex(getActivity(),
									connectedSensor.getUserSensorId(),
									itemObject.getMeasurement());
				}

				if (LoggerEventHandler.sharedInstance().isSensorSelected(
						connectedSensor, itemObject.getMeasurement(),
						itemObject.getView())) {

					// The swatch is colored only when the sensor is still connected; the checkbox
					// is checked whenever the selection test passes.
					if (connectedSensor != null)
						viewCheckedIndicator
								.setBackgroundColor(connectedSensor.getColor(
										itemObject.getMeasurement(),
										itemObject.getView()) == Integer.MAX_VALUE ? AppUtils
										.getPlotColor(LoggerEventHandler
												.sharedInstance()
												.indexOfSensorInConnecteddSensorsList(connectedSensor),
												itemObject.getMeasurement())
										: connectedSensor.getColor(
												itemObject.getMeasurement(),
												itemObject.getView()));

					checkBox.setChecked(true, true);
				} else {
					checkBox.setChecked(false, true);
					viewCheckedIndicator.setBackgroundColor(Color.TRANSPARENT);
				}

				TextView measurementSensorNameLabel = (TextView) sensorLayout
						.findViewById(R.id.sensor_name);
				// The units name comes from the connected sensor's info clone, at the node's
				// measurement index and preferred view.
				if (connectedSensor != null) {
				SensorParameters sensorInfoClone = connectedSensor
						.getSensorInfoClone(false);

				measurementSensorNameLabel.setText(itemObject.getName()
						+ "( "
						+ AppUtils.localizeString(
								"fourier.milabx",
								getActivity().getBaseContext(),
								((MeasurementViewParameters) sensorInfoClone
										.getMeasurements()
										.get(itemObject.getMeasurement())
										.getViews().get(prefferedUnitIndex))
										.getMeasuredUnitsName()) + " )");
				}

			}
			return convertView;
		}

		/**
		 * Holds the cached sub-layouts of one row and the node it shows now; the row's listeners
		 * read that node from here.
		 */
		private class ViewHolder {
			LinearLayout sectionLayout;
			LinearLayout sensorLayout;
			LinearLayout genericSensorLayout;
			LinearLayout sensorSectionLayout;
			LinearLayout settingsLayout;
			ItemObject itemObject;
		}
	}

	/**
	 * True when the node's sensor id maps to the e_generic or e_generic8v adapter type. The object
	 * must be an ItemObject.
	 */
	boolean isGeneric(Object object) {
		return LoggerEventHandler
				.sharedInstance()
				.updateSensorGenericType(
						EnumSensors.toEnum(((ItemObject) object).sensorId)) == EnumSensorAdapterType.e_generic
				|| LoggerEventHandler
						.sharedInstance()
						.updateSensorGenericType(
								EnumSensors.toEnum(((ItemObject) object).sensorId)) == EnumSensorAdapterType.e_generic8v ? true
				: false;
	}

	/**
	 * True when the node's sensor id maps to the e_ise_sensor adapter type.
	 */
	boolean isISE(Object object) {
		return LoggerEventHandler
				.sharedInstance()
				.updateSensorGenericType(
						EnumSensors.toEnum(((ItemObject) object).sensorId)) == EnumSensorAdapterType.e_ise_sensor ? true
				: false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the same observer and listener registrations that onCreate added, using the same
		// event arrays.
		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.removeObserver(
						DataManager.Notifications.SharedPreferencesDidChangedNotification
								.toString(),
						mObserver_SharedPreferencesDidChangedNotification);
		LoggerEventHandler.sharedInstance().unregisterCommunicationListener(
				this, communicationEvents);
		LoggerEventHandler.sharedInstance().unregisterUserInteractionListener(
				this, userInteractionEvents);
		SystemUtils.GC();
	}

	// ============== Fragment life cycle =================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registrations are tied to the fragment's lifetime, not its view, so callbacks can arrive
		// whenever the fragment exists.
		super.onCreate(savedInstanceState);
		DataManager
				.sharedInstance()
				.getEventHandler()
				.defaulNotiftCenter
				.addObserver(
						DataManager.Notifications.SharedPreferencesDidChangedNotification
								.toString(),
						mObserver_SharedPreferencesDidChangedNotification);
		LoggerEventHandler.sharedInstance().registerCommunicationListener(this,
				communicationEvents);
		LoggerEventHandler.sharedInstance().registerUserInteractionListener(
				this, userInteractionEvents);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base call's return value is dropped; mContentView is returned after the provider,
		// adapter and click listener are attached.
		super.onCreateView(inflater, container, savedInstanceState);

		// The adapter reads this provider through mDataProvider for sub-items and expandability.
		DataProvider dataProvider = new DataProvider();
		setDataProvider(dataProvider);
		ListAdapter listAdapter = new ListAdapter();
		setListAdapter(listAdapter);

		setOnItemClickListener(mOnItemClickListener);
		return mContentView;
	}

	// ============== onCreate and onCreateView end =================
	private Observer mObserver_SharedPreferencesDidChangedNotification = new Observer() {
		// Any shared-preference change redraws the list. For example, a new sampling type moves
		// the active-mode accessory to another row.
		@Override
		public void update(Observable observable, Object data) {
			notifyDataSetChanged();

		}
	};

	@Override
	public void onSensorDidSelected(ConnectedSensorParameters connectedSensor,
			int measurementid, int viewid, int channelid, boolean selectionFlag) {
		notifyDataSetChanged();
	}

	/**
	 * Looks for the first connected sensor whose user id equals oldSensor, or whose channel equals
	 * channelId. An ISE choice goes through handleNewSensorSelection and stops only on success;
	 * otherwise the loop goes on to the next match. Any other choice replaces the user id and
	 * sensor info. The list redraws only if something changed.
	 */
	@Override
	public void genericSensorWasSelected(EnumSensors newSensorID,
			EnumSensors oldSensor, int channelId) {

		boolean done = false;
		for (ConnectedSensorParameters connectedSensor : LoggerEventHandler
				.sharedInstance().getConnectedSensorsList()) {
			if (connectedSensor.getUserSensorId().getVal() == oldSensor
					.getVal()
					|| connectedSensor.getChannelNumber() == channelId) {
				LoggerEventHandler.sharedInstance()
						.getSensorParameters(newSensorID);
				
				if (LoggerEventHandler.sharedInstance().getISESensorsList().contains(newSensorID) == true)
				{
					boolean newSensorSet = LoggerEventHandler.sharedInstance().handleNewSensorSelection(channelId,connectedSensor.getGenericSensorId(), oldSensor, newSensorID);
					
					if (newSensorSet){
						done = true;
						break;
					}
					
				}
				else
				{
			
				connectedSensor.setUserSensorId(newSensorID);
				connectedSensor.setSensorInfo(LabmatesHandler
						.getSensorInfo(newSensorID));
				
				done = true;
				break;
				
				}
			}
		}

		if (done)
		notifyDataSetChanged();
	}

	@Override
	public void onStatusArrived(CDeviceStatus status) {
		// Sensor colors are recomputed before the redraw so the swatches reflect the new device
		// state.
		AppUtils.refreshSensorsColors();
		notifyDataSetChanged();
	}

	@Override
	public void onComFailed(EnumCommFailedReason r) {
		// A communication failure also recomputes colors and redraws the list.
		AppUtils.refreshSensorsColors();
		notifyDataSetChanged();
	}

	@Override
	public void onGoodByeSent() {
		// A goodbye triggers the same color refresh and redraw.
		AppUtils.refreshSensorsColors();
		notifyDataSetChanged();
	}
	
	/**
	 * Recursively sets the selected flag to false on every node in the level and in all its
	 * descendants. A null level ends that branch of the walk.
	 */
	private void applySelect(List<BaseItemObject> level, boolean isSelected) {
		if (level == null) {
			return;
		}
		for (BaseItemObject model : level) {
			((ItemObject)model).setSelected(false);
			applySelect(model.children(), isSelected);
		}
	}

	/**
	 * selectedItem is always cleared. Node flags are cleared and the list invalidated only once an
	 * adapter exists; its source data is assumed to hold BaseItemObject nodes.
	 */
	public void resetSelection() {
		selectedItem = null;
		if (mListAdapter != null) {
			applySelect((List<BaseItemObject>) mListAdapter.sourceData(), false);
			notifyDataInvalidate();
		}
	}
}
