package fourier.milab.ui.weather.adapter;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * The tablet dashboard's grid: spanCount cards per row. Like MiLABXLinearLayoutManager it keeps the
 * context it was built with; layout behaviour is the inherited one.
 */
public class MiLABXWeatherStationLayourManager extends GridLayoutManager {
    Context mContext;

    public MiLABXWeatherStationLayourManager(Context context, int spanCount) {
        super(context, spanCount);

        mContext = context;
    }
}
