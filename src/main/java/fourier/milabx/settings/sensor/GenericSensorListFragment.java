/*
 * Shows a selectable list of sensors from the same family as the sensor passed in the fragment
 * arguments, and reports a pick to the listener. onCreateView reads the sensor id and channel
 * index from the arguments and titles the details toolbar, and buildTree attaches the adapter and
 * the click handler to the list. The adapter and the click handler both choose the 5V, 8V or ISE
 * list from LoggerEventHandler by testing the current sensorId, so they share that field. After a
 * click the field changes, and the adapter redraws its checkmark against the new value.
 */
package fourier.milabx.settings.sensor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.SensorParameters;

import fourier.milabx.R;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.settings.SettingsContentFragment;
import fourier.milabx.settings.SettingsItemFragment;
import fourier.milabx.utils.AppUtils;

import java.util.ArrayList;

public class GenericSensorListFragment extends SettingsContentFragment{
	static final String TAG = "fourier.milabx.settings.sensor.GenericSensorListFragment";
	
	public static GenericSensorListFragment newInstance(String arg1, String arg2) {
		GenericSensorListFragment fragment = new GenericSensorListFragment();
		return fragment;
	}
    
    /**
     * Current selection. It starts as EMPTY, is set from EXTRA_SENSOR_ID in onCreateView, and is
     * replaced on each click while a listener is set.
     */
    private EnumSensors sensorId=EnumSensors.EMPTY;
    /**
     * Channel index from EXTRA_SENSOR_CHANNEL_INDEX, passed back unchanged with each selection; it
     * stays -1 when no arguments were given.
     */
    private int channelId=-1;
    
    @Override
    public void buildTree() {
    	listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    	listView.setAdapter(new GenericSensorListAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int selectedListItem, long id) {			
				// The list is chosen the same way as in getCount, so a clicked position indexes
				// the same list the rows were drawn from. If sensorId is in none of the three
				// families, getCount is 0 and there is no row to click.
				ArrayList<EnumSensors> listOfSensor=null;
				if(LoggerEventHandler.sharedInstance().is5VSensorsSensors(sensorId))	listOfSensor=LoggerEventHandler.sharedInstance().get5VSensorsSensors();
				else if(LoggerEventHandler.sharedInstance().is8VSensorsSensors(sensorId))	listOfSensor=LoggerEventHandler.sharedInstance().get8VSensorsSensors();
				else if(LoggerEventHandler.sharedInstance().isDtIseSensors(sensorId))	listOfSensor=LoggerEventHandler.sharedInstance().getISESensorsList();
				
				// With no listener the click changes nothing: sensorId stays as it was and the
				// list is not redrawn.
				if (listener != null){
					// The old id is kept so the listener gets both the new and the previous
					// sensor; the adapter refresh below then moves the checkmark to the newly
					// chosen row.
					EnumSensors pervsId=sensorId;
					sensorId=listOfSensor.get(selectedListItem);
					listener.genericSensorWasSelected(sensorId,pervsId,channelId);
					((GenericSensorListAdapter)listView.getAdapter()).notifyDataSetChanged();
				}
			}
		});
        (((GenericSensorListAdapter)listView.getAdapter())).notifyDataSetChanged();
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState)

    {
    	// Arguments are read before the views are built and the title is set, so the lookups below
    	// see the passed sensor rather than EMPTY.
    	if (getArguments() != null) {
    		sensorId=EnumSensors.toEnum(getArguments().getInt("EXTRA_SENSOR_ID"));
    		channelId=getArguments().getInt("EXTRA_SENSOR_CHANNEL_INDEX");
    	}
    	View rootView = super.onCreateView(inflater, container, savedInstanceState);
    	listView.setDivider(null);
    	Toolbar toolbar=mActivity.getDetailsToolbar();
    	toolbar.findViewById(R.id.main_toolbar_left_button).setVisibility(View.VISIBLE);
    	toolbar.findViewById(R.id.main_toolbar_title_layout).setVisibility(View.VISIBLE);
    	
		// When the sensor has parameters the title is its localized name, otherwise the generic
		// select-sensor string.
		SensorParameters sensor=LoggerEventHandler.sharedInstance().getSensorParameters(sensorId);
		if(sensor!=null)mActivity.setTitleForDetailsToolbar(AppUtils.localizeString("fourier.milabx", getActivity().getApplicationContext(), sensor.getSensorName()));
		else mActivity.setTitleForDetailsToolbar(getString(R.string.select_sensor));
    	
        return rootView;
    }
    
    
    
    
    
	/**
	 * Rows come straight from the family list picked by sensorId; getItem returns an empty string
	 * and takes no part in the lookup.
	 */
	class GenericSensorListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
        	// The count is the size of the family list that sensorId belongs to, tested in the
        	// order 5V, 8V, ISE; it is 0 when sensorId belongs to none.
        	if(LoggerEventHandler.sharedInstance().is5VSensorsSensors(sensorId))return LoggerEventHandler.sharedInstance().get5VSensorsSensors().size();
        	else if(LoggerEventHandler.sharedInstance().is8VSensorsSensors(sensorId))return LoggerEventHandler.sharedInstance().get8VSensorsSensors().size();
        	else if(LoggerEventHandler.sharedInstance().isDtIseSensors(sensorId))return LoggerEventHandler.sharedInstance().getISESensorsList().size();
            return 0;
        }

        @Override
        public Object getItem(int arg0) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup category) {
        	
        	Resources res = getActivity().getApplicationContext().getResources();
            try{
	            // A recycled row is reused as it is; only a fresh inflation needs the row image
	            // hidden, since recycled rows were hidden when first inflated.
	            if(view == null){
	                view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.row_basicrowlayout,null);
	                view.findViewById(R.id.rowImage).setVisibility(View.GONE);
	            }
            }
            catch(Exception e){}
            
            ArrayList<EnumSensors> listOfSensor=null;
			if(LoggerEventHandler.sharedInstance().is5VSensorsSensors(sensorId))	listOfSensor=LoggerEventHandler.sharedInstance().get5VSensorsSensors();
			else if(LoggerEventHandler.sharedInstance().is8VSensorsSensors(sensorId))	listOfSensor=LoggerEventHandler.sharedInstance().get8VSensorsSensors();
			else if(LoggerEventHandler.sharedInstance().isDtIseSensors(sensorId))	listOfSensor=LoggerEventHandler.sharedInstance().getISESensorsList();

            TextView text =((TextView) view.findViewById(R.id.rowText));
	        text.setTextColor(Color.BLACK);
			// Row text is the localized sensor name followed by its range, as "name ( range )".
			// Every listed id must have parameters, because sensor is used without a null check.
			SensorParameters sensor=LoggerEventHandler.sharedInstance().getSensorParameters(listOfSensor.get(position));
	        text.setText(AppUtils.localizeString("fourier.milabx", getActivity().getApplicationContext(), sensor.getSensorName())+" ( "+sensor.getRangeStringByMinMax()+" )");
	                
	          
	        ImageView subIndicator=(ImageView) view.findViewById(R.id.rowDisclosureIndicator);
			Drawable icon = null;
			icon = res.getDrawable(R.drawable.theme_light_gray_navigation_accept);
			subIndicator.setImageDrawable(icon);
			// Ids are compared by getVal. Both branches set the visibility and the background
			// because a recycled row may carry the other state; INVISIBLE rather than GONE keeps
			// the indicator's space in the layout.
			if (sensorId.getVal()==listOfSensor.get(position).getVal()) {
				subIndicator.setVisibility(View.VISIBLE);
				view.setBackgroundColor(Color.parseColor("#ededed"));
			} else {
				subIndicator.setVisibility(View.INVISIBLE);
				view.setBackgroundColor(Color.WHITE);
			}
			
        	return view;
        }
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
     * Receives genericSensorWasSelected with the new sensor, the previous one and channelId; while
     * it is null, clicks are ignored.
     */
    public SettingsItemFragment listener = null;
    public interface GenericSensorListSelectionListener{
		public void genericSensorWasSelected(EnumSensors sensorId,EnumSensors previousSensor,int channelId);
    }
    

}
