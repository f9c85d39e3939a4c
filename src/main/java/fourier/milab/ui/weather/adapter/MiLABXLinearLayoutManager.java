/*
 * A LinearLayoutManager subclass whose two constructors pass their arguments to the parent
 * unchanged and store the Context in mContext. All layout behaviour is inherited.
 */
package fourier.milab.ui.weather.adapter;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class MiLABXLinearLayoutManager extends  LinearLayoutManager {
    Context mContext;

    public MiLABXLinearLayoutManager(Context context) {
        super(context);

        mContext = context;
    }

    public MiLABXLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);

        mContext = context;
    }
}
