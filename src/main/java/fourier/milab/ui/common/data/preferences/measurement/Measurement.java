package fourier.milab.ui.common.data.preferences.measurement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One measurement type: a display name, its unit labels and the index of the selected unit.
 */
public class Measurement {
	
	public static final String MEASERMENT_NAME_KEY      = "MEASERMENT_NAME_KEY";
	public static final String MEASERMENT_SELECTION_KEY = "MEASERMENT_SELECTION_KEY";
	public static final String MEASERMENT_UNITS_KEY     = "MEASERMENT_UNITS_KEY";
	
	private String   mName                              = "";
	private String[] mUnitList 						    = null;
	private int      mSelection                         = 0;
	
	public Measurement( String name, String[] units, int selection){
		mName                                           = name;
		mUnitList                                       = units;
		mSelection                                      = selection;
	}
	
	public String getName(){
		return mName;
	}
	
	public String[] getUnits(){
		return mUnitList;
	}
	
	public int getSelection(){
		return mSelection;
	}
	
	public void setSelection(int selection){
		mSelection = selection;
	}
	
	/**
	 * Serialises to a JSON object string; mUnitList must not be null or the loop throws. Returns
	 * "" if a put fails.
	 */
	public String toString(){
		JSONObject item = new JSONObject();
		try {
			item.put( MEASERMENT_NAME_KEY,      mName);
			item.put( MEASERMENT_SELECTION_KEY, mSelection);
			
			JSONArray itemUnits = new JSONArray();
	        
			for( String unit : mUnitList){
				itemUnits.put( unit);
			}
			item.put( MEASERMENT_UNITS_KEY, itemUnits);
		} catch (JSONException e) {
			return "";
		}
		
		return item.toString();
	}
}
