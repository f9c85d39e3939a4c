/*
 * Keeps the app's saved settings behind static helpers. Each getter reads one key from the
 * AppSharedPrefs instance for the given context and returns a fixed default when the key is
 * absent. Each setter writes its value back under the same key. Server choice is stored as a
 * spinner index, turned into an API base address and cached in CURRENT_SERVER when set. Language,
 * measurement and experiment settings load and save through their own preference classes.
 * measurementUnitIndex uses the loaded measurement list to find the unit a user chose for a sensor
 * and sub type.
 */
package fourier.milab.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;

import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.common.data.preferences.measurement.Measurement;
import fourier.milab.ui.common.data.preferences.measurement.MeasurementList;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppSharedPrefs;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;

import java.io.File;
import java.util.ArrayList;

public class MiLABXSharedPreferences {

	/**
	 * Base address of the selected server. Within this class it is assigned only by
	 * setCurrentServer, so a stored index alone does not fill it.
	 */
	public static String CURRENT_SERVER;

	/**
	 * Preference key names, each read and written by one getter/setter pair below; changing a
	 * value here leaves anything already saved under the old name unread.
	 */
	public static String KEY_REMEMBER_USER = "remember_user";
	public static String KEY_SHOW_NETWORK_LOGS = "show_network_logs";
	public static String KEY_LAST_USER = "last_user";
	public static String KEY_PASSWORD = "last_user_password";
	public static String KEY_LAST_WORKGROUP = "last_workgroup";
	public static String KEY_LAST_LOCAL_SAVE_ID = "last_local_save_id";
	public static String KEY_IGNORE_LAST_UPDATE = "ignore_last_update";
	public static String KEY_FIRST_ACTIVATION = "first_activation";
	public static String KEY_LAST_WS_EXPERIMENT_NAME = "last_ws_experiment_name";
	public static String KEY_LAST_EXPERIMENT_NAME = "last_experiment_name";
	public static String KEY_LAST_EXPERIMENT_STATUS = "last_experiment_status";
	public static String KEY_LAST_WS_EXPERIMENT_RATE = "last_experiment_rate";
	public static String KEY_CURRENT_SERVER_INDEX = "current_server_index";
	public static String KEY_DEVICE_UNIQUE_ID = "DEVICE_UNIQUE_ID";
	public static String KEY_SMART_TRANSLATION_LANGUAGE = "smart_translation_language";
	public static String KEY_WEATHER_STATION_STATE = "weather_station_state";

	public static String KEY_GUEST_USER = "guest_user";
	public static String KEY_P2P_PUBLIC_NAME = "p2p_public_name";

	/**
	 * Name prefixes for locally stored resource files and icon folders; no method in this class
	 * reads them.
	 */
	public static final String COMMON_RESOURCE_FOLDER = "common";
	public static final String ACTIVITY_THUMB_1_PREFIX = "activity_thumb1_";
	public static final String ACTIVITY_THUMB_2_PREFIX = "activity_thumb2_";
	public static final String ACTIVITY_THUMB_3_PREFIX = "a*ctivity_thumb3_";
	public static final String ACTIVITY_RESOURCES_FILE_PREFIX = "activity_resources_";

	public static final String LOCAL_FOLDER_PATH_ACTIVITIES_ICONS = "activities_icon_";
	public static final String LOCAL_FOLDER_PATH_TOPICS_ICONS = "topics_icon_";
	public static final String LOCAL_FOLDER_PATH_ACTIVITIES_NAV_ICONS = "activities_nav_icon_";
	public static final String LOCAL_FOLDER_PATH_TOPICS_NAV_ICONS = "topic_nav_icon_";

	public static final String sSettingsAdminUsrName = "_set";
	public static final String sSettingsAdminPassword = "123456";

	public static boolean sShowUpgradeApkMsg = false;
	/**
	 * Positions of the server choices in the server spinner. getCurrentServer maps each one to a
	 * base address and returns an empty string for any other index.
	 */
	public static final int SPINNER_SERVER_PRODUCTION_INDEX = 0;
	public static final int SPINNER_SERVER_DEV_INDEX = 1;
	public static final int SPINNER_SERVER_QA_INDEX = 2;
	public static final int SPINNER_SERVER_STAGING_INDEX = 3;
	public static final int SPINNER_SERVER_MAKETING_INDEX = 4;

	public static boolean sFirstTimeDownloading = true;
	public static String LOCAL_STORAGE_PATH;

	private static ArrayList<MiLABXDBHandler.Activity> mActivities;


	public static void setSmartTranslationLanguage(Context context, String smartTranslationLanguage) {
		AppSharedPrefs.getInstance(context).put(KEY_SMART_TRANSLATION_LANGUAGE, smartTranslationLanguage);
	}

	public static String getSmartTranslationLanguage(Context context) {
		// A missing entry falls back to English ("en").
		String smartTranslationLanguage = AppSharedPrefs.getInstance(context).get(KEY_SMART_TRANSLATION_LANGUAGE) == null ?
				"en" : (String) AppSharedPrefs.getInstance(context).get(KEY_SMART_TRANSLATION_LANGUAGE);
		return smartTranslationLanguage;
	}

	public static int getWeatherStationState(Context context) {
		// The stored value is an Integer, and a missing entry gives 0.
		int weatherStationState = AppSharedPrefs.getInstance(context).get(KEY_WEATHER_STATION_STATE) == null ?
				0 : (int) AppSharedPrefs.getInstance(context).get(KEY_WEATHER_STATION_STATE);
		return weatherStationState;
	}

	public static void setKeyWeatherStationStat(Context context, int weatherStationState) {
		AppSharedPrefs.getInstance(context).put(KEY_WEATHER_STATION_STATE, weatherStationState);
	}

	public static File getExternalStorageDirectory(Context context) {
		// getExternalFilesDirs returns one entry per storage volume with the primary volume first,
		// and an entry is null when that volume is unavailable. In that case the Documents
		// directory on the primary volume is tried, and the result can still be null.
		File externalStorageDirectory = context.getExternalFilesDirs(Environment.DIRECTORY_DCIM)[0];
		if (externalStorageDirectory == null) {
			externalStorageDirectory = context.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS)[0];
		}
		return externalStorageDirectory;
	}

	public static String getLastWSExperimentName(Context context) {
		// A missing name reads as an empty string, never null.
		String exName = AppSharedPrefs.getInstance(context).get(KEY_LAST_WS_EXPERIMENT_NAME) == null ?
				"" : (String) AppSharedPrefs.getInstance(context).get(KEY_LAST_WS_EXPERIMENT_NAME);
		return exName;
	}

	public static void setLastWSExperimentName(Context context, String exName) {
		AppSharedPrefs.getInstance(context).put(KEY_LAST_WS_EXPERIMENT_NAME, exName);
	}

	public static String getLastExperimentName(Context context) {
		String exName = AppSharedPrefs.getInstance(context).get(KEY_LAST_EXPERIMENT_NAME) == null ?
				"" : (String) AppSharedPrefs.getInstance(context).get(KEY_LAST_EXPERIMENT_NAME);
		return exName;
	}


	public static void setLastWSExperimentRate(Context context, EnumExperimentRate exRate) {
		// Only the enum ordinal is stored, so reordering the EnumExperimentRate constants changes
		// what previously saved values mean when read back.
		AppSharedPrefs.getInstance(context).put(KEY_LAST_WS_EXPERIMENT_RATE, exRate.ordinal());
	}

	public static EnumExperimentRate getLastWSExperimentRate(Context context) {
		// Read as a boxed Integer so a missing key can be told apart from a stored value.
		Integer expRate = (Integer) AppSharedPrefs.getInstance(context).get(KEY_LAST_WS_EXPERIMENT_RATE);
		if (expRate == null) {
			// With nothing saved yet, the default depends on the build flag: every second when
			// per-second rates are enabled, otherwise every minute.
			return BuildConfig.IS_RATE_EACH_SEC_ENABLED ? EnumExperimentRate.RATE_CODE_EVERY_1_SECOND : EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE;
		}
		return EnumExperimentRate.fromValue(expRate);
	}


	public static int getLastExperimentStatus(Context context) {
		// Returns -1 when no status has been saved.
		int exStatus = AppSharedPrefs.getInstance(context).get(KEY_LAST_EXPERIMENT_STATUS) == null ?
				-1 : (int) AppSharedPrefs.getInstance(context).get(KEY_LAST_EXPERIMENT_STATUS);
		return exStatus;
	}


	public static void setLastExperimentName(Context context, String exName) {
		AppSharedPrefs.getInstance(context).put(KEY_LAST_EXPERIMENT_NAME, exName);
	}

	public static void setLastExperimentStatus(Context context, int status) {
		AppSharedPrefs.getInstance(context).put(KEY_LAST_EXPERIMENT_STATUS, status);
	}

	public static int getCurrentServerIndex(Context context) {
		// A missing index falls back to 0, the production entry.
		int serverIndex = AppSharedPrefs.getInstance(context).get(KEY_CURRENT_SERVER_INDEX) == null ?
				0 : (int) AppSharedPrefs.getInstance(context).get(KEY_CURRENT_SERVER_INDEX);
		return serverIndex;
	}

	public static String getCurrentServer(Context context) {
		String currentServer = "";
		// Example: a stored index of 2 selects the QA address, while an index of 5 matches no case
		// and leaves the empty string.
		switch (getCurrentServerIndex(context)) {
			case SPINNER_SERVER_PRODUCTION_INDEX:
				currentServer = "https://api-server.labserver.example/api/v1/";
				break;
			case SPINNER_SERVER_DEV_INDEX:
				currentServer = "http://api.dev.labserver.example/api/v1/";
				break;
			case SPINNER_SERVER_QA_INDEX:
				currentServer = "http://api2-qa.labserver.example/api/v1/";
				break;
			case SPINNER_SERVER_STAGING_INDEX:
				currentServer = "https://api-server.staging.labserver.example/api/v1/";
				break;
			case SPINNER_SERVER_MAKETING_INDEX:
				currentServer = "http://api-marketing.labserver.example/api/v1/";
		}
		return currentServer;
	}

	/**
	 * Uses the same mapping as the one-argument overload but takes an index from the caller, so an
	 * address can be resolved before that index is saved. The context is not used.
	 */
	public static String getCurrentServer(Context context, int servrIndex) {
		String currentServer = "";
		switch (servrIndex) {
			case SPINNER_SERVER_PRODUCTION_INDEX:
				currentServer = "https://api-server.labserver.example/api/v1/";
				break;
			case SPINNER_SERVER_DEV_INDEX:
				currentServer = "http://api.dev.labserver.example/api/v1/";
				break;
			case SPINNER_SERVER_QA_INDEX:
				currentServer = "http://api2-qa.labserver.example/api/v1/";
				break;
			case SPINNER_SERVER_STAGING_INDEX:
				currentServer = "https://api-server.staging.labserver.example/api/v1/";
				break;
			case SPINNER_SERVER_MAKETING_INDEX:
				currentServer = "http://api-marketing.labserver.example/api/v1/";
		}
		return currentServer;
	}


	public static void setCurrentServer(Context context, int currentServerIndex) {
		// The index must be saved first because getCurrentServer reads it back from preferences;
		// swapping the two lines would cache the previous server's address.
		AppSharedPrefs.getInstance(context).put(KEY_CURRENT_SERVER_INDEX, currentServerIndex);
		CURRENT_SERVER = getCurrentServer(context);
	}


	public static boolean isFirstActivation(Context context) {
		// A missing entry reads as false.
		boolean isFirstActivation = AppSharedPrefs.getInstance(context).get(KEY_FIRST_ACTIVATION) == null ?
				false : (boolean) AppSharedPrefs.getInstance(context).get(KEY_FIRST_ACTIVATION);
		return isFirstActivation;
	}


	public static String getLastLogin(Context context) {
		// A missing login reads as an empty string.
		String lastLogin = AppSharedPrefs.getInstance(context).get(KEY_LAST_USER) == null ?
				"" : (String) AppSharedPrefs.getInstance(context).get(KEY_LAST_USER);
		return lastLogin;
	}

	/**
	 * The store id itself is the preference key, so store and workgroup timestamps share one key
	 * space with the fixed keys above. A store id equal to a workgroup id reads and overwrites the
	 * same entry, and a missing entry gives 0.
	 */
	public static long getLastStoreUpdateTime(Context context, String storeId) {
		long lastTime = AppSharedPrefs.getInstance(context).get(storeId) == null ?
				0 : (long) AppSharedPrefs.getInstance(context).get(storeId);
		return lastTime;
	}

	public static void setLastStoreUpdateTime(Context context, String storeId, long lastTime) {
		AppSharedPrefs.getInstance(context).put(storeId, lastTime);
	}

	/**
	 * Keyed directly by the workgroup id, giving 0 when nothing is recorded.
	 */
	public static long getLastWorkgroupUpdateTime(Context context, String workgroupId) {
		long lastTime = AppSharedPrefs.getInstance(context).get(workgroupId) == null ?
				0 : (long) AppSharedPrefs.getInstance(context).get(workgroupId);
		return lastTime;
	}

	public static void setLastWorkgroupUpdateTime(Context context, String workgroupId, long lastTime) {
		AppSharedPrefs.getInstance(context).put(workgroupId, lastTime);
	}

	public static String getLastWorkgroupId(Context context) {
		// No default is applied here, so the result is null when no workgroup has been saved.
		return ((String) AppSharedPrefs.getInstance(context).get(KEY_LAST_WORKGROUP));
	}

	public static void setLastWorkgroupId(Context context, String workgroupId) {
		AppSharedPrefs.getInstance(context).put(KEY_LAST_WORKGROUP, workgroupId);
	}

	public static int getLastLocalSaveId(Context context) {
		// A missing id reads as 0.
		int localSaveId = AppSharedPrefs.getInstance(context).get(KEY_LAST_LOCAL_SAVE_ID) == null ?
				0 : (int) AppSharedPrefs.getInstance(context).get(KEY_LAST_LOCAL_SAVE_ID);
		return localSaveId;
	}

	public static void setLastLocalSaveId(Context context, int localSaveId) {
		AppSharedPrefs.getInstance(context).put(KEY_LAST_LOCAL_SAVE_ID, localSaveId);
	}

	public static void setIgnoreLastUpdate(Context context, boolean ignoreLastUpdate) {
		AppSharedPrefs.getInstance(context).put(KEY_IGNORE_LAST_UPDATE, ignoreLastUpdate);
	}

	public static boolean getIgnoreLastUpdate(Context context) {
		boolean ignoreLastUpdate = AppSharedPrefs.getInstance(context).get(KEY_IGNORE_LAST_UPDATE) == null ?
				false : (boolean) AppSharedPrefs.getInstance(context).get(KEY_IGNORE_LAST_UPDATE);
		return ignoreLastUpdate;
	}

	public static void setUserSelectedSensorsList(Context context, String userSelectedSensors) {
		// The key is the name of the logger's active connection, so each connection keeps its own
		// selection string. The context is used only to reach the preference store.
		AppSharedPrefs.getInstance(context).put(LoggerEventHandler.sharedInstance().activeConnectionName(), userSelectedSensors);
	}

	public static String getUserSelectedSensorsList(Context context) {
		String list = "";
		return list;
	}

	public static String getLastPassword(Context context) {
		// A missing password reads as an empty string.
		String lastPassword = AppSharedPrefs.getInstance(context).get(KEY_PASSWORD) == null ?
				"" : (String) AppSharedPrefs.getInstance(context).get(KEY_PASSWORD);
		return lastPassword;
	}

	public static boolean getRememberLogin(Context context) {
		boolean rememberUser = AppSharedPrefs.getInstance(context).get(KEY_REMEMBER_USER) == null ?
				false : (boolean) AppSharedPrefs.getInstance(context).get(KEY_REMEMBER_USER);
		return rememberUser;
	}

	public static boolean getShowNetworkLogs(Context context) {
		// Network logs show by default: a missing key yields true, while the other defaulted
		// boolean getters here yield false.
		boolean showNetworkLogs = AppSharedPrefs.getInstance(context).get(KEY_SHOW_NETWORK_LOGS) == null ?
				true : (boolean) AppSharedPrefs.getInstance(context).get(KEY_SHOW_NETWORK_LOGS);
		return showNetworkLogs;
	}

	public static String getDeviceUID(Context context) {
		// An id is generated through AppUtils only when none is stored. The value is written back
		// on every call, so the first generated id is the one later calls return.
		String ui = AppSharedPrefs.getInstance(context).get(KEY_DEVICE_UNIQUE_ID) == null ?
				AppUtils.getDeviceUniqueId() : (String) AppSharedPrefs.getInstance(context).get(KEY_DEVICE_UNIQUE_ID);
		AppSharedPrefs.getInstance(context).put(KEY_DEVICE_UNIQUE_ID, ui);
		return ui;
	}

	public static void setFirstActivation(Context context, boolean firstActivation) {
		AppSharedPrefs.getInstance(context).put(KEY_FIRST_ACTIVATION, firstActivation);
	}

	public static void setLastLogin(Context context, String lastLogin) {
		AppSharedPrefs.getInstance(context).put(KEY_LAST_USER, lastLogin);
	}

	public static void setLastPssword(Context context, String lastPssword) {
		AppSharedPrefs.getInstance(context).put(KEY_PASSWORD, lastPssword);
	}

	public static void setRememberUser(Context context, boolean rememberUser) {
		AppSharedPrefs.getInstance(context).put(KEY_REMEMBER_USER, rememberUser);
	}

	public static void setLoginAsGuest(Context context, boolean isGuest) {
		AppSharedPrefs.getInstance(context).put(KEY_GUEST_USER, isGuest);
	}

	public static boolean getLoginAsGuest(Context context) {
		return ((boolean) AppSharedPrefs.getInstance(context).get(KEY_GUEST_USER));
	}

	public static void setP2PPublicName(Context context, String p2pDeviceName) {
		AppSharedPrefs.getInstance(context).put(KEY_P2P_PUBLIC_NAME, p2pDeviceName);
	}

	public static String getP2PPublicName(Context context) {
		// A missing name becomes an empty string rather than null.
		String p2pName = (String) AppSharedPrefs.getInstance(context).get(KEY_P2P_PUBLIC_NAME);
		return p2pName == null ? "" : p2pName;
	}

	/**
	 * Load preferences.
	 */
	public static void fromSharedPreferences(ContextWrapper context) {
		// Loads the language under its fixed preference key, then the full (non-concise)
		// measurement list. The returned list is discarded, so this step only triggers
		// MeasurementList's loading.
		Language.setFromPreference(context, "MiLABXLanguagePreferenceKey");
		MeasurementList.setFromPreferences(context, false);
	}

	/**
	 * Save preferences into app-shared preferences
	 */
	public static void toSharedPreferences(ContextWrapper context) {

		// Only experiment settings are written here; measurement changes are saved separately
		// through commitMeasurementPrefs.
		ExperimentSharedPreferences.setToPreferences(context);
	}

	public static ArrayList<Measurement> measurementPrefs(ContextWrapper context, boolean concise) {

		// MeasurementList.setFromPreferences serves as the read path here, and its returned list
		// goes straight to the caller with concise passed through unchanged.
		return MeasurementList.setFromPreferences(context, concise);
	}

	public static void commitMeasurementPrefs(ContextWrapper context, ArrayList<Measurement> measurements) {

		MeasurementList.setToPreferences(context, measurements);
	}


	/**
	 * Returns the unit selection the user made for the quantity a sensor measures. The sensor
	 * value, plus the sub type in the pair tables, is checked against one table per quantity in a
	 * fixed order. The first match decides which measurement name to look up, and that
	 * measurement's selection is returned. Order matters because several sensor values appear in
	 * more than one table with different sub types, and 0 is returned when nothing matches.
	 */
	public static int measurementUnitIndex(ContextWrapper context, EnumSensors sensor, int subType) {

		// Read once in full form, so every table below searches the same list.
		ArrayList<Measurement> measurements = measurementPrefs(context, false);

		// pairs of {sensor value, sub type}
		int[][] sensorsMatch = {
				{-100, 0},
				{-100, 1},
				{-100, 2},
				{-10006, 0},
				{96, 0},
				{1024, 0},
				{-1088, 0},
				{-1089, 0},
				{5120, 0},
				{5184, 0},
				{5185, 0},
				{-10037, 5},
				{-10019, 2},
				{-10028, 2},
				{45, 2},
				{82, 5},
				{98, 2},
				{1408, 0},
				{34, 2}
		};

		// A pair table matches only when both the value and the sub type agree. A match ends the
		// search here, returning the acceleration selection or 0 if no measurement has that name,
		// even when a later table would also match.
		for (int i = 0; i < sensorsMatch.length; i++) {
			int[] m = sensorsMatch[i];
			if ((m[0] == sensor.getVal()) && (m[1] == subType)) {
				for (Measurement item : measurements) {
					// Names are compared exactly against the localized resource string, so a
					// measurement saved under other wording is not found.
					if (item.getName().compareTo(context.getString(R.string.acceleration)) == 0)
						return item.getSelection();
				}
				return 0;
			}
		}

		// Single-value tables ignore the sub type. When one matches but its measurement name is
		// missing, the search falls through to the later tables instead of returning 0.
		int[] temperatureSensors = {
			-106,
			-10011,
			-10012,
			-10014,
			-10015,
			2,
			86,
			23,
			24,
			27,
			29,
			93,
			672,
			2464,
			2720,
			4352,
			4864
		};

		boolean found = false;
		for (int i = 0; i < temperatureSensors.length; i++) {
			int m = temperatureSensors[i];
			if (m == sensor.getVal()) {
				found = true;
				break;
			}
		}

		if (found == true) {
			for (Measurement item : measurements) {
				if (item.getName().compareTo(context.getString(R.string.temperature)) == 0)
					return item.getSelection();
			}
		}

		int[] pressureSensors = {
				-10017,
				-10032,
				1,
				50,
				81,
				32,
				4608
		};


		found = false;
		for (int i = 0; i < pressureSensors.length; i++) {
			int m = pressureSensors[i];
			if (m == sensor.getVal()) {
				found = true;
				break;
			}
		}

		if (found == true) {
			for (Measurement item : measurements) {
				if (item.getName().compareTo(context.getString(R.string.pressure)) == 0)
					return item.getSelection();
			}
		}


		int[] currentSensors = { // Amperage Sensor
				-10008,
				-10009,
				19
		};

		found = false;
		for (int i = 0; i < currentSensors.length; i++) {
			int m = currentSensors[i];
			if (m == sensor.getVal()) {
				found = true;
				break;
			}
		}

		if (found == true) {
			for (Measurement item : measurements) {
				if (item.getName().compareTo(context.getString(R.string.current)) == 0)
					return item.getSelection();
			}
		}

		// Every weight entry uses sub type 2, so a listed value with any other sub type continues
		// to the distance table.
		int[][] weightSensors = {
				{91, 2},
				{-10030, 2},
				{-10033, 2},
				{47, 2},
				{51, 2}
		};

		for (int i = 0; i < weightSensors.length; i++) {
			int[] m = weightSensors[i];
			if ((m[0] == sensor.getVal()) && (m[1] == subType)) {
				for (Measurement item : measurements) {
					if (item.getName().compareTo(context.getString(R.string.weight)) == 0)
						return item.getSelection();
				}
				return 0;
			}
		}

		// Example: value 82 with sub type 1 fails the first pair table, which lists it only with
		// sub type 5, and matches here to return the distance selection. With sub type 4 it goes
		// on to the speed table.
		int[][] distanceSensors = {
				{-10019, 0},
				{-10028, 0},
				{45, 1},
				{-10037, 1},
				{82, 1},
				{98, 1},
				{1280, 0},
				{34, 0},
				{-102, 2}
		};

		for (int i = 0; i < distanceSensors.length; i++) {
			int[] m = distanceSensors[i];
			if ((m[0] == sensor.getVal()) && (m[1] == subType)) {
				for (Measurement item : measurements) {
					if (item.getName().compareTo(context.getString(R.string.distance)) == 0)
						return item.getSelection();
				}
				return 0;
			}
		}

		int[] mfSensors = {
				-10031,
				-10034,
				-10049,
				-10050,
				-10051,
				48,
				52,
				3072,
				3232,
				3392,
				3073,
				3233,
				5376,
				5440,
				5441,
				6144,
				6208,
				6272,
				6145,
				6209
		};


		found = false;
		for (int i = 0; i < mfSensors.length; i++) {
			int m = mfSensors[i];
			if (m == sensor.getVal()) {
				found = true;
				break;
			}
		}

		if (found == true) {
			for (Measurement item : measurements) {
				if (item.getName().compareTo(context.getString(R.string.magneticInduction)) == 0)
					return item.getSelection();
			}
		}


		int[] ppmSensors = {
				-10035,
				-10039,
				61,
				2048,
				1808,
				1824,
				1840,
				1856,
				1872,
				1888,
				1904,
				1920,
				1936,
				1793,
				80,
				62,
				66,
				67,
				68
		};


		found = false;
		for (int i = 0; i < ppmSensors.length; i++) {
			int m = ppmSensors[i];
			if (m == sensor.getVal()) {
				found = true;
				break;
			}
		}

		if (found == true) {
			for (Measurement item : measurements) {
				if (item.getName().compareTo(context.getString(R.string.concentration)) == 0)
					return item.getSelection();
			}
		}


		int[] ampMeterSensors = {
				-10022,
				512
		};


		found = false;
		for (int i = 0; i < ampMeterSensors.length; i++) {
			int m = ampMeterSensors[i];
			if (m == sensor.getVal()) {
				found = true;
				break;
			}
		}

		if (found == true) {
			for (Measurement item : measurements) {
				if (item.getName().compareTo(context.getString(R.string.conductivity)) == 0)
					return item.getSelection();
			}
		}


		int[] oscillatorySensors = {
				-10040,
				-10047,
				1536,
				1537
		};


		found = false;
		for (int i = 0; i < oscillatorySensors.length; i++) {
			int m = oscillatorySensors[i];
			if (m == sensor.getVal()) {
				found = true;
				break;
			}
		}

		if (found == true) {
			for (Measurement item : measurements) {
				if (item.getName().compareTo(context.getString(R.string.electrostaticcharge)) == 0)
					return item.getSelection();
			}
		}


		// Volume and flow rate share sensor values and are told apart by sub type: 42 with sub
		// type 0 is volume here, and with sub type 1 it reaches the flow rate table.
		int[][] volumeSensors = {
				{42, 0},
				{-10060, 0},
				{-10025, 1},
				{75, 1},
				{75, 1},
				{-10023, 1},
				{40, 1}
		};

		for (int i = 0; i < volumeSensors.length; i++) {
			int[] m = volumeSensors[i];
			if ((m[0] == sensor.getVal()) && (m[1] == subType)) {
				for (Measurement item : measurements) {
					if (item.getName().compareTo(context.getString(R.string.volume)) == 0)
						return item.getSelection();
				}
				return 0;
			}
		}


		// Example: -102 with sub type 3 matches here, while the same value with sub type 2 was
		// already claimed by the distance table.
		int[][] speedSensors = {
				{43, 0},
				{-10026, 0},
				{-102, 3},
				{-10037, 4},
				{82, 4},
				{98, 0},
				{34, 1},
				{1344, 0},
		};

		for (int i = 0; i < speedSensors.length; i++) {
			int[] m = speedSensors[i];
			if ((m[0] == sensor.getVal()) && (m[1] == subType)) {
				for (Measurement item : measurements) {
					if (item.getName().compareTo(context.getString(R.string.speed)) == 0)
						return item.getSelection();
				}
				return 0;
			}
		}


		// Reached only when no earlier table matched, so 82 or -10037 gets the angle selection
		// only for sub types that no earlier pair table lists, such as 0.
		int[] angleSensor = {
				82,
				-10037
		};

		found = false;
		for (int i = 0; i < angleSensor.length; i++) {
			int m = angleSensor[i];
			if (m == sensor.getVal()) {
				found = true;
				break;
			}
		}

		if (found == true) {
			for (Measurement item : measurements) {
				if (item.getName().compareTo(context.getString(R.string.angle)) == 0)
					return item.getSelection();
			}
		}

		// Last table checked; a value listed here but with an unlisted sub type falls through to
		// the final 0.
		int[][] flowrateSensors = {
				{-10023, 0},
				{-10025, 2},
				{42, 1},
				{40, 0},
				{-10060, 1},
				{75, 2},
		};

		for (int i = 0; i < flowrateSensors.length; i++) {
			int[] m = flowrateSensors[i];
			if ((m[0] == sensor.getVal()) && (m[1] == subType)) {
				for (Measurement item : measurements) {
					if (item.getName().compareTo(context.getString(R.string.flowrate)) == 0)
						return item.getSelection();
				}
				return 0;
			}
		}


		// Fallback when no table matched, or when a single-value table matched but its measurement
		// name was not found.
		return 0;
	}

}
