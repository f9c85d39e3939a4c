/*
 * Applies a language code to the app's resources and to the JVM default locale, and saves the
 * choice in the "MiLABX" shared preferences. The setFromPreference overloads read a code from
 * preferences and pass it to set. set parses the code into a Locale, updates the base context's
 * configuration, calls Locale.setDefault and stores the raw code under sLanguagePreferenceKey.
 * sOriginalLocale keeps the default locale seen when the class is initialised, so an empty code
 * can return to it.
 */
package fourier.milabx.preferences.language;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class Language{
	public static final String sLanguagePreferenceKey = "MiLABXLanguagePreferenceKey";
	public static String sSelectedLanguage;
	
	/**
	 * Captured once at class initialisation, before set calls Locale.setDefault, so later language
	 * changes never alter it.
	 */
	static Locale sOriginalLocale                     = Locale.getDefault();
	
	public static void setFromPreference( ContextWrapper context, String language){
		setFromPreference( context, language, false);
	}
	
	public static void setFromPreference( ContextWrapper context, String language, boolean force){
		setFromPreference( context, language, force, context.getSharedPreferences("MiLABX", Context.MODE_MULTI_PROCESS));
	}
	
	/**
	 * The language argument is used as the preference key; set receives the value stored under
	 * that key, or "" when the key is absent.
	 */
	public static void setFromPreference( ContextWrapper context, String language, boolean force, SharedPreferences sharedPreferences){
		set( context, sharedPreferences.getString( language, ""), force);
	}
	
	public static void set( ContextWrapper context, String language){
		set( context, language, false);
	}
	
	public static void set( ContextWrapper context, String language, boolean force){
		
		// An empty code without force leaves the configuration alone and only records the original
		// language; with force, an empty code reapplies the original locale.
		if( language.equals("") && ! force) sSelectedLanguage = sOriginalLocale.getLanguage();
		else{
			try{
				
				Locale locale = null;
				if( language.equals("")) locale = sOriginalLocale;
				else if( language.contains("-r") || language.contains("-")){
					// Region given as "xx-rYY" or "xx-YY"
					String[] tmpLang  = language.split("\\-(r)?");
					locale            = new Locale( tmpLang[0], tmpLang[1]);
				}
				else locale           = new Locale( language);
				
	            if( locale != null) {
	            	Resources resources    = context.getBaseContext().getResources();
	                Configuration config   = resources.getConfiguration();
	                config.locale          = locale;                     
	                
	                // Layout direction follows the locale only on API 17 and later, so
	                // right-to-left languages mirror the layouts there.
	                if( Build.VERSION.SDK_INT >= 17){
	                	config.setLayoutDirection( config.locale);
	                }  
	                	                
	                resources.updateConfiguration( config,resources.getDisplayMetrics());
	                Locale.setDefault(locale);
	                
	                SharedPreferences.Editor editor = context.getSharedPreferences("MiLABX", Context.MODE_MULTI_PROCESS ).edit();
	        		// The raw code is stored, so a forced "" saves an empty value that later
	        		// reloads as the original locale.
	        		editor.putString( sLanguagePreferenceKey, language);
	        		editor.apply();
	            }
				sSelectedLanguage = locale.getLanguage();
			}catch( Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	public static Locale getOriginalLocale(){
		return sOriginalLocale;
	}
}
