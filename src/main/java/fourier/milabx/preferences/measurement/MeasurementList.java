/*
 * Loads, resets and saves the per-section measurement list, kept as one JSON string under
 * sMeasurementPreferenceKey in the "MiLABX" preferences. Section names come from
 * R.array.measurement_table_sections, and the i-th typed array from
 * ResourceHelper.getMultiTypedArray for "measurement" supplies that section's unit string
 * resources. setFromPreferences builds and saves defaults when nothing is stored, then parses each
 * section into a Measurement. refreshPrefs rewrites the defaults and setToPreferences saves a
 * caller's list. The stored object maps each name to a Measurement serialised as a string, so its
 * values are nested JSON text.
 */
package fourier.milabx.preferences.measurement;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;

import fourier.milabx.R;
import fourier.milabx.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementList {
	
	public static final String sMeasurementPreferenceKey = "MiLABXMeasurementPreferenceKey";
	
	public static ArrayList<Measurement> setFromPreferences(ContextWrapper context){
		ArrayList<Measurement> measerments      = new ArrayList<Measurement>();
		SharedPreferences sharedPreferences     = context.getSharedPreferences( "MiLABX", Context.MODE_MULTI_PROCESS );
		JSONObject measermentList               = null;

		String measermentJSONStringList         = sharedPreferences.getString( sMeasurementPreferenceKey, "");
		Resources resources                     = context.getResources();
		String[] measermensSectionList          = resources.getStringArray( R.array.measurement_table_sections);
		
		if( measermentJSONStringList == null ||
		    measermentJSONStringList.isEmpty()){
			
			// Nothing stored yet: build the defaults from resources and save them
			measermentList = new JSONObject();
			// There must be at least as many typed arrays as section names, because
			// tmpArray.get(i) is indexed by section position.
			List<TypedArray> tmpArray           = ResourceHelper.getMultiTypedArray( context, "measurement");

			for( int i = 0; i < measermensSectionList.length; i++){

				TypedArray measerment           = tmpArray.get(i);
				int measermentLength            = measerment.length();
				
				String[] measermentUnitsList    = new String[ measermentLength];
				
				for( int j = 0; j < measermentLength; j++){
					// Entries that are not resource ids give the default 0, which getString cannot
					// resolve to a string.
					measermentUnitsList[j]      = resources.getString( measerment.getResourceId( j, 0));
				}
				
				Measurement measermentObject       = null;
				
				// Every default starts at selection 0, the first unit in its list.
				measermentObject                   = new Measurement( measermensSectionList[i], measermentUnitsList, 0);
			
								
				try {
					// The value is the Measurement's JSON text stored as a string, which is why
					// reading needs getString followed by a second JSONObject parse.
					measermentList.put( measermensSectionList[i], measermentObject.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString( sMeasurementPreferenceKey, measermentList.toString());
			// commit writes synchronously; parsing below still uses the in-memory object built
			// here.
			editor.commit();
		}
		
		if( measermentList != null || ! measermentJSONStringList.isEmpty()) {
			
			try {
				// In the default path the freshly built object is read directly; only stored data
				// is parsed from text.
				if( measermentList == null) measermentList = new JSONObject( measermentJSONStringList);
				
				// The result follows the resource section order. Stored sections missing from that
				// array are ignored, and each name comes from the stored name field, not from the
				// key.
				for( int i = 0; i < measermensSectionList.length; i++){
					// getString throws when a section is missing from stored data; the catch
					// below then rebuilds the defaults from resources.
					String measermentItem          = measermentList.getString( measermensSectionList[i]);
					JSONObject measermentItemJSON  = new JSONObject( measermentItem);
					
					JSONArray itemArray            = measermentItemJSON.getJSONArray( Measurement.MEASERMENT_UNITS_KEY);
					
					String[] measermentUnitsList   = new String[ itemArray.length()];
					
					for( int j = 0 ; j < itemArray.length(); j++){
						measermentUnitsList[j] = itemArray.getString( j);
					}
					
					Measurement measerment = new Measurement( measermentItemJSON.getString( Measurement.MEASERMENT_NAME_KEY),
							                                  measermentUnitsList,
							                                  measermentItemJSON.getInt( Measurement.MEASERMENT_SELECTION_KEY));
					
											
					measerments.add( measerment);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// Only stored data triggers the reset, and it discards the user's selections.
				// After the key is removed the recursive call reads "" and takes the default path,
				// so it recurses at most once. A failure while reading freshly built defaults
				// instead returns the sections parsed before it.
				if( measermentJSONStringList != null && ! measermentJSONStringList.isEmpty()) {
					// Stored data is unreadable or incomplete: discard it and build the defaults
					sharedPreferences.edit().remove( sMeasurementPreferenceKey).commit();
					return setFromPreferences( context);
				}
			}
		}
		
		return measerments;
	}
	
    public static void refreshPrefs(ContextWrapper context){
		
    	SharedPreferences sharedPreferences     = context.getSharedPreferences( "MiLABX", Context.MODE_MULTI_PROCESS );
		String measermentJSONStringList         = new String();
		Resources resources                     = context.getResources();
		String[] measermensSectionList          = resources.getStringArray( R.array.measurement_table_sections);

		JSONObject measermentList               = new JSONObject();
		List<TypedArray> tmpArray               = ResourceHelper.getMultiTypedArray( context, "measurement");

		// Rebuilds the same defaults as setFromPreferences, putting every selection back to 0
		// whatever was stored.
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
				measermentList.put( measermensSectionList[i], measermentObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString( sMeasurementPreferenceKey, measermentList.toString());
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a following setFromPreferences already sees the defaults.
		editor.apply();
    }
	
	public static void setToPreferences(ContextWrapper context, ArrayList<Measurement> measurements){
		JSONObject measermentList            = new JSONObject();
		SharedPreferences sharedPreferences  = context.getSharedPreferences( "MiLABX", Context.MODE_MULTI_PROCESS );
		
		for( int i = 0; i < measurements.size(); i++){
			Measurement measerment = measurements.get(i);
			try {
				// Keys are measurement names, so a repeated name overwrites the earlier entry. A
				// name that matches no section name makes the next setFromPreferences fail its
				// lookup and reset to defaults.
				measermentList.put( measerment.getName(), measerment.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString( sMeasurementPreferenceKey, measermentList.toString());
		editor.commit();
	}
}
