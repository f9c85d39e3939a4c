/*
 * Shows the weather station's recorded history as a scrolling table with one row per sample and
 * one column per history sensor. A row-number column and a time column come before the sensor
 * columns. WeatherStationModel supplies the sensor list, their readings and the row count.
 * setUserVisibleHint sets the isVisible flag, and notifyDataSetChanged only refreshes while that
 * flag is set. Each refresh runs on the UI thread: it rebuilds the adapter's header titles from
 * the current sensors, redraws the table and scrolls toward the newest rows. When the logger is
 * disconnected or there are no sensors, it shows a "no data" label instead.
 */
package fourier.milab.ui.weather.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fourier.chart.data.Entry;
import fourier.chart.data.LineDataSet;
import fourier.libui.tableview.TableFixHeaders;
import fourier.libui.tableview.adapters.BaseTableAdapter;
import fourier.milab.ui.R;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.weather.model.WeatherStationModel;
import fourier.milab.ui.weather.model.WeatherStationSensorModel;
import fourier.milab.ui.weather.model.WeatherStationSensorType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MiLABXWeatherStationTableFragment extends Fragment
{
    /**
     * Set by onVisible and cleared by onInVisible; notifyDataSetChanged does nothing while it is
     * false.
     */
    private boolean isVisible = false;
    /**
     * Kept so the UI-thread refresh can find the no-data label; it stays null until onCreateView
     * has run.
     */
    private View mContentView;

    private TableFixHeaders mTableFixHeaders;

    private TableFragmentAdapter mBaseTableAdapter;

    public MiLABXWeatherStationTableFragment()
    {
    }
    public static MiLABXWeatherStationTableFragment newInstance()
    {
        MiLABXWeatherStationTableFragment fragment = new MiLABXWeatherStationTableFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passes false for attachToRoot because the fragment system adds the returned view to the
        // container itself.
        mContentView = inflater.inflate(R.layout.fragment_milabx_weather_station_table, container, false);
        return mContentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mTableFixHeaders = view.findViewById(R.id.table);

        // The adapter needs a live activity for its display density, so it is created here rather
        // than in onCreate; until then mBaseTableAdapter is null and onVisible skips its work.
        mBaseTableAdapter = new TableFragmentAdapter(requireActivity());
        mTableFixHeaders.setAdapter(mBaseTableAdapter);
    }

    /**
     * The visibility hint is the only thing that switches the fragment between refreshing and
     * ignoring refresh requests.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser)
            onVisible();
        else
            onInVisible();
    }

    /**
     * Raises the flag before refreshing, so the notifyDataSetChanged call below is not rejected by
     * its own isVisible check.
     */
    public void onVisible()
    {
        isVisible = true;

        if (mBaseTableAdapter != null)
        {
            mBaseTableAdapter.setHeaderTitles();
            notifyDataSetChanged();

            // Scrolls down by one row height times the row count, the full height of the table,
            // which moves the view toward the latest samples. For example, with density 2 and 100
            // points this is 70 × 100 = 7000 pixels.
            mTableFixHeaders.scrollBy(0, mBaseTableAdapter.getHeight(0) * WeatherStationModel.sharedInstance().getHistoryMaxPointsSize());
        }
    }

    public void onInVisible()
    {
        isVisible = false;
    }

    /**
     * May be called from any thread. It returns early when the fragment is detached (no context)
     * or hidden, so hidden tabs do not redraw on every new reading.
     */
    public void notifyDataSetChanged()
    {
        if (getContext() == null)
            return;

        if (!isVisible)
            return;

        // Activity.runOnUiThread runs the block at once when already on the UI thread; otherwise
        // it posts the block, because views may only be touched there.
        getActivity().runOnUiThread(() ->
        {
                // With the logger disconnected, only the no-data label is shown and the table
                // keeps whatever it last held.
                if (LoggerEventHandler.sharedInstance().isConnected())
                {
                    if (!(WeatherStationModel.sharedInstance().getHistorySensors().size() == 0))
                    {
                        if (mContentView != null)
                        {
                            // Hides the label before refreshing so the rebuilt table is not
                            // covered.
                            mContentView.findViewById(R.id.textView_NoData).setVisibility(View.GONE);

                            if (mBaseTableAdapter != null)
                            {
                                mBaseTableAdapter.setHeaderTitles();
                                mBaseTableAdapter.notifyDataSetChanged();
                                mTableFixHeaders.scrollBy(0, mBaseTableAdapter.getHeight(0) * WeatherStationModel.sharedInstance().getHistoryMaxPointsSize());
                            }
                        }
                    }
                    else
                    {
                        // No sensors: the titles shrink to "#" and the time title only, so the
                        // table is cleared down to those columns before the label is shown.
                        if (mBaseTableAdapter != null)
                        {
                            mBaseTableAdapter.setHeaderTitles();
                            mBaseTableAdapter.notifyDataSetChanged();
                        }
                        mContentView.findViewById(R.id.textView_NoData).setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    mContentView.findViewById(R.id.textView_NoData).setVisibility(View.VISIBLE);
                }
        });
    }

    /**
     * Maps table positions to cells. Row -1 is the header row and column -1 is the row-number
     * column. Column 0 is the time column, and column c ≥ 1 is history sensor c - 1, whose title
     * sits at mHeadrTitles index c + 1.
     */
    public class TableFragmentAdapter extends BaseTableAdapter
    {
        /**
         * Screen density, used to turn the fixed dp sizes below into pixels.
         */
        private final float density;

        /**
         * Index 0 holds "#", index 1 the time title, and index 2 onward one name per history
         * sensor, in the model's sensor order.
         */
        private final ArrayList<String> mHeadrTitles = new ArrayList<String>();

        /**
         * Uses the device's default locale; it is only used on the UI thread through getView.
         */
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        public TableFragmentAdapter(Context context)
        {
            final Resources resources = context.getResources();
            density = resources.getDisplayMetrics().density;
        }

        /**
         * getString needs an attached fragment, so the method returns and leaves the old titles in
         * place when there is no activity. Otherwise it clears the list and refills it, so calling
         * it repeatedly never duplicates titles.
         */
        private void setHeaderTitles()
        {
            if (getActivity() == null)
                return;

            mHeadrTitles.clear();
            mHeadrTitles.add("#");
            List<WeatherStationSensorModel> sensors = WeatherStationModel.sharedInstance().getHistorySensors();

            mHeadrTitles.add(getString(R.string.Time));
            for (WeatherStationSensorModel sensor : sensors)
            {
                mHeadrTitles.add(sensor.generateName(getContext()));
            }
        }

        @Override
        public int getWidth(int column)
        {
            // Every column is 172 dp wide, truncated to whole pixels; at density 1.5 that is 258
            // pixels.
            return (int) (86 * 2 * density);
        }

        @Override
        public int getHeight(int row)
        {
            // Every row is 35 dp, rounded to the nearest pixel; at density 1.5, 52.5 rounds to 53.
            // onVisible and the refresh use this height to compute their scroll distance.
            return Math.round(35 * density);
        }

        /**
         * Skips the redraw once the fragment is detached, because the cell builders inflate
         * through the activity.
         */
        @Override
        public void notifyDataSetChanged()
        {
            if (getContext() == null)
                return;

            super.notifyDataSetChanged();
        }

        @Override
        public int getRowCount()
        {
            // One row for each point of the longest history, as reported by the model.
            return WeatherStationModel.sharedInstance().getHistoryMaxPointsSize();
        }

        @Override
        public int getColumnCount()
        {
            // Two more than the number of sensors named at the last setHeaderTitles call, because
            // of the "#" and time titles.
            return mHeadrTitles.size();
        }

        @Override
        public int getViewTypeCount()
        {
            // IVT_COUNT is the last constant, so its ordinal (8) equals the number of view types
            // before it.
            return EnumItemViewType.IVT_COUNT.ordinal();
        }

        @Override
        public int getItemViewType(int row, int column)
        {
            EnumItemViewType enumItemViewType = EnumItemViewType.IVT_DATA;

            // Header row first: the corner cell (-1, -1) gets the number header, (-1, 0) the time
            // header and (-1, c ≥ 1) a sensor header. Other rows are chosen by column in the same
            // order.
            if ((row == -1) && (column == -1))
                enumItemViewType = EnumItemViewType.IVT_NUMBNER_HEADER;
            else if (
                (row == -1) && (column == 0))
                enumItemViewType = EnumItemViewType.IVT_TIME_HEADER;
            else if
            (
                (row == -1) && (column >= 1)
            )
                enumItemViewType = EnumItemViewType.IVT_DATA_HEADER;
            else if (column == -1)
                enumItemViewType = EnumItemViewType.IVT_NUMBNER;
            else if (column == 0)
                enumItemViewType = EnumItemViewType.IVT_TIME;
            else if (column > 0)
                enumItemViewType = EnumItemViewType.IVT_DATA;

            return enumItemViewType.ordinal();
        }

        @Override
        public View getView(int row, int column, View convertView, ViewGroup parent)
        {
            final int itemViewType = getItemViewType(row, column);

            // Turns the ordinal from getItemViewType back into the enum, so the ordinal order must
            // stay in step with values().
            switch (EnumItemViewType.values()[itemViewType])
            {
                case IVT_NUMBNER_HEADER:
                {
                    return getNumberHeader(row, column, convertView, parent);
                }
                case IVT_NUMBNER:
                    return getNumberBody(row, column, convertView, parent);

                case IVT_TIME_HEADER:
                {
                    return getTimeSampleHeader(row, column, convertView, parent);
                }
                case IVT_TIME:
                {
                    return getTimeBody(row, column, convertView, parent);
                }
                case IVT_SAMPLE_NUMBER_HEADER:
                {
                    return getTimeSampleHeader(row, column, convertView, parent);
                }
                case IVT_SAMPLE_NUMBER:
                {
                    return getSampleNumberBody(row, column, convertView, parent);
                }
                case IVT_DATA_HEADER:
                {
                    return getDataHeader(row, column, convertView, parent);
                }
                case IVT_DATA:
                {
                    return getDataBody(row, column, convertView, parent);
                }
                default:
                    throw new RuntimeException("wtf?");
            }
        }

        /**
         * Always shows title index 1, the time title, whatever column it is asked for.
         */
        private View getTimeSampleHeader(int row, int column, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
            {
                view = MiLABXWeatherStationTableFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_table_header_first, parent, false);
            }

            ((TextView) view.findViewById(android.R.id.text1)).setText(mHeadrTitles.get(1));
            view.findViewById(android.R.id.text1).setEnabled(false);
            ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.DKGRAY);
            return view;
        }

        /**
         * Returns an untitled cell when the column has no matching sensor, or when the sensor
         * entry is null.
         */
        private View getDataHeader(int row, int column, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
            {
                view = MiLABXWeatherStationTableFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_table_header, parent, false);
            }

            if (WeatherStationModel.sharedInstance().getHistorySensors().size() <= column - 1)
            {
                return view;
            }

            if (WeatherStationModel.sharedInstance().getHistorySensors().get(column - 1) == null)
            {
                return view;
            }

            // Column c reads title c + 1. The titles can lag behind the model's sensor list until
            // setHeaderTitles runs again, so an index failure is caught here rather than stopping
            // the draw.
            try
            {
                ((TextView) view.findViewById(android.R.id.text1)).setText(mHeadrTitles.get(column + 1));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            view.findViewById(android.R.id.text1).setEnabled(false);
            ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);

            // A sensor entry whose mSensor is null keeps the layout's default background;
            // otherwise the header takes the sensor's colour.
            if (WeatherStationModel.sharedInstance().getHistorySensors().get(column - 1).mSensor == null)
                return view;

            view.setBackgroundColor(WeatherStationModel.sharedInstance().getHistorySensors().get(column - 1).mColor);
            return view;
        }

        private View getNumberHeader(int row, int column, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
            {
                view = MiLABXWeatherStationTableFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_table_header_number, parent, false);
            }

            // The corner cell stays blank until setHeaderTitles has filled at least the "#" title.
            if ((mHeadrTitles != null) && (mHeadrTitles.size() != 0))
            {
                ((TextView) view.findViewById(android.R.id.text1)).setText(mHeadrTitles.get(0));
                ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.DKGRAY);
            }

            return view;
        }

        /**
         * Shows the raw row index, so the first data row reads "0".
         */
        private View getNumberBody(int row, int column, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
            {
                view = MiLABXWeatherStationTableFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_table_number, parent, false);
            }

            ((TextView) view.findViewById(android.R.id.text1)).setText(String.valueOf(row));
            view.findViewById(android.R.id.text1).setEnabled(false);
            ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.DKGRAY);
            return view;
        }

        private View getTimeBody(int row, int column, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
            {
                view = MiLABXWeatherStationTableFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_table_first, parent, false);
            }

            // Clamps negative rows to 0 so the entry lookup below never gets a negative index.
            row = (row <= 0) ? 0 : row;

            if (WeatherStationModel.sharedInstance().getHistorySensors().size() <= column - 1)
            {
                return view;
            }

            // The time column follows the longest sensor history, so every row that has data in
            // some sensor gets a time. Rows past that set's end, or entries with no data, are
            // returned without setting text.
            final LineDataSet dataSet = WeatherStationModel.sharedInstance().getLongestHistoryDataSet();

            if (row >= dataSet.getEntryCount())
                return view;

            if (dataSet.getEntryForIndex(row).getData() == null)
                return view;

            // entry data holds the sample time in seconds
            final long sTime = (long) dataSet.getEntryForIndex(row).getData();

            // The entry's data is in seconds and Date needs milliseconds; for example, 90 becomes
            // 90000.
            Date date = new Date(sTime * 1000L);

            ((TextView) view.findViewById(android.R.id.text1)).setText(String.valueOf(formatter.format(date)));

            view.findViewById(android.R.id.text1).setEnabled(false);
            ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.DKGRAY);
            return view;
        }

        private View getSampleNumberBody(int row, int column, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
            {
                view = MiLABXWeatherStationTableFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_table_first, parent, false);
            }

            row = (row <= 0) ? 0 : row;

            if (WeatherStationModel.sharedInstance().getHistorySensors().size() <= column - 1)
            {
                return view;
            }

            final int sampleNo = (int) WeatherStationModel.sharedInstance().getLongestHistoryDataSet().getEntryForIndex(row).getX();

            ((TextView) view.findViewById(android.R.id.text1)).setText(String.format("%d", sampleNo));
            view.findViewById(android.R.id.text1).setEnabled(false);
            ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.DKGRAY);
            return view;
        }

        private View getDataBody(int row, int column, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
            {
                view = MiLABXWeatherStationTableFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_table, parent, false);
            }

            // Columns past the current sensor list are blanked rather than left with a recycled
            // cell's old value.
            if (WeatherStationModel.sharedInstance().getHistorySensors().size() <= column - 1)
            {
                ((TextView) view.findViewById(android.R.id.text1)).setText("");
                return view;
            }

            final WeatherStationSensorModel sensor = WeatherStationModel.sharedInstance().getHistorySensors().get(column - 1);

            // Caps the row at this sensor's last entry, so a sensor with 5 readings shows its
            // index-4 reading on row 8. With no readings, the cap gives -1, the next line raises
            // it to 0, and the check below blanks the cell.
            row = Math.min(row, sensor.mHistoryReadingValueSet.getEntryCount() - 1);
            row = (row <= 0) ? 0 : row;

            if (row >= sensor.mHistoryReadingValueSet.getEntryCount())
            {
                ((TextView) view.findViewById(android.R.id.text1)).setText("");
                return view;
            }

            // Readings show three decimals, and UV index readings show one. Locale.US keeps a dot
            // as the decimal mark, so 3.14159 becomes "3.142", or "3.1" for UV index.
            String format = "%.03f";
            try
            {
                boolean uviSensor = sensor.mType == WeatherStationSensorType.kUVI;

                if (uviSensor)
                    format = "%.01f";
            }
            catch (Exception ex)
            {
            }

            final Entry entry = sensor.mHistoryReadingValueSet.getEntryForIndex(row);
            // Tags the text view with the row after clamping. The casts below need the layout's
            // text1 view to be an EditText.
            view.findViewById(android.R.id.text1).setTag(new Integer(row));
            ((EditText) view.findViewById(android.R.id.text1)).setText(String.format(Locale.US, format, Float.valueOf(entry != null ? entry.getY() : 0)));

            view.findViewById(android.R.id.text1).setBackgroundColor(Color.WHITE);
            view.findViewById(android.R.id.text1).setEnabled(false);
            ((EditText) view.findViewById(android.R.id.text1)).setTextColor(Color.DKGRAY);
            return view;
        }
    }

    /**
     * Each constant's ordinal serves as the adapter's view-type id; headers come in pairs with
     * their body type.
     */
    enum EnumItemViewType
    {
        IVT_NUMBNER_HEADER,
        IVT_NUMBNER,

        IVT_TIME_HEADER,
        IVT_TIME,

        IVT_SAMPLE_NUMBER_HEADER,
        IVT_SAMPLE_NUMBER,

        IVT_DATA_HEADER,
        IVT_DATA,

        /**
         * Must remain last, since getViewTypeCount uses its ordinal as the number of types.
         */
        IVT_COUNT
    }
}
