package fourier.milab.ui.common.data.preferences.language;

import java.util.Locale;

/**
 * The languages of the app and its workbooks, by code and by name, and the languages the smart
 * translation offers.
 */
public class LanguageList {

	/**
	 * Language codes, as Language.set takes them and as Language.sSelectedLanguage holds them.
	 */
	private static final String[] sLanguageCodes = {
			"en", "ar", "bg", "de", "es", "fr", "he", "hi", "hu", "it",
			"kk", "pl", "pt", "ro", "ru", "sq", "tr", "vi", "zh"
	};

	/**
	 * Codes the smart translation offers, index-aligned with supportedTranslateLanguageStrings.
	 */
	private static final String[] sTranslateLanguageCodes = {
			"en", "ar", "bg", "zh-CN", "fr", "de", "he", "hi-IN", "hu", "it",
			"kk", "pl", "pt", "ro", "ru", "sq", "es", "tr", "vi"
	};

	/**
	 * English names of the translation languages, as offered in the translate box.
	 */
	public static String[] supportedTranslateLanguageStrings = new String[sTranslateLanguageCodes.length];

	static {
		for (int i = 0; i < sTranslateLanguageCodes.length; i++)
			supportedTranslateLanguageStrings[i] = Locale.forLanguageTag(sTranslateLanguageCodes[i]).getDisplayLanguage(Locale.ENGLISH);
	}

	/**
	 * The language codes, index-aligned with getHumanReadable().
	 */
	public static String[] getMachineReadable() {
		return sLanguageCodes.clone();
	}

	/**
	 * The languages by name in the current locale, the same names the workbook lists give a
	 * workbook's language code (new Locale(code).getDisplayLanguage()). A new array on every
	 * call, so the caller may sort it.
	 */
	public static String[] getHumanReadable() {
		String[] names = new String[sLanguageCodes.length];
		for (int i = 0; i < sLanguageCodes.length; i++)
			names[i] = new Locale(sLanguageCodes[i]).getDisplayLanguage();
		return names;
	}

	/**
	 * The translation code of a language name, ignoring case: the offered languages first (e.g.
	 * "Chinese" gives "zh-CN"), then any language known to the system by its English or local
	 * name (its two-letter code). A name no language has is returned as given.
	 */
	public static String getLanguage2CharForTranslation(String languageName) {
		String name = languageName.trim();
		for (int i = 0; i < supportedTranslateLanguageStrings.length; i++)
			if (supportedTranslateLanguageStrings[i].equalsIgnoreCase(name))
				return sTranslateLanguageCodes[i];
		for (Locale locale : Locale.getAvailableLocales()) {
			if (locale.getLanguage().isEmpty())
				continue;
			if (locale.getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(name) || locale.getDisplayLanguage().equalsIgnoreCase(name))
				return locale.getLanguage();
		}
		return languageName;
	}
}
