/*
 * Lets the user calibrate one measurement of a connected sensor channel and sends the result to
 * `LabmatesHandler`. `onCreateView` reads the sensor, measurement, view and channel from the
 * arguments. It finds the matching connected sensor and loads any stored calibration into
 * `real1`/`real2`/`measured1`/`measured2`. `buildTree` fills the list with cells chosen by
 * calibration type: lockable reference-value points, a wheel choice with a picker, or a drop
 * volume field. While the fragment is registered, incoming data packets feed live readings into
 * the point cells. The toolbar button switches between Calibrate and Reset. Either action rebuilds
 * the list through `cleanTree` and `buildTree`, and `onDestroy` restores the toolbar and
 * unregisters the packet listener.
 */
package fourier.milabx.settings.sensor.calibration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCalibrationType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.MeasurementViewParameters;
import com.talvatra.lab_mate.SensorParameters;

import fourier.libui.listview.NLevelListView.NLevelAdapter;
import fourier.libui.listview.NLevelListView.NLevelItem;
import fourier.libui.listview.NLevelListView.NLevelView;
import fourier.libui.pickerview.PickerView;
import fourier.milabx.R;
import fourier.milabx.data.DataExperiment;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.settings.SettingsContentFragment;
import fourier.milabx.utils.AppUtils;
import fourier.milabx.utils.SystemUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Receives data packets from `LoggerEventHandler` as long as it stays registered, between
 * `onCreateView` and `onDestroy`. The cell views, point values and lock flags below are shared
 * between the packet callback, the toolbar button and the list cell callbacks.
 */
public class CalibrationFragment extends SettingsContentFragment implements LoggerEventHandler.onDataPacketArrived_Listener {
    static final String TAG = "fourier.milabx.settings.sensor.calibration.CalibrationFragment";

    // data
    private SensorParameters sensorParameters = null;
    /**
     * The connected sensor whose generic id and channel match the arguments. Its calibration data
     * being non-null is what marks the channel as already calibrated, and reset sets it to null.
     */
    private ConnectedSensorParameters connectedSensorParameters = null;

    // call static factory method to create the CalibrationFragment
    public static CalibrationFragment newInstance(String param1, String param2) {
        // Configuration reaches the fragment only through its arguments bundle, which
        // `onCreateView` reads with the `EXTRA_SENSOR_*` keys.
        CalibrationFragment fragment = new CalibrationFragment();
        return fragment;
    }

    /**
     * The same array is passed to both register and unregister, so the fragment listens only for
     * data-packet events.
     */
    LoggerEventHandler.LoggerEvent[] communicationEvents = new LoggerEventHandler.LoggerEvent[]{
            LoggerEventHandler.LoggerEvent.LOGGER_DATAPACKET_ARRIVED_EVENT
    };

    /**
     * Latest raw reading: the first value of the first array in the most recent packet.
     */
    float value = 0;

    @Override
    public void onDataPacketArrived(ArrayList<float[]> dataArray, int errorCount) {
        // Packets that arrive while the list has no adapter are ignored. This covers the span
        // between `cleanTree` and the next `buildTree`, and the time before the list is first
        // built.
        if (listView != null && (NLevelAdapter) listView.getAdapter() != null) {
            // Only element 0 of the first array is used. For example, a packet `[[3.2, 7.1], …]`
            // gives `value = 3.2`.
            value = dataArray.get(0)[0];

            // One-point calibration feeds only the first cell. Two-point and log-two-point feed
            // both cells, and the other types show no live reading.
            if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_one_point) {
                if (mFirstPointCellContentView != null) {
                    // An unlocked point follows the live reading, shown with three decimals in
                    // black (e.g. 2.71828 shows as "2.718"). A locked point keeps its text, greyed
                    // out.
                    if (!mFirstPointDone) {
                        measured1 = value;
                        ((TextView) mFirstPointCellContentView.findViewById(R.id.measured_1_value)).setText(String.format("%.03f", measured1));
                        ((TextView) mFirstPointCellContentView.findViewById(R.id.measured_1_value)).setTextColor(Color.BLACK);
                    } else {
                        // With a stored calibration, a locked point reverts `measured1` to the
                        // stored measurement A. That value is what a later redraw of the cell
                        // shows.
                        if (connectedSensorParameters.getCalibrationData() != null) {
                            measured1 = connectedSensorParameters.getCalibrationData().getMeasurementPointA();
                        }
                        ((TextView) mFirstPointCellContentView.findViewById(R.id.measured_1_value)).setTextColor(Color.LTGRAY);
                    }
                }
            } else if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_two_point || sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_log_two_point) {
                if (mFirstPointCellContentView != null) {
                    if (!mFirstPointDone) {
                        measured1 = value;
                        ((TextView) mFirstPointCellContentView.findViewById(R.id.measured_1_value)).setText(String.format("%.03f", measured1));
                        ((TextView) mFirstPointCellContentView.findViewById(R.id.measured_1_value)).setTextColor(Color.BLACK);
                    } else {
                        if (connectedSensorParameters.getCalibrationData() != null) {
                            measured1 = connectedSensorParameters.getCalibrationData().getMeasurementPointA();
                        }
                        ((TextView) mFirstPointCellContentView.findViewById(R.id.measured_1_value)).setTextColor(Color.LTGRAY);
                    }
                }
                // The second point works like the first, except its text is rewritten on every
                // packet in both states. A locked second point therefore shows stored measurement
                // B when one exists, or otherwise the last value captured before locking.
                if (mSecondPointCellContentView != null) {
                    TextView tv2 = ((TextView) mSecondPointCellContentView.findViewById(R.id.measured_1_value));
                    // The second point follows the live reading only until its lock is pressed.
                    // From then on, `measured2` holds the value that Calibrate sends.
                    if (!mSecondPointDone) {
                        measured2 = value;
                        tv2.setTextColor(Color.BLACK);
                    } else {
                        if (connectedSensorParameters.getCalibrationData() != null) {
                            measured2 = connectedSensorParameters.getCalibrationData().getMeasurementPointB();
                        }
                        tv2.setTextColor(Color.LTGRAY);
                    }
                    // Packets format `measured2` with three decimals, while the cell's `getView`
                    // uses `Float.toString`. The text switches format after the next packet.
                    tv2.setText(String.format("%.03f", measured2));
                }
            }
        }

    }

    /**
     * Fills the wheel picker with the string forms of the data source entries and preselects
     * `mPickerSelection`. Call it only after the picker row has been inflated and `mPicker`
     * assigned.
     */
    private void buildPicker() {
        if(mPicker == null) return;
        Resources resources = getActivity().getApplicationContext().getResources();
        ArrayList<String> items = new ArrayList<String>();
        // Smart pulley lists the two `smartPullyDataSource` entries ("23.8", "31.8"). Rotary
        // motion lists the three `rotaryMotionDataSource` entries ("0.5", "1.0", "1.5").
        if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_smart_pulley) {
            items.add(smartPullyDataSource[0].toString());
            items.add(smartPullyDataSource[1].toString());
        } else if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_rotary_motion) {
            items.add(rotaryMotionDataSource[0].toString());
            items.add(rotaryMotionDataSource[1].toString());
            items.add(rotaryMotionDataSource[2].toString());
        } else {
            // Any other calibration type leaves the picker untouched.
            return;
        }

        // The selection index must lie within the list just built. `mPickerSelection` is only set
        // to 0..2 for rotary, and to 0..1 for smart pulley.
        mPicker.setSelections(items, mPickerSelection);
    }

    /**
     * Keeps `mPickerSelection`, `real1` and the wheel cell's details text consistent. It must run
     * after `mWheelCellContentView` has been inflated, because it writes into that view's details
     * field.
     */
    private void buildwheelCellDetailsTitle() {
        if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_smart_pulley) {
            // A stored or picked value is matched back to a picker entry by comparing formatted
            // strings. A value that matches no entry leaves the previous selection in place.
            if (real1 != -1) {
                // "#.#" rounds to one decimal, so 31.8f formats as "31.8". That equals
                // `Float.toString(31.8f)` and selects index 1.
                DecimalFormat df = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
                String val = df.format(real1);
                if (val.compareTo(smartPullyDataSource[0].toString()) == 0)
                    mPickerSelection = 0;
                else if (val.compareTo(smartPullyDataSource[1].toString()) == 0)
                    mPickerSelection = 1;
            }
            // With no radius yet, real1 takes the wheel shown, as Calibrate sends real1.
            if (real1 == -1)
                real1 = smartPullyDataSource[mPickerSelection];
            ((TextView) mWheelCellContentView.findViewById(R.id.details)).setText(smartPullyDataSource[mPickerSelection].toString());
        } else if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_rotary_motion) {
            // Rotary values are formatted with "0.0#"; e.g. 1.0 becomes "1.0" and matches the Float
            // string of its entry.
            DecimalFormat df = new DecimalFormat("0.0#", new DecimalFormatSymbols(Locale.US));
            // The sentinel -1 formats as "-1.0" and matches no entry, so the selection stays as it
            // was before `real1` is filled in below.
            String val = df.format(real1);
            if (val.compareTo(rotaryMotionDataSource[0].toString()) == 0)
                mPickerSelection = 0;
            else if (val.compareTo(rotaryMotionDataSource[1].toString()) == 0)
                mPickerSelection = 1;
            else if (val.compareTo(rotaryMotionDataSource[2].toString()) == 0)
                mPickerSelection = 2;
            // For example, with no stored value and selection 2, `real1` becomes 1.5f and the
            // details show "1.5".
            if (real1 == -1)
                real1 = rotaryMotionDataSource[mPickerSelection];
            ((TextView) mWheelCellContentView.findViewById(R.id.details)).setText(rotaryMotionDataSource[mPickerSelection].toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Groups a point cell's lock button, reference-value field and measured-value text. It is
     * stored as the cell's tag so that later `getView` calls reuse these views without looking
     * them up again.
     */
    class OnePointViewHolder {
        ImageView lockView;
        EditText editText;
        TextView textView;
    }

    /**
     * Point cells are inflated once and cached here until the toolbar button clears them.
     * `onDataPacketArrived` writes into them while they are non-null.
     */
    private View mFirstPointCellContentView;
    private View mSecondPointCellContentView;

    /**
     * These indices come from the arguments. `mMeasurementIndex` selects the calibration type and
     * is sent with the calibration, and `mViewIndex` also picks the units shown in the title.
     */
    private int mMeasurementIndex = 0;
    private int mViewIndex = 0;
    private int mChannelId = 0;
    private int mSubchannelId = 0;
    /**
     * Reassigned each time the picker row is inflated, so it always refers to the most recently
     * built picker.
     */
    private PickerView mPicker;
    private View mWheelCellContentView;
    private View mDropVolumeCellContentView;
    /**
     * Index into whichever wheel data source matches the calibration type. Reset sets it back to
     * 0.
     */
    private int mPickerSelection = 0;
    /**
     * User reference values, where -1 means "not entered". Cells show only values >= 0 and leave
     * the field empty otherwise. For drop-counter, rotary and smart-pulley types, `real1` is the
     * single value sent.
     */
    private float real1 = -1;
    private float real2 = -1;
    /**
     * Readings paired with `real1`/`real2`, taken from live packets while a point is unlocked or
     * from stored calibration data.
     */
    private float measured1 = -1;
    private float measured2 = -1;
    /**
     * Lock state of each point. Both are set to true when the channel already has stored
     * calibration, and both are cleared by reset.
     */
    private boolean mFirstPointDone = false;
    private boolean mSecondPointDone = false;

    /**
     * Fixed choices offered by the wheel picker. Their `Float.toString` forms double as picker
     * labels and as the strings that `buildwheelCellDetailsTitle` matches against.
     */
    Float[] smartPullyDataSource = {23.8f, 31.8f};
    Float[] rotaryMotionDataSource = {0.5f, 1f, 1.5f};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception thrown during setup is caught below, and the fragment then returns no
        // view.
        try {
            if (getArguments() != null) {
                // The sensor id is converted through `EnumSensors.toEnum` to fetch the shared
                // `SensorParameters` for that sensor.
                int id = getArguments().getInt("EXTRA_SENSOR_ID");
                sensorParameters = LoggerEventHandler.sharedInstance().getSensorParameters(EnumSensors.toEnum(id));
                mMeasurementIndex = getArguments().getInt("EXTRA_SENSOR_MEASUREMENT_INDEX");
                mViewIndex = getArguments().getInt("EXTRA_SENSOR_VIEW_INDEX");
                mChannelId = getArguments().getInt("EXTRA_SENSOR_CHANNEL_INDEX");
                mSubchannelId = getArguments().getInt("EXTRA_SENSOR_SUBCHANNEL_INDEX");

                // The first connected sensor with the same generic id and channel wins. The code
                // after this loop expects such a sensor to exist, since it reads
                // `connectedSensorParameters` without checking for null.
                for (ConnectedSensorParameters connectedSensor : LoggerEventHandler.sharedInstance().getConnectedSensorsList()) {
                    if ((connectedSensor.getGenericSensorId() == sensorParameters.getSensorID() && connectedSensor.getChannelNumber() == mChannelId)) {
                        connectedSensorParameters = connectedSensor;
                        break;
                    }
                }

                // Without stored calibration data, all four point values keep their -1 starting
                // values.
                if (connectedSensorParameters.getCalibrationData() != null) {
                    // Single-value types keep their value in user calibration point A. The
                    // point-based types use real value 1 and also restore `real2` and both
                    // measurements.
                    if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_drop_counter || sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_rotary_motion || sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_smart_pulley)
                        real1 = connectedSensorParameters.getCalibrationData().getUserCalibrationPointA();
                    else
                        real1 = connectedSensorParameters.getCalibrationData().getRealValue1();
                    real2 = connectedSensorParameters.getCalibrationData().getRealValue2();
                    measured1 = connectedSensorParameters.getCalibrationData().getMeasurementPointA();
                    measured2 = connectedSensorParameters.getCalibrationData().getMeasurementPointB();
                }
            }

            /// **  DATA ARRIVED EVENT ** //
            LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);

            View rootView = super.onCreateView(inflater, container, savedInstanceState);

            // The shared details toolbar is reconfigured here. `onDestroy` hides the calibrate
            // button again and restores the title.
            Toolbar mainToolbar = mActivity.getDetailsToolbar();

            mainToolbar.findViewById(R.id.main_toolbar_left_button).setVisibility(View.VISIBLE);
            mainToolbar.findViewById(R.id.main_toolbar_title_layout).setVisibility(View.VISIBLE);

            mainToolbar.findViewById(R.id.main_toolbar_calibrate_button).setVisibility(View.VISIBLE);
            // The button's text records the calibration state. "Reset" means stored calibration
            // exists, so both points start locked. "Calibrate" means none exists, so both start
            // unlocked. Cells and the click handler decide their behaviour by comparing this text
            // with the string resources.
            if (connectedSensorParameters.getCalibrationData() != null) {
                ((Button) mainToolbar.findViewById(R.id.main_toolbar_calibrate_button)).setText(getResources().getString(R.string.calibration_reset));
                ((Button) mainToolbar.findViewById(R.id.main_toolbar_calibrate_button)).setEnabled(true);

                mSecondPointDone = true;
                mFirstPointDone = true;
            } else {
                ((Button) mainToolbar.findViewById(R.id.main_toolbar_calibrate_button)).setText(getResources().getString(R.string.Calibrate));
                ((Button) mainToolbar.findViewById(R.id.main_toolbar_calibrate_button)).setEnabled(true);

                mSecondPointDone = false;
                mFirstPointDone = false;
            }

            // One button handles both actions. Its current text picks reset or calibrate, and
            // afterwards it shows the other action.
            mainToolbar.findViewById(R.id.main_toolbar_calibrate_button).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {

                            Button button = ((Button) v);
                            // Reset removes the channel's stored calibration both through
                            // `LabmatesHandler` and locally. It then unlocks both points and
                            // clears the reference values and the wheel selection.
                            // `measured1`/`measured2` are kept, and unlocked points refresh them
                            // from the next packet.
                            if (button.getText().toString().compareTo(getResources().getString(R.string.calibration_reset)) == 0) {
                                LabmatesHandler.getInstance().removeCalibrationDataForSensor(connectedSensorParameters.getChannelNumber(), sensorParameters.getSensorID());
                                connectedSensorParameters.setCalibrationData(null);
                                button.setText(getResources().getString(R.string.Calibrate));

                                mFirstPointDone = mSecondPointDone = false;
                                real1 = real2 = -1;
                                mPickerSelection = 0;
                            } else {
                                // The current wall-clock time in milliseconds is passed along with
                                // the calibration.
                                long time = Calendar.getInstance().getTimeInMillis();
                                if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_one_point) {
                                    // For the CO2 NDIR sensor, one-point calibration sends
                                    // `DataExperiment.getPreviewAverage()` as the measured value
                                    // instead of the live `measured1`. For the other types, -1
                                    // fills the slots the type does not use.
                                    if (sensorParameters.getSensorID() == EnumSensors.EN_CO2_NDIR) {
                                        LabmatesHandler.getInstance().setChannelCalibration(connectedSensorParameters.getChannelNumber(), sensorParameters.getSensorID(), real1, DataExperiment.getPreviewAverage(), -1, -1, mMeasurementIndex, mViewIndex, time);
                                    } else {
                                        LabmatesHandler.getInstance().setChannelCalibration(connectedSensorParameters.getChannelNumber(), sensorParameters.getSensorID(), real1, measured1, -1, -1, mMeasurementIndex, mViewIndex, time);
                                    }
                                } else if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_two_point) {
                                    LabmatesHandler.getInstance().setChannelCalibration(connectedSensorParameters.getChannelNumber(), sensorParameters.getSensorID(), real1, measured1, real2, measured2, mMeasurementIndex, mViewIndex, time);
                                } else if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_drop_counter) {
                                    // Drop counter, rotary motion and smart pulley each send only
                                    // `real1`, with no measurements. For the wheel types, `real1`
                                    // is the picked radius entry.
                                    LabmatesHandler.getInstance().setChannelCalibration(connectedSensorParameters.getChannelNumber(), sensorParameters.getSensorID(), real1, -1, -1, -1, mMeasurementIndex, mViewIndex, time);
                                } else if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_rotary_motion) {
                                    LabmatesHandler.getInstance().setChannelCalibration(connectedSensorParameters.getChannelNumber(), sensorParameters.getSensorID(), real1, -1, -1, -1, mMeasurementIndex, mViewIndex, time);
                                } else if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_smart_pulley) {
                                    LabmatesHandler.getInstance().setChannelCalibration(connectedSensorParameters.getChannelNumber(), sensorParameters.getSensorID(), real1, -1, -1, -1, mMeasurementIndex, mViewIndex, time);
                                } else if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_log_two_point) {
                                    LabmatesHandler.getInstance().setChannelCalibration(connectedSensorParameters.getChannelNumber(), sensorParameters.getSensorID(), real1, measured1, real2, measured2, mMeasurementIndex, mViewIndex, time);
                                }
                                // After calibrating, the button shows Reset. On the rebuilt list,
                                // the point cells therefore appear locked and uneditable.
                                button.setText(getResources().getString(R.string.calibration_reset));
                                button.setEnabled(true);
                            }

                            ((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            // The list is rebuilt so every cell recomputes its enabled and locked
                            // state from the new button text and flags.
                            cleanTree();
                            // Clearing the cached point cells makes `buildTree` inflate fresh
                            // ones. It also stops packets from writing into the discarded views
                            // until the new cells are built.
                            mSecondPointCellContentView = null;
                            mFirstPointCellContentView = null;
                            buildTree();
                        }
                    }
            );

            if (sensorParameters != null) {
                // The title reads "Calibrate <localized sensor name> ( <localized units of the
                // selected view> )". Without sensor parameters, it is blank.
                mActivity.setTitleForDetailsToolbar(getString(R.string.Calibrate) + " " + AppUtils.localizeString("fourier.milabx", getActivity().getApplicationContext(), sensorParameters.getSensorName()) + " ( " + AppUtils.localizeString("fourier.milabx", getActivity().getApplicationContext(), ((MeasurementViewParameters) sensorParameters.getMeasurement(mMeasurementIndex).getViews().get(mViewIndex)).getMeasuredUnitsName()) + " )");
            } else {
                mActivity.setTitleForDetailsToolbar("");
            }

            return rootView;
        } catch (Exception e) {
            // Returning null here leaves the fragment without a view.
            return null;
        }
    }


    @Override
    public void cleanTree() {
        // After the superclass cleanup, the adapter's items are emptied and the adapter is
        // detached. This requires an adapter to be set, and the detached adapter makes
        // `onDataPacketArrived` skip packets until `buildTree` sets a new one.
        super.cleanTree();
        ((NLevelAdapter) listView.getAdapter()).clear();
        listView.setAdapter(null);
    }

    @Override
    public void onDestroy() {

        // Undoes the toolbar changes from `onCreateView`. The calibrate button is hidden, and the
        // title loses its "Calibrate" prefix while keeping the sensor name and units.
        mActivity.getDetailsToolbar().findViewById(R.id.main_toolbar_calibrate_button).setVisibility(View.GONE);

        if (sensorParameters != null) {
            mActivity.setTitleForDetailsToolbar(AppUtils.localizeString("fourier.milabx", getActivity().getApplicationContext(), sensorParameters.getSensorName()) + " ( " + AppUtils.localizeString("fourier.milabx", getActivity().getApplicationContext(), ((MeasurementViewParameters) sensorParameters.getMeasurement(mMeasurementIndex).getViews().get(mViewIndex)).getMeasuredUnitsName()) + " )");
        } else {
            mActivity.setTitleForDetailsToolbar("");
        }
        super.onDestroy();

        // Stops packet delivery, so `onDataPacketArrived` no longer runs for this fragment after
        // it is destroyed.
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);
        SystemUtils.GC();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Appends one group of list items chosen by calibration type, then installs a new adapter over
     * `items`. Cell views are produced lazily in each item's `getView`, and the one- and two-point
     * cells are cached in the fields above. The locked and enabled state is recomputed on every
     * call from the lock flags and the toolbar button's text.
     */
    @Override
    public void buildTree() {
        Resources resources = getActivity().getApplicationContext().getResources();
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        NLevelItem fatherItem = null;
        final Toolbar toolbar = mActivity.getDetailsToolbar();


        // One point: a single cell with a reference-value field, the live measured value and a
        // lock button.
        if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_one_point) {

            // The "Dummy" item name is only a placeholder; the cell draws its own content.
            fatherItem = new NLevelItem(new ItemObject("Dummy"), null, new NLevelView() {
                @Override
                public View getView(NLevelItem item) {
                    // Listeners are attached only when the cell is first inflated. The state code
                    // after this block runs on every `getView`.
                    if (mFirstPointCellContentView == null) {

                        mFirstPointCellContentView = inflater.inflate(R.layout.calibration_one_point_layout, null);

                        final OnePointViewHolder viewHolder = new OnePointViewHolder();
                        viewHolder.lockView = (ImageView) mFirstPointCellContentView.findViewById(R.id.lock_unlock_1_button);
                        viewHolder.editText = (EditText) mFirstPointCellContentView.findViewById(R.id.real_1_value);
                        viewHolder.textView = (TextView) mFirstPointCellContentView.findViewById(R.id.measured_1_value);

                        mFirstPointCellContentView.setTag(viewHolder);

                        viewHolder.lockView.setOnClickListener(
                                new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Locking fixes `real1`, disables its field and enables
                                        // Calibrate, since one point is all this type needs.
                                        if (!mFirstPointDone) {
                                            mFirstPointDone = true;
                                            viewHolder.lockView.setBackgroundDrawable(getResources().getDrawable(R.drawable.lock_button));
                                            viewHolder.editText.setEnabled(false);
                                            ((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                            toolbar.findViewById(R.id.main_toolbar_calibrate_button).setEnabled(true);
                                        } else {
                                            mFirstPointDone = false;
                                            viewHolder.lockView.setBackgroundDrawable(getResources().getDrawable(R.drawable.unlock_button));
                                            // Clearing the text runs the watcher's empty branch,
                                            // which also disables the lock. After unlocking, a
                                            // number must be typed before the point can be locked
                                            // again.
                                            viewHolder.editText.setText("");
                                            viewHolder.editText.setEnabled(true);
                                            real1 = -1;
                                            toolbar.findViewById(R.id.main_toolbar_calibrate_button).setEnabled(false);
                                        }
                                    }
                                }
                        );


                        // Keeps `real1` in step with the field and enables the lock only once a
                        // number is present.
                        viewHolder.editText.addTextChangedListener(
                                new TextWatcher() {

                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start,
                                                                  int count, int after) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start,
                                                              int before, int count) {
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        Toolbar toolbar = mActivity.getDetailsToolbar();

                                        // An empty field means no reference value, so neither
                                        // locking nor calibrating is possible.
                                        if (s.toString().length() == 0) {
                                            toolbar.findViewById(R.id.main_toolbar_calibrate_button).setEnabled(false);
                                            real1 = -1;
                                            viewHolder.lockView.setEnabled(false);
                                        } else {
                                            // For example, typing "400" sets `real1` to 400.0f and
                                            // enables the lock if the point is not yet locked.
                                            if (fourier.milabx.utils.AppUtils.isNumeric(s.toString())) {

                                                real1 = Float.valueOf(s.toString());
                                                if (!mFirstPointDone)
                                                    viewHolder.lockView.setEnabled(true);
                                            } else {
                                                // Non-numeric text is cleared, which re-enters this
                                                // method through the empty branch and resets `real1`
                                                // to -1.
                                                s.clear();
                                            }
                                        }
                                    }
                                }
                        );
                    }


                    // Cached and fresh cells alike are refreshed from the shared state below.
                    OnePointViewHolder viewHolder = (OnePointViewHolder) mFirstPointCellContentView.getTag();
                    ImageView lock = viewHolder.lockView;
                    EditText editText = viewHolder.editText;
                    TextView textView = viewHolder.textView;

                    // Shows the current `measured1` with three decimals. Between packets, this is
                    // the stored or last captured reading.
                    textView.setText(String.format("%.03f", measured1));

                    // In the Calibrate state, a locked point can still be unlocked, while an
                    // unlocked point is editable and its lock waits for input. In the Reset state,
                    // everything is frozen until the stored calibration is reset.
                    if (((Button) toolbar.findViewById(R.id.main_toolbar_calibrate_button)).getText().toString().compareTo(getActivity().getString(R.string.Calibrate)) == 0) {
                        if (mFirstPointDone) {
                            lock.setBackgroundDrawable((getResources().getDrawable(R.drawable.lock_button)));
                            lock.setEnabled(true);
                            editText.setEnabled(false);
                        } else {
                            lock.setBackgroundDrawable((getResources().getDrawable(R.drawable.unlock_button)));
                            lock.setEnabled(false);
                            editText.setEnabled(true);
                        }
                    } else {
                        lock.setBackgroundDrawable((getResources().getDrawable(R.drawable.lock_button)));
                        lock.setEnabled(false);
                        editText.setEnabled(false);
                    }
                    // `setText` passes through the watcher above, which parses `real1` back from
                    // its own text or, for an empty field, disables the lock and Calibrate. For
                    // example, 400.0f is written as "400.0".
                    editText.setText((real1 >= 0) ? Float.toString(real1) : "");
                    ((TextView) mFirstPointCellContentView.findViewById(R.id.point_title)).setText(resources.getString(R.string.Point1));

                    return mFirstPointCellContentView;
                }
            });
            items.add(fatherItem);

        } else if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_two_point || sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_log_two_point) {

            // Two-point and log-two-point share this pair of cells. Point 2 can only be edited
            // after point 1 is locked.
            fatherItem = new NLevelItem(new ItemObject("Dummy"), null, new NLevelView() {
                @Override
                public View getView(NLevelItem item) {
                    if (mFirstPointCellContentView == null) {

                        mFirstPointCellContentView = inflater.inflate(R.layout.calibration_one_point_layout, null);

                        final OnePointViewHolder viewHolder = new OnePointViewHolder();
                        viewHolder.lockView = (ImageView) mFirstPointCellContentView.findViewById(R.id.lock_unlock_1_button);
                        viewHolder.editText = (EditText) mFirstPointCellContentView.findViewById(R.id.real_1_value);
                        viewHolder.textView = (TextView) mFirstPointCellContentView.findViewById(R.id.measured_1_value);

                        mFirstPointCellContentView.setTag(viewHolder);

                        viewHolder.lockView.setOnClickListener(
                                new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Calibrate is enabled only when both points are locked.
                                        // Locking point 1 alone leaves it off.
                                        if (!mFirstPointDone) {
                                            mFirstPointDone = true;
                                            viewHolder.lockView.setBackgroundDrawable(getResources().getDrawable(R.drawable.lock_button));
                                            viewHolder.editText.setEnabled(false);
                                            ((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                                            if (mSecondPointDone)
                                                toolbar.findViewById(R.id.main_toolbar_calibrate_button).setEnabled(true);
                                        } else {
                                            mFirstPointDone = false;
                                            viewHolder.lockView.setBackgroundDrawable(getResources().getDrawable(R.drawable.unlock_button));
                                            viewHolder.editText.setText("");
                                            viewHolder.editText.setEnabled(true);
                                            real1 = -1;
                                            toolbar.findViewById(R.id.main_toolbar_calibrate_button).setEnabled(false);
                                        }

                                        // While point 2 is still unlocked, its field is enabled
                                        // exactly when point 1 is locked. Unlocking point 1
                                        // therefore freezes point 2's field again. This reads the
                                        // second cell, so that cell must already exist.
                                        if (!mSecondPointDone) {
                                            EditText real_value = ((EditText) mSecondPointCellContentView.findViewById(R.id.real_1_value));
                                            real_value.setEnabled(mFirstPointDone);
                                        }
                                    }
                                }
                        );


                        viewHolder.editText.addTextChangedListener(
                                new TextWatcher() {

                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start,
                                                                  int count, int after) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start,
                                                              int before, int count) {
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        Toolbar toolbar = mActivity.getDetailsToolbar();

                                        if (s.toString().length() == 0) {
                                            toolbar.findViewById(R.id.main_toolbar_calibrate_button).setEnabled(false);
                                            real1 = -1;
                                            viewHolder.lockView.setEnabled(false);
                                        } else {
                                            if (fourier.milabx.utils.AppUtils.isNumeric(s.toString())) {

                                                real1 = Float.valueOf(s.toString());
                                                if (!mFirstPointDone)
                                                    viewHolder.lockView.setEnabled(true);
                                            } else {
                                                s.clear();
                                            }
                                        }
                                    }
                                }
                        );
                    }


                    OnePointViewHolder viewHolder = (OnePointViewHolder) mFirstPointCellContentView.getTag();
                    ImageView lock = viewHolder.lockView;
                    EditText editText = viewHolder.editText;
                    TextView textView = viewHolder.textView;


                    textView.setText(String.format("%.03f", measured1));


                    // The same lock rules apply as in the one-point cell. Only the Calibrate
                    // button's dependence on the other point differs, and that lives in the lock
                    // listener.
                    if (((Button) toolbar.findViewById(R.id.main_toolbar_calibrate_button)).getText().toString().compareTo(getActivity().getString(R.string.Calibrate)) == 0) {
                        if (mFirstPointDone) {
                            lock.setBackgroundDrawable((getResources().getDrawable(R.drawable.lock_button)));
                            lock.setEnabled(true);
                            editText.setEnabled(false);
                        } else {
                            lock.setBackgroundDrawable((getResources().getDrawable(R.drawable.unlock_button)));
                            lock.setEnabled(false);
                            editText.setEnabled(true);
                        }
                    } else {
                        lock.setBackgroundDrawable((getResources().getDrawable(R.drawable.lock_button)));
                        lock.setEnabled(false);
                        editText.setEnabled(false);
                    }


                    // The value is redisplayed through the watcher, as in the one-point cell. A
                    // negative reference value is not shown.
                    editText.setText((real1 >= 0) ? Float.toString(real1) : "");
                    ((TextView) mFirstPointCellContentView.findViewById(R.id.point_title)).setText(resources.getString(R.string.Point1));

                    return mFirstPointCellContentView;
                }
            });
            items.add(fatherItem);

            // The second point mirrors the first using `real2`, `measured2` and
            // `mSecondPointDone`. Its lock enables Calibrate only when point 1 is already locked.
            fatherItem = new NLevelItem(new ItemObject("Dummy"), null, new NLevelView() {
                @Override
                public View getView(NLevelItem item) {
                    if (mSecondPointCellContentView == null) {

                        mSecondPointCellContentView = inflater.inflate(R.layout.calibration_one_point_layout, null);

                        final OnePointViewHolder viewHolder = new OnePointViewHolder();
                        viewHolder.lockView = (ImageView) mSecondPointCellContentView.findViewById(R.id.lock_unlock_1_button);
                        viewHolder.editText = (EditText) mSecondPointCellContentView.findViewById(R.id.real_1_value);
                        viewHolder.textView = (TextView) mSecondPointCellContentView.findViewById(R.id.measured_1_value);

                        mSecondPointCellContentView.setTag(viewHolder);

                        viewHolder.lockView.setOnClickListener(
                                new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (!mSecondPointDone) {
                                            mSecondPointDone = true;
                                            viewHolder.lockView.setBackgroundDrawable(getResources().getDrawable(R.drawable.lock_button));
                                            viewHolder.editText.setEnabled(false);
                                            ((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                                            if (mFirstPointDone)
                                                toolbar.findViewById(R.id.main_toolbar_calibrate_button).setEnabled(true);
                                        } else {
                                            mSecondPointDone = false;
                                            viewHolder.lockView.setBackgroundDrawable(getResources().getDrawable(R.drawable.unlock_button));
                                            viewHolder.editText.setText("");
                                            viewHolder.editText.setEnabled(true);
                                            real2 = -1;
                                            toolbar.findViewById(R.id.main_toolbar_calibrate_button).setEnabled(false);
                                        }


                                    }
                                }
                        );


                        viewHolder.editText.addTextChangedListener(
                                new TextWatcher() {

                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start,
                                                                  int count, int after) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start,
                                                              int before, int count) {
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        Toolbar toolbar = mActivity.getDetailsToolbar();

                                        if (s.toString().length() == 0) {
                                            toolbar.findViewById(R.id.main_toolbar_calibrate_button).setEnabled(false);
                                            real2 = -1;
                                            viewHolder.lockView.setEnabled(false);
                                        } else {
                                            if (fourier.milabx.utils.AppUtils.isNumeric(s.toString())) {

                                                real2 = Float.valueOf(s.toString());
                                                if (!mSecondPointDone)
                                                    viewHolder.lockView.setEnabled(true);
                                            } else {
                                                s.clear();
                                            }
                                        }
                                    }
                                }
                        );
                    }


                    OnePointViewHolder viewHolder = (OnePointViewHolder) mSecondPointCellContentView.getTag();
                    ImageView lock = viewHolder.lockView;
                    EditText editText = viewHolder.editText;
                    TextView textView = viewHolder.textView;


                    // This shows `measured2` unrounded, for example "1.2345678". Data packets
                    // later rewrite it with three decimals.
                    textView.setText(Float.toString(measured2));


                    if (((Button) toolbar.findViewById(R.id.main_toolbar_calibrate_button)).getText().toString().compareTo(getActivity().getString(R.string.Calibrate)) == 0) {
                        if (mSecondPointDone) {
                            lock.setBackgroundDrawable((getResources().getDrawable(R.drawable.lock_button)));
                            lock.setEnabled(true);
                            editText.setEnabled(false);
                        } else {
                            lock.setBackgroundDrawable((getResources().getDrawable(R.drawable.unlock_button)));
                            lock.setEnabled(false);
                            editText.setEnabled(true);
                        }
                    } else {
                        lock.setBackgroundDrawable((getResources().getDrawable(R.drawable.lock_button)));
                        lock.setEnabled(false);
                        editText.setEnabled(false);
                    }
                    // This overrides the field's enabled state from the branch above. Point 2 is
                    // editable only while point 1 is locked and point 2 is not. With both locked,
                    // or in the Reset state where both flags are true, it stays disabled.
                    editText.setEnabled((mFirstPointDone && !mSecondPointDone));

                    // `real2` is redisplayed through the watcher. The -1 sentinel leaves the field
                    // empty, which in turn disables the lock and Calibrate.
                    editText.setText((real2 >= 0) ? Float.toString(real2) : "");
                    ((TextView) mSecondPointCellContentView.findViewById(R.id.point_title)).setText(resources.getString(R.string.Point2));


                    return mSecondPointCellContentView;
                }
            });
            items.add(fatherItem);

        } else if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_rotary_motion || sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_smart_pulley) {
            // Wheel types use a parent row with a picker row as its child. The parent row shows
            // the chosen entry in its details text.
            fatherItem = new NLevelItem(new ItemObject(resources.getString(R.string.wheelRadius)), null, new NLevelView() {
                @Override
                public View getView(NLevelItem item) {
                    // Inflated anew on each `getView`, so `mWheelCellContentView` always refers to
                    // the view that `buildwheelCellDetailsTitle` must update.
                    mWheelCellContentView = inflater.inflate(R.layout.settings_list_section_custom_content, null);
                    TextView title = ((TextView) mWheelCellContentView.findViewById(R.id.title));
                    TextView details = ((TextView) mWheelCellContentView.findViewById(R.id.details));
                    title.setText(((ItemObject) item.getWrappedObject()).getName());

                    // Syncs the selection and `real1`, and writes the chosen entry into this
                    // freshly inflated cell.
                    buildwheelCellDetailsTitle();
                    ImageView arrowIcon = (ImageView) mWheelCellContentView.findViewById(R.id.arrow_icon);
                    arrowIcon.setVisibility(View.VISIBLE);

                    // The arrow direction and colours follow whether the picker child is currently
                    // expanded.
                    if (item.isExpanded()) {
                        arrowIcon.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_cell_arrow_up_white));
                        mWheelCellContentView.setBackgroundColor(Color.parseColor("#00BCD4"));
                        details.setTextColor(Color.parseColor("#FFFFFF"));
                    } else {
                        arrowIcon.setImageDrawable(resources.getDrawable(R.drawable.theme_light_gray_cell_arrow_down_blue));
                        mWheelCellContentView.setBackgroundColor(Color.WHITE);
                        details.setTextColor(Color.parseColor("#a0a0b0"));
                    }

                    return mWheelCellContentView;
                }
            });
            items.add(fatherItem);

            // Passing the wheel item as parent makes this picker row its child, shown when the
            // wheel row is expanded.
            fatherItem = new NLevelItem(new ItemObject("picker"), fatherItem, new NLevelView() {
                @Override
                public View getView(NLevelItem item) {

                    View pickerView = inflater.inflate(R.layout.options_picker_item_layout, null);
                    LinearLayout titlePanel = (LinearLayout) pickerView.findViewById(R.id.title_panel);
                    titlePanel.setVisibility(View.GONE);

                    // The picker is inflated with each `getView`, and `mPicker` is updated so
                    // `buildPicker` fills this instance.
                    mPicker = (PickerView) pickerView.findViewById(R.id.picker_value_0);
                    mPicker.setVisibility(View.VISIBLE);

                    // Repopulates the picker and restores `mPickerSelection`, so a redrawn picker
                    // keeps the user's choice.
                    buildPicker();

                    mPicker.setOnPickChangeListener(new PickerView.OnPickerListener() {
                        @Override
                        public void onPicked(int i) {
                            // The selection is stored and the list redrawn so the wheel row's
                            // details show the new choice. `buildwheelCellDetailsTitle` recomputes
                            // the selection from `real1` when redrawing, so `real1` is updated to
                            // the picked entry below.
                            mPickerSelection = i;
                            ((NLevelAdapter) listView.getAdapter()).notifyDataSetChanged();
                            // Picking index 1 for smart pulley sets `real1` to 31.8f. The index is
                            // range-checked against the two entries before use.
                            if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_smart_pulley) {
                                if (mPickerSelection >= 0 && mPickerSelection < smartPullyDataSource.length) {
                                    real1 = smartPullyDataSource[mPickerSelection];
                                }
                            } else if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_rotary_motion) {
                                // Rotary motion uses the index directly, so it relies on the
                                // picker offering only the three rotary entries.
                                real1 = rotaryMotionDataSource[mPickerSelection];
                            }
                        }

                        @Override
                        public void onPicking(int i) {

                        }
                    });

                    return pickerView;
                }
            });
            items.add(fatherItem);
        } else if (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_drop_counter) {
            // Drop counter shows a single row with an inline field for the drop volume, which
            // becomes `real1`.
            fatherItem = new NLevelItem(new ItemObject(resources.getString(R.string.DropVolume)), null, new NLevelView() {
                @Override
                public View getView(NLevelItem item) {
                    // Re-inflated on every `getView`, so each watcher below belongs to a fresh
                    // field.
                    mDropVolumeCellContentView = inflater.inflate(R.layout.settings_list_section_custom_content, null);
                    TextView title = ((TextView) mDropVolumeCellContentView.findViewById(R.id.title));
                    TextView details = ((TextView) mDropVolumeCellContentView.findViewById(R.id.details));
                    title.setText(((ItemObject) item.getWrappedObject()).getName());
                    details.setVisibility(View.GONE);
                    ImageView arrowIcon = (ImageView) mDropVolumeCellContentView.findViewById(R.id.arrow_icon);
                    arrowIcon.setVisibility(View.GONE);
                    EditText edit = (EditText) mDropVolumeCellContentView.findViewById(R.id.edit);
                    edit.setVisibility(View.VISIBLE);

                    // Without stored calibration, the field starts at 0.04 and `real1` is set to
                    // match, so Calibrate sends 0.04 unless edited. Otherwise, the stored user
                    // point A is shown, and `real1` already holds it from `onCreateView`.
                    if (connectedSensorParameters.getCalibrationData() == null) {
                        real1 = 0.04f;
                        edit.setText("0.04");
                    } else {
                        edit.setText(Float.toString(connectedSensorParameters.getCalibrationData().getUserCalibrationPointA()));
                    }

                    // The volume can be edited only while the button offers Calibrate. After
                    // calibrating, Reset must be pressed first.
                    if (((Button) toolbar.findViewById(R.id.main_toolbar_calibrate_button)).getText().toString().compareTo(getActivity().getString(R.string.Calibrate)) == 0) {
                        edit.setEnabled(true);
                    } else {
                        edit.setEnabled(false);
                    }

                    // The watcher is attached after the initial `setText`, so filling in the
                    // starting value does not pass through it.
                    edit.addTextChangedListener(
                            new TextWatcher() {

                                @Override
                                public void beforeTextChanged(CharSequence s, int start,
                                                              int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start,
                                                          int before, int count) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                    // An empty field disables Calibrate and marks `real1` unset.
                                    if (s.toString().length() == 0) {
                                        toolbar.findViewById(R.id.main_toolbar_calibrate_button).setEnabled(false);
                                        real1 = -1;
                                    } else {
                                        // Calibrate is enabled for any non-empty text. Non-numeric
                                        // text is then cleared, which re-enters this watcher
                                        // through the empty branch and disables the button again.
                                        toolbar.findViewById(R.id.main_toolbar_calibrate_button).setEnabled(true);
                                        if (fourier.milabx.utils.AppUtils.isNumeric(s.toString()))
                                            real1 = Float.valueOf(s.toString());
                                        else
                                            s.clear();
                                    }
                                }
                            }
                    );


                    return mDropVolumeCellContentView;
                }
            });
            items.add(fatherItem);
        }

        // A fresh adapter is built over `items` on each rebuild. Its second argument is true only
        // for drop-counter calibration.
        NLevelAdapter adapter = new NLevelAdapter(items, (sensorParameters.getCalibrationType(mMeasurementIndex) == EnumCalibrationType.e_drop_counter));
        listView.setAdapter(adapter);
        // Clicking a row toggles its expansion and refilters the adapter, which is how the wheel
        // row opens and closes its picker child.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                NLevelItem item = (NLevelItem) ((NLevelAdapter) listView.getAdapter()).getItem(position);
                String sectionTitle = ((ItemObject) item.getWrappedObject()).getName();
                NLevelItem parentItem = (NLevelItem) item.getParent();
                ((NLevelAdapter) listView.getAdapter()).toggle(position);
                ((NLevelAdapter) listView.getAdapter()).getFilter().filter();
            }
        });
    }

}
