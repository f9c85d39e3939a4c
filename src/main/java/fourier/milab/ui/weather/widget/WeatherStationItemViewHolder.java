/*
 * Binds one weather-sensor card in a RecyclerView: a pager that cannot be swiped shows a gauge, a
 * chart and, for heat index and UVI only, a digital view, and buttons switch between these pages.
 * init must run first because it fetches the pager and installs the adapter, page listener and
 * close button that setModel and the click handlers rely on. setModel then fills the pages and
 * sensor labels, and handleBind later refreshes the page recorded for the model's sensor type. The
 * last selected page is kept per sensor type in a static map shared by every holder, so holders
 * showing the same type share one entry.
 */
package fourier.milab.ui.weather.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talvatra.lab_mate.EnumSensors;

import fourier.milab.ui.R;
import fourier.milab.ui.utils.CustomViewPager;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.weather.model.WeatherStationModel;
import fourier.milab.ui.weather.model.WeatherStationSensorModel;
import fourier.milab.ui.weather.model.WeatherStationSensorType;
import fourier.milab.ui.weather.widget.chart.WeatherStationChart;
import fourier.milab.ui.weather.widget.digital.WeatherStationDigitalView;
import fourier.milab.ui.weather.widget.guage.WeatherStationGuage;

import java.util.HashMap;

/** View Holder Class
 */
public class WeatherStationItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    /**
     * Static, so it outlives any single holder and is shared by all of them; keys are sensor types
     * and values are page indexes 0 to 2, written by onPageSelected and reset to 0 in setModel.
     */
    private static HashMap<WeatherStationSensorType, Integer> mSelectionCache = new HashMap<>();

    /**
     * The close button's lambda reads this field at click time, so a null listener simply skips
     * the notification.
     */
    WeatherStationItemViewHolderListener mListener;

    /**
     * The click handlers, the page listener and handleBind all dereference this field, so they
     * assume setModel has run.
     */
    WeatherStationSensorModel mModel;

    CustomViewPager mWidgetPager;

    /**
     * Created only when the pager has no adapter yet; init calls notifyDataSetChanged on it every
     * time.
     */
    GuagePagerAdapter mWidgetPagerAdapter;

    Context


            mContext;

    /**
     * Sensor widget card view model
     */
    public WeatherStationItemViewHolder(Context context, View itemView, int viewType)
    {
        super(itemView);

        // Set card view height
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Card height is fixed in dp and converted to pixels for the current density: 282 dp on
        // tablets and 284 dp otherwise, e.g. at density 2.0 a tablet card is 564 px tall.
        float pixelHeight = 0;
        if (SystemUtils.isTabletDevice(context))
        {
            pixelHeight = 282;
            // On tablets the item's existing layout params are cast to
            // GridLayoutManager.LayoutParams, so the card must already carry params of that type
            // or the cast throws.
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelHeight, displayMetrics);
            itemView.setLayoutParams(layoutParams);
        }

        else
        {
            pixelHeight = 284;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelHeight, displayMetrics);
            itemView.setLayoutParams(layoutParams);
        }

        // Cache context for later use
        mContext = context;
    }

    /** set sensor card view model
     *
     * @param model
     */
    public void setModel(WeatherStationSensorModel model)
    {
        // Requires init to have run, since this method ends with mWidgetPager.setCurrentItem and
        // the button handlers use the pager.
        mModel = model;

        // Set name text view
        TextView textView = itemView.findViewById(R.id.textView_GuageName);
        textView.setText(mModel.generateName(mContext));

        // Set sensor type text view
        textView = itemView.findViewById(R.id.textView_GuageSensorType);
        // Empty unless the model is connected and has a sensor; otherwise the built-in check on
        // the user sensor id picks the internal or external label.
        textView.setText(mModel.mIsConnected &&mModel.mSensor!=null ? (EnumSensors.isBuiltInSensor(mModel.mSensor.getUserSensorId()) ? mContext.getString(R.string.internal_sensor) : mContext.getString(R.string.external_sensor)) : "");

        // Add widget views to the pager pages
        try
        {
            LinearLayout linearLayout = itemView.findViewById(R.id.page_one);
            // Each factory builds a view for the model's sensor type;
            // WeatherStationChart.newInstance throws for types it does not list, and the catch
            // below then leaves the later pages unfilled while the rest of the card is still set
            // up.
            linearLayout.addView(WeatherStationGuage.newInstance(mContext, mModel));
            linearLayout.requestLayout();

            linearLayout = itemView.findViewById(R.id.page_two);
            linearLayout.addView(WeatherStationChart.newInstance(mContext, mModel));
            linearLayout.requestLayout();

            // Only heat index and UVI get third-page content, matching the info button that is
            // shown only for these two types.
            if (mModel.mType == WeatherStationSensorType.kHeatIndex ||
                    mModel.mType == WeatherStationSensorType.kUVI)
            {
                linearLayout = itemView.findViewById(R.id.page_three);
                linearLayout.addView(WeatherStationDigitalView.newInstance(mContext, mModel));
                linearLayout.requestLayout();
            }
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        ImageButton imageButton = itemView.findViewById(R.id.imageButton_GuageInfo);
        final ImageButton imageSelector = itemView.findViewById(R.id.imageButton_GuageSelector);
        if (mModel.mType == WeatherStationSensorType.kHeatIndex || mModel.mType == WeatherStationSensorType.kUVI )
        {
            // The info button toggles between page 2 and page 0, swapping its own icon so it
            // points to the other page.
            imageButton.setVisibility(View.VISIBLE);

            // Bind button
            imageButton.setOnClickListener(_v ->
            {
                // Reload info page
                if (mWidgetPager.getCurrentItem()!=2)
                {
                    mWidgetPager.setCurrentItem(2);
                    // mViewType on the model mirrors the page index set on the pager: 0 gauge, 1
                    // chart, 2 third page.
                    mModel.mViewType = 2   ;
                    imageButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_widget_meter));
                    imageSelector.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_ws_24hr));
                }

                // Reload guage page
                else
                {
                    mWidgetPager.setCurrentItem(0);
                    mModel.mViewType = 0;
                    imageButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_ws_nfo));
                }
            });
        }
        else
        {
            imageButton.setVisibility(View.GONE);
        }

        // The selector goes to page 0 only from page 1; from page 0 or page 2 it goes to page 1,
        // and in both branches it resets the info icon.
        imageSelector.setOnClickListener(_v ->
        {
            // Reload guage page
            if (mWidgetPager.getCurrentItem()==1)
            {
                mWidgetPager.setCurrentItem(0);
                mModel.mViewType = 0;
                imageSelector.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_ws_24hr));
                imageButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_ws_nfo));
            }

            // Reload chart page
            else
            {
                mWidgetPager.setCurrentItem(1);
                mModel.mViewType = 1;
                imageSelector.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_widget_meter));
                imageButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_ws_nfo));
            }
        });

        // Cache current view by default
        mSelectionCache.put(mModel.mType, 0);

        // Show current view pager
        mWidgetPager.setCurrentItem(0);
    }

    /** handle widget binded
     *
     * @param position
     */
    public void handleBind(int position)
    {
        // Get view type from selection cache
        Integer viewType = mSelectionCache.get(mModel.mType);

        // A missing or 0 entry selects page one, 1 selects page two and 2 selects page three; any
        // other value returns before invalidating or updating the label.
        LinearLayout currentView = null;
        if (viewType==null || viewType==0)
        {
            currentView = itemView.findViewById(R.id.page_one);
        }

        else if (viewType==1)
        {
            currentView = itemView.findViewById(R.id.page_two);
        }

        else if (viewType==2)
        {
            currentView = itemView.findViewById(R.id.page_three);
        }

        else return;

        // Reload current selected view
        currentView.invalidate();

        // Set sensor connected type
        TextView textView = itemView.findViewById(R.id.textView_GuageSensorType);
        // Repeats the label rule from setModel so a change in connection since then is shown on
        // rebind.
        textView.setText(mModel!=null && mModel.mIsConnected && mModel.mSensor!=null ? (EnumSensors.isBuiltInSensor(mModel.mSensor.getUserSensorId()) ? mContext.getString(R.string.internal_sensor) : mContext.getString(R.string.external_sensor)) : "");
    }

    /** init weather station guages
     *
     * @param listener     : view holder interface listener
     */
    public void init(WeatherStationItemViewHolderListener listener)
    {
        // Get pager
        mWidgetPager = itemView.findViewById(R.id.viewPager_Guage);

        // Restore adapter or create a new one if necessary
        if (mWidgetPager.getAdapter()==null)
        {
            // Only the first init on this pager builds the adapter and binds the listeners; later
            // calls keep them and just refresh the adapter and the listener field.
            mWidgetPagerAdapter = new GuagePagerAdapter();
            mWidgetPager.setAdapter(mWidgetPagerAdapter);
            // A limit of 2 keeps both neighbours alive, so all three pages stay attached whichever
            // is current; with the adapter's empty destroyItem, the page views are never removed.
            mWidgetPager.setOffscreenPageLimit(2);
            // Swiping is disabled, so page changes come only from the buttons' setCurrentItem
            // calls.
            mWidgetPager.setPagingEnabled(false);

            mWidgetPager.setScroller(0);

            // Bind page change listener
            mWidgetPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {

                }

                @Override
                public void onPageSelected(int position)
                {
                    // Records the page for the current model's type, so the next handleBind of any
                    // holder with that type invalidates this page.
                    mSelectionCache.put(mModel.mType, position);
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {

                }
            });

            // Cache listener
            mListener = listener;

            // Bind guage close button
            ImageButton imageButton = itemView.findViewById(R.id.imageButton_GuageClose);
            // Bound once per pager; it reads mModel and mListener when clicked, so it follows
            // whichever model and listener were set last.
            imageButton.setOnClickListener(_v ->
            {
                // Hide sensor and notify listener
                WeatherStationModel.sharedInstance().onHideSensor(mModel.mType);
                if (mListener!=null)
                {
                    mListener.weatherStationGuageDidClosed();
                }
            });
        }

        mWidgetPagerAdapter.notifyDataSetChanged();

        // Assigned on every call, after the first-time branch, so the latest listener wins.
        mListener = listener;
    }

    @Override
    public void onClick(View v)
    {

    }

    /** Sensor pager adapter class
     *  Page 0: Weather station guage
     *  Page 1: Weather station line chart
     *  Page 2: Weather station information
     */
    class GuagePagerAdapter extends PagerAdapter
    {
        /**
         * Pages are not inflated here: the three page layouts already live inside the pager, and
         * the position only chooses which child id to look up, e.g. position 1 returns the view
         * with id page_two.
         */
        @Override
        public Object instantiateItem(ViewGroup _collection, int position)
        {
            int id = 0;
            switch (position)
            {
                case 0:
                {
                    id = R.id.page_one;
                    break;
                }

                case 1:
                {
                    id = R.id.page_two;
                    break;
                }

                case 2:
                {
                    id = R.id.page_three;
                    break;
                }
            }

            return _collection.findViewById(id);
        }

        /**
         * Left empty so pages stay in the pager when they go off screen.
         */
        @Override
        public void destroyItem(ViewGroup _collection, int position, Object object)
        {

        }

        @Override
        public int getCount()
        {
            // Three pages for every sensor type, even those for which setModel adds nothing to
            // page three.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View _view, Object object)
        {
            // Matches because instantiateItem returns the page view itself as the key object.
            return _view == object;
        }
    }
}
