/*
 * Builds and persists the per-section unit lists for measurements. The section names in
 * measurement_table_sections give both the order and the JSON keys, and the typed arrays
 * measurement_0, measurement_1 and so on supply the unit string ids at the same index.
 * setFromPreferences() reads the stored JSON, or writes defaults first, and turns each entry into
 * a Measurement. setToPreferences() merges edited measurements back under their names.
 * refreshPrefs() overwrites everything with fresh defaults. All three methods share one preference
 * string, so a write by one method is what the next read sees.
 */
package fourier.milab.ui.common.data.preferences.measurement;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;

import fourier.milab.ui.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists the measurement list as one JSON object keyed by section name, each value being a
 * Measurement JSON string nested as text.
 */
public class MeasurementList {
	
	public static final String sMeasurementPreferenceKey = "MiLABXMeasurementPreferenceKey";
	
	/**
	 * Returns one Measurement per entry of measurement_table_sections, in resource order, reading
	 * stored values or first creating defaults. The concise list leaves out the measurements that
	 * offer a single unit, since there is nothing to choose for them.
	 */
	public static ArrayList<Measurement> setFromPreferences(ContextWrapper context, boolean concise){
		ArrayList<Measurement> measerments      = new ArrayList<Measurement>();
		SharedPreferences sharedPreferences     = context.getSharedPreferences( "MiLABX", Context.MODE_MULTI_PROCESS );
		JSONObject measermentList               = null;

		// An unset key reads as "", which sends control into the default-building branch.
		String measermentJSONStringList         = sharedPreferences.getString( sMeasurementPreferenceKey, "");
		Resources resources                     = context.getResources();
		String[] measermensSectionList          = resources.getStringArray( R.array.measurement_table_sections);
		
		if( measermentJSONStringList == null ||
		    measermentJSONStringList.isEmpty()){
			
			// Nothing stored yet: build the defaults from resources and save them
			measermentList = new JSONObject();
			// Assumed to hold one TypedArray per section, index-aligned with
			// measermensSectionList; fewer entries throw IndexOutOfBoundsException.
			List<TypedArray> tmpArray           = getMultiTypedArray( context, "measurement");

			for( int i = 0; i < measermensSectionList.length; i++){

				TypedArray measerment           = tmpArray.get(i);
				int measermentLength            = measerment.length();
				
				String[] measermentUnitsList    = new String[ measermentLength];
				
				for( int j = 0; j < measermentLength; j++){
					// Each TypedArray item is a string resource id; unit labels are resolved in
					// the current locale at the time defaults are built.
					measermentUnitsList[j]      = resources.getString( measerment.getResourceId( j, 0));
				}
				
				Measurement measermentObject       = null;
				
				// Every new default starts with selection 0.
				measermentObject                   = new Measurement( measermensSectionList[i], measermentUnitsList, 0);
			
								
				try {
					// Each value is the measurement's JSON as plain text, so the outer object
					// holds escaped JSON, and reading must parse every value a second time.
					measermentList.put( measermensSectionList[i], measermentObject.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString( sMeasurementPreferenceKey, measermentList.toString());
			// commit() writes synchronously so the defaults are on disk before they are parsed
			// again below.
			editor.commit();
		}
		
		// True in both branches: defaults were just built, or a stored string exists.
		if( measermentList != null || ! measermentJSONStringList.isEmpty()) {
			
			try {
				// A malformed stored string throws here. The catch below then returns an empty
				// list.
				if( measermentList == null) measermentList = new JSONObject( measermentJSONStringList);
				
				for( int i = 0; i < measermensSectionList.length; i++){
					// A section missing from stored data is built from resource defaults.
					String measermentItem          = measermentList.optString( measermensSectionList[i], null);
					if( measermentItem == null) {
						// The resource lookup runs again for each missing section. The default
						// built here is never written back, so it is rebuilt on every call until
						// setToPreferences saves that section.
						TypedArray defaults        = getMultiTypedArray( context, "measurement").get(i);
						String[] defaultUnits      = new String[ defaults.length()];
						for( int j = 0; j < defaults.length(); j++) defaultUnits[j] = resources.getString( defaults.getResourceId( j, 0));
						measermentItem             = new Measurement( measermensSectionList[i], defaultUnits, 0).toString();
					}
					// The catch sits outside the loop, so one unparsable item ends the loop. The
					// result then holds only the sections that came before it.
					JSONObject measermentItemJSON  = new JSONObject( measermentItem);
					
					JSONArray itemArray            = measermentItemJSON.getJSONArray( Measurement.MEASERMENT_UNITS_KEY);
					
					String[] measermentUnitsList   = new String[ itemArray.length()];
					
					for( int j = 0 ; j < itemArray.length(); j++){
						measermentUnitsList[j] = itemArray.getString( j);
					}
					
					// The name comes from the stored JSON, not from the section key. getInt throws
					// if the selection field is absent.
					Measurement measerment = new Measurement( measermentItemJSON.getString( Measurement.MEASERMENT_NAME_KEY),
							                                  measermentUnitsList,
							                                  measermentItemJSON.getInt( Measurement.MEASERMENT_SELECTION_KEY));
					
					// For example, a section with units {"m"} is dropped from the concise list,
					// while one with {"m", "cm"} is kept. A section with no units is dropped too.
					if( concise && measermentUnitsList.length < 2) continue;
					measerments.add( measerment);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return measerments;
	}
	
    /**
     * Discards stored selections and rewrites defaults from resources, each selection reset to 0.
     */
    public static void refreshPrefs(ContextWrapper context){
		
    	SharedPreferences sharedPreferences     = context.getSharedPreferences( "MiLABX", Context.MODE_MULTI_PROCESS );
		String measermentJSONStringList         = new String();
		Resources resources                     = context.getResources();
		String[] measermensSectionList          = resources.getStringArray( R.array.measurement_table_sections);

		JSONObject measermentList               = new JSONObject();
		// Like setFromPreferences, this expects at least as many typed arrays as sections. Fewer
		// arrays make tmpArray.get(i) throw.
		List<TypedArray> tmpArray               = getMultiTypedArray( context, "measurement");

		for( int i = 0; i < measermensSectionList.length; i++){

			TypedArray measerment               = tmpArray.get(i);
			int measermentLength                = measerment.length();
			
			String[] measermentUnitsList        = new String[ measermentLength];
			
			for( int j = 0; j < measermentLength; j++){
				measermentUnitsList[j]          = resources.getString( measerment.getResourceId( j, 0));
			}
			
			Measurement measermentObject        = null;
			
			measermentObject                    = new Measurement( measermensSectionList[i], measermentUnitsList, 0);
		
							
			try {
				// The values are re-resolved in the current locale, so the stored unit labels
				// follow the language active when this runs.
				measermentList.put( measermensSectionList[i], measermentObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString( sMeasurementPreferenceKey, measermentList.toString());
		// apply() writes asynchronously, unlike the commit() calls in the other methods.
		editor.apply();
    }
	
	/**
	 * Entries with equal names overwrite each other, so the last one with a given name is stored.
	 * Stored measurements missing from the list (e.g. a concise list) are kept.
	 */
	public static void setToPreferences(ContextWrapper context, ArrayList<Measurement> measurements){
		SharedPreferences sharedPreferences  = context.getSharedPreferences( "MiLABX", Context.MODE_MULTI_PROCESS );
		JSONObject measermentList;
		try {
			// The "{}" default turns an empty preference into an empty object. Unparsable stored
			// text is replaced by an empty object, so every earlier entry is lost on write.
			measermentList                   = new JSONObject( sharedPreferences.getString( sMeasurementPreferenceKey, "{}"));
		} catch (JSONException e) {
			measermentList                   = new JSONObject();
		}
		
		for( int i = 0; i < measurements.size(); i++){
			Measurement measerment = measurements.get(i);
			try {
				// Keyed by getName(). This must equal a section name, because setFromPreferences
				// only looks up section keys, and any other name is stored but never read back.
				measermentList.put( measerment.getName(), measerment.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString( sMeasurementPreferenceKey, measermentList.toString());
		// commit() makes the merged list visible to the next read before this method returns.
		editor.commit();
	}

	/**
	 * Loads the arrays named s_0, s_1 and so on until the first missing index; the list is empty
	 * if s_0 is missing.
	 */
	private static List<TypedArray> getMultiTypedArray(Context context, String s){
		List<TypedArray> typedArrays = new ArrayList<TypedArray>();
		Resources resources = context.getResources();
		for( int i = 0; ; i++){
			// getIdentifier returns 0 when no array of that name exists. For "measurement" the
			// names tried are measurement_0, measurement_1 and so on, up to the first gap.
			int id = resources.getIdentifier( s + "_" + i, "array", context.getPackageName());
			if( id == 0) break;
			typedArrays.add( resources.obtainTypedArray( id));
		}
		return typedArrays;
	}
}
