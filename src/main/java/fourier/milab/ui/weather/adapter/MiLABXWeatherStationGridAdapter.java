/*
 * Feeds weather-station sensor widgets into a RecyclerView, reading the item count and each
 * position's sensor from the shared WeatherStationModel singleton. Each position's view type is
 * its sensor type's ordinal. onCreateViewHolder uses that ordinal to attach the matching sensor
 * model to a new holder, and binding then passes only the position to the holder.
 */
package fourier.milab.ui.weather.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import fourier.milab.ui.R;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.weather.model.WeatherStationModel;
import fourier.milab.ui.weather.model.WeatherStationSensorModel;
import fourier.milab.ui.weather.widget.WeatherStationItemViewHolder;
import fourier.milab.ui.weather.widget.WeatherStationItemViewHolderListener;

public class MiLABXWeatherStationGridAdapter extends RecyclerView.Adapter<WeatherStationItemViewHolder> {
    private static final String TAG = "MiLABXWeatherStationGridAdapter";

    // member variables
    private WeatherStationItemViewHolderListener mListener = null;

    public MiLABXWeatherStationGridAdapter(WeatherStationItemViewHolderListener listener) {
        mListener = listener;
    }

    @Override
    public WeatherStationItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // prepare view and view holder
        final int ITEM_COUNT_PER_ROW = 2;
        // Item height is the parent's measured pixel height minus a 30 px margin. Tablets fit two
        // rows and phones one. For example, an 830 px parent gives (830 - 30) / 2 = 400 on a
        // tablet and 800 on a phone.
        int item_height;
        if (SystemUtils.isTabletDevice(parent.getContext()))
            item_height = (parent.getMeasuredHeight() - 30) / ITEM_COUNT_PER_ROW;
        else
            item_height = parent.getMeasuredHeight() - 30;

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.milabx_sensor_widget, parent, false);

        WeatherStationItemViewHolder vh = new WeatherStationItemViewHolder(parent.getContext(), v, item_height);
        vh.init(mListener);
        WeatherStationModel model = WeatherStationModel.sharedInstance();
        // viewType is the sensor-type ordinal from getItemViewType, so a holder stays tied to one
        // sensor model for its whole life and is only rebound by position when recycled.
        vh.setModel(model.getSensorModel(viewType));
        return vh;
    }

    @Override
    public void onBindViewHolder(WeatherStationItemViewHolder holder, int position) {
        holder.handleBind(position);
    }

    @Override
    public int getItemCount() {
        return WeatherStationModel.sharedInstance().getVisibleMeasurementCount();
    }

    @Override
    public int getItemViewType(int position) {
        WeatherStationModel model = WeatherStationModel.sharedInstance();
        // Indexes the visible sensors list, which must hold at least getVisibleMeasurementCount
        // entries or this lookup goes out of bounds.
        WeatherStationSensorModel sensorModel = model.getVisibleSensors().get(position);
        return sensorModel.getSensorType().ordinal();
    }
}
