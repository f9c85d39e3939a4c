/*
 * Shows the sensors of the same family as a given sensor on a channel and returns the user's pick
 * as an activity result. onCreate reads the sensor and channel from the intent, builds the list
 * with familyOf and titles the screen with the sensor's localized name. It then sets up the
 * adapter and a tap handler that puts SENSOR_ID and the unchanged channel index in the result and
 * finishes.
 */
package fourier.milab.ui.common.activity.sensor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.SensorParameters;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;

import java.util.ArrayList;

/**
 * Lists the sensors that can stand on the channel of a generic adapter: the 5V, 8V or ISE family
 * of the sensor in EXTRA_SENSOR_ID, the current one checked. A tap returns the chosen sensor id as
 * SENSOR_ID.
 */
public class MiLABXGenericSensorsListActivity extends MiLABXBaseActivity {

    /**
     * These defaults stand when the intent has no extras, and the channel index -1 is then
     * returned as is.
     */
    private EnumSensors sensorId = EnumSensors.EMPTY;
    private int channelId = -1;
    private ArrayList<EnumSensors> listOfSensors = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // The incoming context is replaced by the application context set to the selected
        // language, so the screen takes its language from the application rather than from
        // newBase.
        newBase = Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_milabx_listview);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt gives 0 for a missing key, and that 0 goes through toEnum like any other id.
            sensorId = EnumSensors.toEnum(extras.getInt("EXTRA_SENSOR_ID"));
            channelId = extras.getInt("EXTRA_SENSOR_CHANNEL_INDEX");
        }
        listOfSensors = familyOf(sensorId);

        SensorParameters sensor = LoggerEventHandler.sharedInstance().getSensorParameters(sensorId);
        // A sensor without parameters gets the generic select-sensor title.
        setTitle(sensor != null ? AppUtils.localizeString(getPackageName(), getApplicationContext(), sensor.getSensorName())
                : getString(R.string.select_sensor));

        ListView listView = findViewById(R.id.listView);
        listView.setDivider(null);
        listView.setAdapter(new GenericSensorListAdapter());
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            // position indexes listOfSensors directly, because the adapter shows the list in the
            // same order.
            data.putExtra("SENSOR_ID", listOfSensors.get(position).getVal());
            data.putExtra("EXTRA_SENSOR_CHANNEL_INDEX", channelId);
            setResult(RESULT_OK, data);
            finish();
        });
    }

    /**
     * The 5V, 8V or ISE sensors, whichever family the sensor belongs to; empty for any other.
     */
    static ArrayList<EnumSensors> familyOf(EnumSensors sensorId) {
        LoggerEventHandler handler = LoggerEventHandler.sharedInstance();
        // The tests run in order, so a sensor that passes more than one check gets the first
        // match: 5V, then 8V, then ISE.
        if (handler.is5VSensorsSensors(sensorId))
            return handler.get5VSensorsSensors();
        if (handler.is8VSensorsSensors(sensorId))
            return handler.get8VSensorsSensors();
        if (handler.isDtIseSensors(sensorId))
            return handler.getISESensorsList();
        return new ArrayList<>();
    }

    class GenericSensorListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return listOfSensors.size();
        }

        @Override
        public Object getItem(int position) {
            return listOfSensors.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null)
                view = LayoutInflater.from(MiLABXGenericSensorsListActivity.this).inflate(R.layout.layout_list_item_1, parent, false);
            EnumSensors rowSensor = listOfSensors.get(position);
            SensorParameters sensor = LoggerEventHandler.sharedInstance().getSensorParameters(rowSensor);
            TextView text = view.findViewById(R.id.textView_Title);
            text.setTextColor(Color.BLACK);
            // Rows without parameters fall back to the enum constant's name; the others show the
            // localized name with the range.
            text.setText(sensor == null ? rowSensor.name()
                    : AppUtils.localizeString(getPackageName(), getApplicationContext(), sensor.getSensorName()) + " ( " + sensor.getRangeStringByMinMax() + " )");
            // Compared by numeric value. The matching row shows the check mark, and the others use
            // INVISIBLE rather than GONE, so the row keeps its layout.
            boolean selected = sensorId.getVal() == rowSensor.getVal();
            view.findViewById(R.id.imageView_CheckMark).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            view.setSelected(selected);
            return view;
        }
    }
}
