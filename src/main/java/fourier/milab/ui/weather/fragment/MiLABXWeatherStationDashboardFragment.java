/*
 * Builds a dashboard that shows weather station gauges in a RecyclerView, with a span-based grid
 * layout manager on tablets and a horizontal linear one on phones. The content view is inflated
 * once and reused by later onCreateView calls, and setAdapter attaches a fresh
 * MiLABXWeatherStationGridAdapter that gets this fragment as its listener. Visibility comes from
 * setUserVisibleHint combined with the start, stop and resume state, and becoming visible only
 * refreshes the existing adapter. On a tablet configuration change the grid is rebuilt once, after
 * the next layout pass, so the span count reflects the new width. Gauge close events refresh the
 * list and are then forwarded to the hosting main activity.
 */
package fourier.milab.ui.weather.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fourier.milab.ui.R;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.weather.activity.MiLABXWeatherStationMainActivity;
import fourier.milab.ui.weather.adapter.MiLABXLinearLayoutManager;
import fourier.milab.ui.weather.adapter.MiLABXWeatherStationGridAdapter;
import fourier.milab.ui.weather.adapter.MiLABXWeatherStationLayourManager;
import fourier.milab.ui.weather.widget.WeatherStationItemViewHolderListener;

import java.util.Objects;

    /**
     * Dashboard fragment showing the weather station gauges in a grid (tablet)
     * or a horizontal list (phone).
     */
    public class MiLABXWeatherStationDashboardFragment extends Fragment  implements WeatherStationItemViewHolderListener {
        /**
         * Upper bound for the portrait span count; landscape returns 5 directly without this cap.
         */
        private static final int MAX_SPAN_COUNT = 5;
        private View mContentView = null;
        /**
         * Last value passed to setUserVisibleHint; it gates onVisible and onInVisible in the
         * lifecycle callbacks and every refresh in notifyDataSetChanged.
         */
        private boolean mIsVisibleToUser = false;
        private RecyclerView mRecyclerView;


        /**
         * Mandatory empty constructor for the fragment manager to instantiate the
         * fragment (e.g. upon screen orientation changes).
         */
        public MiLABXWeatherStationDashboardFragment() {
        }

        public static MiLABXWeatherStationDashboardFragment newInstance() {
            MiLABXWeatherStationDashboardFragment fragment = new MiLABXWeatherStationDashboardFragment();
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Set the adapter
            if (mContentView == null) {
                // Because the view is cached, inflation and adapter setup run only on the first
                // call; both layouts are expected to provide R.id.recyclerView.
                if (SystemUtils.isTabletDevice(getActivity()))
                    mContentView = inflater.inflate(R.layout.fragment_milabx_weather_station_dashboard, container, false);
                else
                    mContentView = inflater.inflate(R.layout.fragment_milabx_weather_station_dashboard_iphone, container, false);


                mRecyclerView  = (RecyclerView) mContentView.findViewById(R.id.recyclerView);
                setAdapter();
            }
            return mContentView;
        }

        /**
         * Replaces both the layout manager and the adapter on each call, so earlier adapter state
         * does not carry over; it does nothing before the view exists.
         */
        void setAdapter() {
             if (mContentView != null) {
                 if (SystemUtils.isTabletDevice(getContext())) {
                     // Recomputed on each call, which lets the rebuild after a configuration
                     // change pick up the new width.
                     int spanCount = computeSpanCount();
                     MiLABXWeatherStationLayourManager layoutMgr
                             = new MiLABXWeatherStationLayourManager(getContext(), spanCount);
                     layoutMgr.setAutoMeasureEnabled(true);

                     mRecyclerView.setLayoutManager(layoutMgr);
                 } else { // phone
                     MiLABXLinearLayoutManager linearLayoutManager = new MiLABXLinearLayoutManager(getActivity(),
                             LinearLayoutManager.HORIZONTAL, false);
                     mRecyclerView.setLayoutManager(linearLayoutManager);
                 }

                 // Weather Station
                 MiLABXWeatherStationGridAdapter sensorStatusGridAdapter = new MiLABXWeatherStationGridAdapter(this);
                 // The adapter holds this fragment, so gauge close callbacks come back to
                 // weatherStationGuageDidClosed.
                 mRecyclerView.setAdapter(sensorStatusGridAdapter);
                 sensorStatusGridAdapter.notifyDataSetChanged();
              }

        }
        /**
         * Landscape always yields 5 columns; portrait fits as many 258dp slots as the width holds,
         * minus one, clamped to the range 1 to MAX_SPAN_COUNT.
         */
        private int computeSpanCount() {
            if (AppUtils.isLandscape(getContext()))
                return 5;

            // Portrait: fit as many 258dp card slots as the width allows, minus one
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int cardSlot = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 258, dm);
            // Before the first layout the view width is 0, so the display width stands in.
            int w = mContentView.getWidth() > 0 ? mContentView.getWidth() : dm.widthPixels;
            // Example: a width of 1600px at density 2 gives cardSlot 516, then 1600/516 = 3, minus
            // one gives 2 spans; a width under two slots would give 0 or less and is raised to 1.
            return Math.max(1, Math.min(w / cardSlot - 1, MAX_SPAN_COUNT));
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if (SystemUtils.isTabletDevice(getContext()) && mContentView != null) {
                // The view still has its old width here, so the grid is rebuilt after the next layout.
                mContentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Removed first so the rebuild happens once per configuration change
                        // rather than on every later layout.
                        v.removeOnLayoutChangeListener(this);
                        setAdapter();
                    }
                });
            }
        }

        @Override
        public void onResume() {
            super.onResume();


        }

        @Override
        public void onStart() {
            super.onStart();
            // A refresh here needs both the stored visible hint and the resumed state.
            if (mIsVisibleToUser && isResumed())
                onVisible();
        }

        @Override
        public void onStop() {
            super.onStop();
            if (mIsVisibleToUser)
                onInVisible();
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            mIsVisibleToUser = isVisibleToUser;
            // When the fragment is not resumed, the hint is only stored for the lifecycle
            // callbacks to use.
            if (isResumed()) {
                if (mIsVisibleToUser) {
                    onVisible();
                } else {
                    onInVisible();
                }
            }
        }

        public void onVisible() {
            // Passing false notifies the current adapter instead of building a new one.
            notifyDataSetChanged(false);
        }

        public void onInVisible() {

        }

        /**
         * With true, the layout manager and adapter are rebuilt through setAdapter; with false,
         * only the current adapter is notified. Nothing happens when there is no host activity or
         * the fragment is not marked visible.
         */
        public void notifyDataSetChanged(boolean bMakeNew) {
            MiLABXWeatherStationMainActivity mainActivity = (MiLABXWeatherStationMainActivity)getActivity();
            if (mainActivity != null) {

                if (mIsVisibleToUser) {
                    if (bMakeNew) {
                        setAdapter();
                    } else {
                        try {
                            // If the recycler view or its adapter is null, the
                            // NullPointerException is caught and the call does nothing.
                            Objects.requireNonNull((MiLABXWeatherStationGridAdapter) mRecyclerView.getAdapter()).notifyDataSetChanged();

                        } catch (NullPointerException ignored) { }
                    }
                }
            }
        }

    @Override
    public void weatherStationGuageDidClosed() {
        try {
            // Refreshes the gauges before telling the activity; a null recycler view, adapter or
            // activity ends the call silently through the caught exception.
            Objects.requireNonNull(mRecyclerView).getAdapter().notifyDataSetChanged();

            MiLABXWeatherStationMainActivity mainActivity = (MiLABXWeatherStationMainActivity)getActivity();
            mainActivity.weatherStationGuageDidClosed();

        } catch (NullPointerException ignored) { }
    }
    }
