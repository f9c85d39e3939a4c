/*
 * Holds app-wide constants and a few mutable static values: build flags, the external obb root
 * that Utils extends with the package name, and the name prefixes that
 * Utils.getFileNameBasedOnType puts in front of topic and activity ids. It also keeps the server
 * base URLs, the local web-content URLs and the database settings. Callers read the fields
 * directly, with no methods and no required call order.
 */
package fourier.logger.utils;

import android.os.Environment;

import java.io.File;

/**
 * This class handles global settings and mechanisms
 */
public class Global
{
	/**
	 * These are compile-time constants fixed at true, so their values are inlined into every class
	 * that reads them, and changing one means rebuilding those classes.
	 */
	public final static boolean DEBUG = true;
	public final static boolean CONNECT_LABMATE_BT = true;
	public static final boolean MODE_COLLATE = true;
	
	
	/**
	 * Evaluated once, when Global is first loaded. It ends with a separator, giving <external
	 * storage>/Android/obb/, and Utils.getActivityMakerFullPath appends the package name and
	 * another separator to it.
	 */
	public final static String ACTIVITIES_PATH = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "obb" + File.separator;
	public final static String ACTIVITIES_FOLDER_NAME = "activities";
	public static boolean b_showUpgradeApkMsg = false;
	public static final String INTENT_EXTRA_UPGRADE_APK = "UPGRADE_APK";
	public static final String INTENT_EXTRA_USR_MSG = "USR_MSG"; // string extra holds user's msg for upgrade apk

	// local file name prefixes, followed by the id of the topic/activity
	public static final String LOCAL_FOLDER_PATH_TOPICS_ICONS = "topics_icon_",
	LOCAL_FOLDER_PATH_ACTIVITIES_ICONS = "activities_icon_",
	LOCAL_FOLDER_PATH_TOPICS_NAV_ICONS = "topic_nav_icon_",
	LOCAL_FOLDER_PATH_ACTIVITIES_NAV_ICONS = "activities_nav_icon_";
	
	

	
	/**
	 * The values rise by 100 per kind, in the order topic home icon, activity home icon, topic nav
	 * icon, activity nav icon, activity file; nothing in Utils reads them.
	 */
	public static final int DEFAULT_DOWNLOAD_PRIORITY_TOPIC_HOME_ICON = 100,
			DEFAULT_DOWNLOAD_PRIORITY_ACTIVITY_HOME_ICON = 200, DEFAULT_DOWNLOAD_PRIORITY_TOPIC_NAV_ICON = 300, 			
			DEFAULT_DOWNLOAD_PRIORITY_ACTIVITY_NAV_ICON = 400, 
			DEFAULT_DOWNLOAD_PRIORITY_ACTIVITY_FILE = 500;

	
	// -------------- WEB VIEW -------------------------------------------

    // Server Configuration
    public static final String SERVER_PRODUCTION = "http://api-server.labvendor.example/api/v1/",
			    					   SERVER_STAGING = "http://api-server.staging.labvendor.example/api/v1/",
			    					   SERVER_DEV = "http://api2-dev.labvendor-test.example/api/v1/",
			    					   SERVER_MARKETING = "http://api-marketing.labvendor-test.example/api/v1/",
			    					   PATH_URL_ACTIVITY_ICONS = "assets/images/icons/" ,
			    					   PATH_URL_TOPICS_ICONS = "assets/images/topics/icons/",
			    					   SERVER_QA = "http://api2-qa.labvendor-test.example/api/v1/";
    /**
     * Not final and not assigned here, so it holds null until other code stores one of the server
     * URLs in it.
     */
    public static String CURRENT_SERVER;

    // End Of Server Configuration

	// fake domain of the local web content
	public static final String FAKE_DOMAIN_REGEX = "http://einstein/",
			FAKE_DOMAIN_REGEX_AND_ACTIVITIES = "http://einstein/activities/",
			INIT_URL = "http://einstein/index.html";

	// --------------- DATABASE ------------------
	public static final String DATABASE_NAME = "EinsteinDB";
	public static final int DATABASE_VERSION = 14;




	//=============================================================
	public static String MAIN_OBB_FILE_NAME = "";
	
}
