/*
 * Switches the app's UI language. set() turns a code such as "de", "pt-BR" or "pt-rBR" into a
 * Locale, applies it to the given context's resources and to the JVM default, stores the code, and
 * returns a context configured for that locale. setFromPreference() reads a stored code and passes
 * it to set() without force, so an empty or missing entry changes nothing. sSelectedLanguage is
 * shared static state holding the bare language of whatever set() last applied or fell back to.
 */
package fourier.milab.ui.common.data.preferences.language;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Applies a UI language to the app resources and the JVM default locale, and stores the chosen
 * code under sLanguagePreferenceKey in the "MiLABX" preferences.
 */
public class Language{
	public static final String sLanguagePreferenceKey = "MiLABXLanguagePreferenceKey";
	/**
	 * Holds only the language part, e.g. "pt" after "pt-rBR". It stays null until set() has run
	 * once, and a failed change leaves it as it was.
	 */
	public static String sSelectedLanguage;
	
	/**
	 * Captured once at class load, before set() replaces the default, so an empty selection can
	 * fall back to the device locale.
	 */
	static Locale sOriginalLocale                     = Locale.getDefault();
	
	/**
	 * The language argument is used as a preference key, not a language code; a missing entry
	 * reads as "".
	 */
	public static void setFromPreference( ContextWrapper context, String language){
		set( context, context.getSharedPreferences("MiLABX", Context.MODE_MULTI_PROCESS).getString( language, ""), false);
	}
	
	/**
	 * Returns the given context, or for a language change a context whose resources are in the
	 * chosen locale; a null language counts as "".
	 */
	public static Context set( Context context, String language, boolean force){
		
		if( language == null) language = "";
		// Empty without force only records the original language; resources, default locale and
		// stored preference stay unchanged.
		if( language.equals("") && ! force) sSelectedLanguage = sOriginalLocale.getLanguage();
		else{
			try{
				
				Locale locale = null;
				// With force, an empty code restores the device locale captured at class load, and
				// "" is what gets stored.
				if( language.equals("")) locale = sOriginalLocale;
				else if( language.contains("-r") || language.contains("-")){
					// Region given as "xx-rYY" or "xx-YY"
					String[] tmpLang  = language.split("\\-(r)?");
					// "pt-rBR" and "pt-BR" both split to {"pt", "BR"}; a trailing "-" leaves one
					// element and the index throws, which the catch below swallows.
					locale            = new Locale( tmpLang[0], tmpLang[1]);
				}
				else locale           = new Locale( language);
				
	            // Always true: every branch above assigns either a new Locale or sOriginalLocale.
	            if( locale != null) {
	            	Resources resources    = context.getResources();
	                // Works on a copy so the resources' live configuration is only changed through
	                // updateConfiguration below.
	                Configuration config   = new Configuration( resources.getConfiguration());
	                config.setLocale( locale);
	                
	                // setLayoutDirection exists only from API 17, so older devices keep their
	                // current text direction.
	                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
	                	config.setLayoutDirection( locale);
	                }  
	                	                
	                // The given context's own resources follow the language too, so code that reads
	                // strings through the application gets them in the same language.
	                resources.updateConfiguration( config,resources.getDisplayMetrics());
	                Locale.setDefault(locale);
	                
	                SharedPreferences.Editor editor = context.getSharedPreferences("MiLABX", Context.MODE_MULTI_PROCESS ).edit();
	        		// Stores the code as given, e.g. "pt-rBR" rather than "pt", so a later
	        		// setFromPreference(context, sLanguagePreferenceKey) rebuilds the same region.
	        		editor.putString( sLanguagePreferenceKey, language);
	        		editor.apply();
	        		
					sSelectedLanguage = locale.getLanguage();
	        		// The original context is returned only when nothing was applied or an
	        		// exception was thrown.
	        		return context.createConfigurationContext( config);
	            }
			}catch( Exception ex){
				// Steps that ran before the failure, such as the resource update or the new
				// default locale, are not rolled back.
				ex.printStackTrace();
			}
		}
		return context;
	}
}
