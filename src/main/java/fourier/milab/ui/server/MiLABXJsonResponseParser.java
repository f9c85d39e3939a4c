/*
 * Turns JSON server responses into local database rows, workbook folders and queued file
 * downloads. A single instance, reached through getInstance, handles topics, user and store
 * activity packages, workgroup workbooks, login and account removal. Topic parsing passes each
 * topic's activity array to the per-package parser. That parser writes an activity row and files
 * icon, thumbnail and archive entries with the shared download manager. When a package is flagged
 * deleted, the store, user and workgroup-store parsers remove its local record and files instead.
 * Login and store responses carry a numeric state and error code, checked after parsing, and a
 * static field keeps the last server error text.
 */
package fourier.milab.ui.server;

import android.content.Context;

import com.talvatra.utils.ParseManager;

import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.StringUtils;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;
import fourier.milab.ui.workbook.model.download.MiLABXDownloadFileParams;
import fourier.milab.ui.workbook.model.download.MiLABXDownloadHandlerParams;
import fourier.milab.ui.workbook.model.download.MiLABXDownloadManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MiLABXJsonResponseParser extends MiLABXJsonResponseParserKeysHolder
{
	private static final String TAG = MiLABXJsonResponseParser.class.getSimpleName();
	/**
	 * Value of the response "state" field that means success. parseStoreData and parseUserLogin
	 * compare against it, and any other state becomes a translated server error.
	 */
	private static final int REQUEST_SUCCESSFUL = 1;
	private static MiLABXJsonResponseParser sInstance = null;
	/**
	 * Static and shared by every caller. parseStoreData and parseUserLogin overwrite it with the
	 * response's "error" string once state and error code have parsed, so it holds the text of the
	 * last such response. It starts empty.
	 */
	public static String loginErrorText = "";
	/**
	 * Default used when a package has no am_package_version. Every version check treats this value
	 * as unsupported, so such packages only raise the upgrade message.
	 */
	private static final String BAD_AM_PKG_VERSION = "0.0";

	/**
	 * Expected value kind for each topic JSON key. The constructor fills it once and release
	 * empties it.
	 */
	Map<String, FieldsTypes> map_jsonKeyFieldType_Topics;

	/**
	 * Lazily builds the single parser on the first call. It is synchronized on the class so two
	 * threads cannot each create one.
	 */
	public synchronized static MiLABXJsonResponseParser getInstance()
	{
		if( sInstance == null )
		{
			sInstance = new MiLABXJsonResponseParser();
		}
		return sInstance;
	}

	/**
	 * Empties the topic key map and drops the instance, so the next getInstance call builds a new
	 * parser with a freshly filled map. Expects getInstance to have been called since the last
	 * release.
	 */
	public synchronized static void release()
	{
		sInstance.map_jsonKeyFieldType_Topics.clear();
		sInstance = null;
	}

	/**
	 * Private, so the parser is only reached through getInstance. It fills the topic key map with
	 * each key's expected kind, and "activities" is the one array.
	 */
	private MiLABXJsonResponseParser()
	{
		map_jsonKeyFieldType_Topics = new HashMap<>();

		map_jsonKeyFieldType_Topics.put("id", FieldsTypes.en_int);
		map_jsonKeyFieldType_Topics.put("title", FieldsTypes.en_String);
		map_jsonKeyFieldType_Topics.put("icon", FieldsTypes.en_String);
		map_jsonKeyFieldType_Topics.put("enabled", FieldsTypes.en_String);
		map_jsonKeyFieldType_Topics.put("update", FieldsTypes.en_String);
		// this will hold a JSON array
		map_jsonKeyFieldType_Topics.put("activities", FieldsTypes.en_JsonArr);
	}

	/**
	 * Checks that a package id can serve as a single folder name under the workbooks folder.
	 * File.getName keeps only the last path element, so "abc" passes while "a/b" (name "b") fails.
	 * "." and ".." are refused outright, and a null id is let through as true.
	 */
	private static boolean isPackageFolderName(String packageId)
	{
		if( packageId == null )
		{
			return true;
		}
		return new File(packageId).getName().equals(packageId) && !packageId.equals(".") && !packageId.equals("..");
	}

	/**
	 * Returns a new array holding a1's elements followed by a2's, leaving both inputs unchanged.
	 * For example [1,2] and [3] give [1,2,3]. The indices stay in range, so get does not throw
	 * here.
	 */
	private JSONArray concatArray(JSONArray a1, JSONArray a2) throws JSONException
	{
		JSONArray result = new JSONArray();
		for( int i = 0; i < a1.length(); i++ )
		{
			result.put(a1.get(i));
		}
		for( int i = 0; i < a2.length(); i++ )
		{
			result.put(a2.get(i));
		}
		return result;
	}

	/**
	 * Stores the topics and parses the activities each topic contains.
	 */
	public MiLABXServerErrors parseUserTopicsJsonArray(Context context, MiLABXDownloadHandlerParams downloader, JSONArray topics, int lUserId)
	{
		// Topics are handled in order. A missing id, title, icon, nav_icon or activities field
		// stops the loop with MALFORMED_RESPONSE, and topics already inserted stay in the
		// database.
		int iTopicsLength = topics.length();
		JSONObject jsonTopicsObject;
		JSONArray activitiesJsonArray = null;
		JSONArray downloadActivitiesJsonArray = null;

		JSONArray tempJsonArray = null;

		for(int i = 0; i < iTopicsLength; i++)
		{
			int id;
			String title;
			String icon;
			String navIcon;
			try
			{
				jsonTopicsObject = topics.getJSONObject(i);
				id = jsonTopicsObject.getInt("id");
				title = jsonTopicsObject.getString("title");
				icon = jsonTopicsObject.getString("icon");
				navIcon = jsonTopicsObject.getString("nav_icon");


				activitiesJsonArray = jsonTopicsObject.getJSONArray("activities");

				// Accumulates every topic's activities into one array. The first topic's array is
				// taken as is, and later ones are appended through concatArray, which builds a new
				// array each time.
				if(tempJsonArray == null)
				{
					tempJsonArray = activitiesJsonArray;
				}
				else
				{
					tempJsonArray = concatArray(tempJsonArray, activitiesJsonArray);
				}

			}
			catch( JSONException e )
			{
				return MiLABXServerErrors.MALFORMED_RESPONSE;
			}
			// Each local icon name starts from the topic id, an underscore and the icon value
			// after discardPath (topic 7 gives "7_..."), and getFileNameBasedOnType then maps it
			// per file type. The returned topic row id is passed on to the activity parser.
			int topicDbId = MiLABXDataHandler.Database.insertTopic(id, title, icon,
					AppUtils.getFileNameBasedOnType(context, String.valueOf(id) + "_" + SystemUtils.discardPath(icon), AppUtils.EnumStoreFileTypes.en_topicsIcon) ,
					navIcon,
					AppUtils.getFileNameBasedOnType(context, String.valueOf(id) + "_" + SystemUtils.discardPath(navIcon), AppUtils.EnumStoreFileTypes.en_topicNavIcon),
					"no");
			// An empty activities array skips package parsing, so the topic row is all that is
			// stored for that topic.
			if( activitiesJsonArray.length() > 0 )
			{
				ParseActivitiesResponseEnum returnedEnumFromActivitiesParsing = parseUserActivitiesJsonArray(context, downloader, activitiesJsonArray, lUserId, topicDbId);

				// Only activities that queued downloads are collected
				switch(returnedEnumFromActivitiesParsing )
				{
					case NO_DOWNLOADS:
						break;
					case HAS_DOWNLOADS:
						try
						{
							// The first topic with queued downloads is stored as is and later ones
							// are appended. The array ends up holding the activities of every
							// topic whose parse reported HAS_DOWNLOADS.
							if(downloadActivitiesJsonArray != null)
							{
								downloadActivitiesJsonArray = concatArray(downloadActivitiesJsonArray, activitiesJsonArray);
							}
							else
							{
								downloadActivitiesJsonArray = activitiesJsonArray;
							}
						}
						catch( JSONException e )
						{

						}
						break;
					// Outcomes other than HAS_DOWNLOADS, including RAISED_EXCEPTION and
					// INVALID_USER, leave the topic loop going.
					case RAISED_EXCEPTION:
						break;
					case INVALID_USER:
						break;
					case WAS_DELETED:
						break;
				}
			}


		}
		// Reached after all topics whatever the activity parsers returned; only a malformed topic
		// field changes this result.
		return MiLABXServerErrors.ERROR_OK;
	}

	/**
	 * Outcome of parsing one package, or, for the user parser, the state after its loop.
	 * INVALID_USER means a negative user id, RAISED_EXCEPTION a JSON error that stopped the loop,
	 * WAS_DELETED a deleted package, and HAS_DOWNLOADS that at least one file was queued with the
	 * download manager.
	 */
	private enum ParseActivitiesResponseEnum
	{
		INVALID_USER,
		RAISED_EXCEPTION,
		NO_DOWNLOADS,
		HAS_DOWNLOADS,
		WAS_DELETED
	}

	/**
	 * Stores one store-listing package with no user and queues its icon when it is missing on
	 * disk. Entries with an invalid folder id or an unsupported package version return
	 * NO_DOWNLOADS, and a deleted entry removes any local copy and returns WAS_DELETED. Otherwise
	 * the row is inserted as APPROVED, or as APPROVED_AND_DOWNLOADED when the id is already in the
	 * database and in downloadedActivities. The result is HAS_DOWNLOADS only if the icon was
	 * queued.
	 */
	public ParseActivitiesResponseEnum parseStoreActivityJson(Context context, MiLABXDownloadHandlerParams downloader,
												JSONObject packageJson, List<MiLABXDBHandler.Activity> downloadedActivities)
	{
		ParseActivitiesResponseEnum result = ParseActivitiesResponseEnum.NO_DOWNLOADS;
		String packageID = packageJson.optString( "id", "");
		String packageName  = packageJson.optString( "name", "");
		boolean deleted = packageJson.optBoolean("deleted", false);

		if( !isPackageFolderName(packageID) )
		{
			return result;
		}

		if(deleted)
		{
			// Deletion only touches local data when a record with this server id exists (id 0 or
			// above), and both deletes get an empty workgroup. WAS_DELETED is returned either way.
			int checkId = MiLABXDataHandler.Database.getActivityRecordIdByIdOnServerId( packageID);
			if (checkId >= 0)
			{
				MiLABXDataHandler.Database.deleteActivity(context, packageID, checkId, "");
				MiLABXDataHandler.Database.deleteUserActivity(context, MiLABXDataHandler.Database.getCurrentLoggedInUserId(), checkId, "");
				MiLABXDBHandler.Workbook.deleteFromDisk(context, packageID);
			}
			return ParseActivitiesResponseEnum.WAS_DELETED;
		}

		String am_package_version  = packageJson.optString( "am_package_version", BAD_AM_PKG_VERSION);
		// A missing version yields "0.0" and fails the first test; otherwise the text is parsed
		// with ParseDoubleLocale and checked by isAMVersionSupported. Failing either test sets the
		// static upgrade flag and returns before any folder or row is made.
		if( am_package_version.equals(BAD_AM_PKG_VERSION) || !(MiLABXServerAPI.isAMVersionSupported(AppUtils.ParseDoubleLocale(am_package_version))))
		{
			// The package needs a newer application version
			MiLABXSharedPreferences.sShowUpgradeApkMsg = true;
			return result;
		}

		String description  = packageJson.optString( "description", "");
		String author = packageJson.optString( "author", "");
		String author_id = packageJson.optString( "author_id", "");
		String language = packageJson.optString( "language_code", "en");
		String category = packageJson.optString( "category_code", "Biology");
		// The category code, defaulting to "Biology", is replaced by what TOPIC_ID maps it to
		// before it is stored.
		category = AppUtils.TOPIC_ID(category);

		int status = packageJson.optInt("status", 0);

		String icon_url = packageJson.optString( "icon", null);

		String resources_url = packageJson.optString( "resources", "");
		String version = packageJson.optString( "version", "");
		int resources_size = packageJson.optInt( "resources_size", 0);

		int forReview = packageJson.optInt("for_review", 0);
		String navIcon = packageJson.optString( "nav_icon", null);
		String price = packageJson.optString( "price", "0");

		String thumb1 = packageJson.optString( "thumb1", "");
		String thumb2 = packageJson.optString( "thumb2", "");
		String thumb3 = packageJson.optString( "thumb3", "");
		String workgroup = packageJson.optString( "workgroup_id", "");
		String source_id = packageJson.optString( "source_id", null);
		String sensors = "";


		// optJSONArray gives null for a missing or non-array field, and calling toString on it
		// throws. The catch then leaves sensors as the empty string, and the same holds for
		// workbook_measurements below.
		try {
			sensors = packageJson.optJSONArray("sensors").toString();
		} catch(Exception e){

		}

		String workbook_measurement = "";
		try {
			workbook_measurement = packageJson.optJSONArray("workbook_measurements").toString();
		} catch(Exception e){
		}

		// Unlike sensors, grade_levels is read as text and defaults to "[]" when missing.
		String grade_levels = packageJson.optString("grade_levels", "[]");

		ParseActivitiesResponseEnum returnedEnumFromPackageDownload = ParseActivitiesResponseEnum.NO_DOWNLOADS;

		// Path of this package's folder under the workbooks folder. Icon downloads are written
		// here, and the on-disk icon check below looks here.
		String activityFolderFullPath = AppUtils.geLocalStoragePath(context)
				+ MiLABXFilePersister.WORKBOOK_FOLDER_NAME
				+ File.separator
				+ packageID;

		// Both the workbook folder and its temporary counterpart are created when absent, before
		// any row is inserted.
		File workbooksFile = MiLABXFilePersister.createNewFolderInWorkbooksFolder(context, packageID);
		if(workbooksFile.exists() == false)
		{
			workbooksFile.mkdir();
		}
		File tempFile = MiLABXFilePersister.createNewFolderInWorkbookTempFolder(context, packageID);
		if(tempFile.exists() == false)
		{
			tempFile.mkdir();
		}

		// Local names for the archive, icons and thumbnails are derived from the package id and
		// the file type by getFileNameBasedOnType. They are all stored in the row even though only
		// the icon is queued here.
		String archiveFileName = AppUtils.getFileNameBasedOnType(context, packageID, AppUtils.EnumStoreFileTypes.en_activityResourcesArchive);
		String iconFileName = AppUtils.getFileNameBasedOnType(context, packageID, AppUtils.EnumStoreFileTypes.en_activityIcon);
		String navIconfileName = AppUtils.getFileNameBasedOnType(context, packageID, AppUtils.EnumStoreFileTypes.en_activityNavIcon);
		String thumb1FileName = AppUtils.getFileNameBasedOnType(context, packageID, AppUtils.EnumStoreFileTypes.en_Thumb1);
		String thumb2FileName = AppUtils.getFileNameBasedOnType(context, packageID, AppUtils.EnumStoreFileTypes.en_Thumb2);
		String thumb3FileName = AppUtils.getFileNameBasedOnType(context, packageID, AppUtils.EnumStoreFileTypes.en_Thumb3);

		/*if old version of the package is downloaded set status machine to
		  "Approved & Downloaded" */
		MiLABXDBHandler.Workbook.EnumWorkbookState eInitialWorkbookState = MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED;

		// A package counts as already downloaded only when its server id has a local record and it
		// also appears in downloadedActivities, matched by exact string equality on id.
		if ( MiLABXDataHandler.Database.getActivityRecordIdByIdOnServerId( packageID) >= 0)
		{
			for (MiLABXDBHandler.Activity act: downloadedActivities)
			{
				if (act.id.compareTo(packageID)==0)
				{
					eInitialWorkbookState = MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED;
					break;
				}
			}
		}

		int newlyCreatedActivityId = -1;
		// Inserted with empty user fields and activity type 1; the state ordinal chosen above
		// records whether the package was downloaded before. A return of -1 means no row, and the
		// method then gives NO_DOWNLOADS.
		newlyCreatedActivityId = MiLABXDataHandler.Database.insertActivity("", "",
				author,
				author_id,
				packageID,
				"",
				packageName,
				resources_url,
				archiveFileName,
				resources_size,
				icon_url,
				iconFileName,
				thumb1,
				thumb1FileName,
				thumb2,
				thumb2FileName,
				thumb3,
				thumb3FileName,
				navIcon,
				navIconfileName,
				version,
				am_package_version,
				"",
				category,
				description,
				language,
				1,
				status,
				eInitialWorkbookState.ordinal(),
				forReview,
				price,
				workgroup,
				sensors,
				source_id,
				workbook_measurement,
				grade_levels);

		if( newlyCreatedActivityId == -1 )
		{
			return returnedEnumFromPackageDownload;
		}
		if( StringUtils.isEmpty(icon_url) == false )
		{
			// The icon is queued only when a file named iconFileName plus ".png" is not already in
			// the package folder, so a listed package whose icon is on disk does not fetch it
			// again.
			String absoluteFileName = activityFolderFullPath + File.separator + iconFileName + ".png";
			if( !SystemUtils.isFileExists(absoluteFileName) )
			{
				long lFileLength = AppUtils.getFileLength(context, null, iconFileName );
				// The entry carries the new row id, the package id and the local length reported
				// by getFileLength. It is filed under the package id in the shared download
				// manager.
				MiLABXDownloadFileParams paramsEntry = new MiLABXDownloadFileParams(
						newlyCreatedActivityId, packageID, downloader, 200, icon_url,
						activityFolderFullPath, iconFileName, -1, AppUtils.EnumStoreFileTypes.en_activityIcon, lFileLength);
				MiLABXDownloadManager downloadManager = MiLABXDownloadManager.sharedInstance();
				downloadManager.addDownloadParamForPackage(packageID, paramsEntry);
				returnedEnumFromPackageDownload = ParseActivitiesResponseEnum.HAS_DOWNLOADS;
			}
		}

		return returnedEnumFromPackageDownload;
	}



	/**
	 * Stores each activity package listed for a user, links it to that user and any workgroup, and
	 * queues its icon, thumbnails and resource archive. Entries with activity_type 0 or an invalid
	 * folder id are skipped, deleted ones remove the local copy, and unsupported versions only set
	 * the upgrade flag. A missing version field or other JSON error stops with RAISED_EXCEPTION.
	 * The result is overwritten for each supported package, so it reflects the last one handled.
	 */
	public ParseActivitiesResponseEnum parseUserActivitiesJsonArray( Context context, MiLABXDownloadHandlerParams downloader, JSONArray workbookPackages, int lUserId, int topicDbId)
	{
		// The server-side user id stored with each row is looked up again from the login name and
		// password saved for lUserId.
		String strUserLogin = MiLABXDataHandler.Database.getUserName(lUserId);
		String strUserPassword = MiLABXDataHandler.Database.getUserPassword( lUserId);
		String strUserId = String.valueOf( MiLABXDataHandler.Database.getUserId(strUserLogin, strUserPassword) );

		ParseActivitiesResponseEnum result = ParseActivitiesResponseEnum.NO_DOWNLOADS;

		// Checked after the lookups above. A negative id returns INVALID_USER before any package
		// is read.
		if( lUserId < 0 )
		{
			return ParseActivitiesResponseEnum.INVALID_USER;
		}

		int iPackagesLength = workbookPackages.length();
		for( int i = 0; i < iPackagesLength; i++ )
		{
			try
			{
				JSONObject packageJson = workbookPackages.getJSONObject( i );

				int activityType = packageJson.optInt("activity_type", 0); // 0 will denote that this is not a package

				// Non-zero types are kept and stored as the activity type of the row.
				if (activityType != 0)
				{

					String packageID = packageJson.optString( "id", "");
					String packageName  = packageJson.optString( "name", "");

					if( !isPackageFolderName(packageID) )
					{
						continue;
					}

					boolean deleted = packageJson.optBoolean("deleted", false);
					String workgroup = packageJson.optString( "workgroup_id", "");

					// A deleted package is skipped, and parsing goes on with the next entry in
					// the array. The local user copy is also removed with the
					// workgroup of the package.
					if(deleted)
					{
						int checkId = MiLABXDataHandler.Database.getActivityRecordIdByIdOnServerId(packageID);
						if (checkId >= 0)
						{
							MiLABXDataHandler.Database.deleteActivity(context, packageID, checkId, workgroup);
							MiLABXDataHandler.Database.deleteUserActivity(context, MiLABXDataHandler.Database.getCurrentLoggedInUserId(), checkId, workgroup);
							MiLABXDBHandler.Workbook.deleteFromDisk(context, packageID);
							// Besides the deletes done for store packages, this also removes the
							// user's local copy with deleteLocal for this user id.
							MiLABXDBHandler.Workbook.deleteLocal(lUserId, context, packageID, checkId, workgroup);
						}
						continue;
					}

					String author = packageJson.optString( "author", "");
					String author_id = packageJson.optString( "author_id", "");

					String description  = packageJson.optString( "description");
					String language = packageJson.optString( "language_code", "en");
					String category = packageJson.optString( "category_code", "Biology");
					category = AppUtils.TOPIC_ID(category);

					int status = packageJson.optInt("status", 0);

					String icon_url = packageJson.optString( "icon", null);

					String resources_url = packageJson.optString( "resources" );
					// getString throws when version is missing, unlike the optString reads around
					// it, so the whole method then returns RAISED_EXCEPTION.
					String version = packageJson.getString( "version");
					String am_package_version  = packageJson.optString( "am_package_version", BAD_AM_PKG_VERSION);
					int resources_size = packageJson.optInt( "resources_size", 0);

					int forReview = packageJson.optInt("for_review", 0);
					String navIcon = packageJson.optString( "nav_icon", null);
					String price = packageJson.optString( "price", "0");

					String thumb1 = packageJson.optString( "thumb1", "");
					String thumb2 = packageJson.optString( "thumb2", "");
					String thumb3 = packageJson.optString( "thumb3", "");

					String source_id = packageJson.optString( "source_id", null);

					if( am_package_version.equals(BAD_AM_PKG_VERSION) || !(MiLABXServerAPI.isAMVersionSupported(AppUtils.ParseDoubleLocale(am_package_version))))
					{
						// The package needs a newer application version
						MiLABXSharedPreferences.sShowUpgradeApkMsg = true;
					}
					else
					{
						// Tracks only this package's queued files and is copied into result once
						// the package is handled.
						ParseActivitiesResponseEnum returnedEnumFromPackageDownload = ParseActivitiesResponseEnum.NO_DOWNLOADS;

						String activityFolderFullPath = AppUtils.geLocalStoragePath(context)
								+ MiLABXFilePersister.WORKBOOK_FOLDER_NAME
								+ File.separator
								+ packageID;

						File workbooksFile = MiLABXFilePersister.createNewFolderInWorkbooksFolder(context, packageID);
						// A null folder from createNewFolderInWorkbooksFolder is tolerated here
						// and simply not created.
						if(workbooksFile != null && workbooksFile.exists() == false)
						{
							workbooksFile.mkdir();
						}
						File tempFile = MiLABXFilePersister.createNewFolderInWorkbookTempFolder(context, packageID);
						if(tempFile != null && tempFile.exists() == false)
						{
							tempFile.mkdir();
						}


						String archiveFileName = AppUtils.getFileNameBasedOnType(context, packageID, AppUtils.EnumStoreFileTypes.en_activityResourcesArchive);
						String iconFileName = AppUtils.getFileNameBasedOnType(context, packageID, AppUtils.EnumStoreFileTypes.en_activityIcon);
						String navIconfileName = AppUtils.getFileNameBasedOnType(context, packageID, AppUtils.EnumStoreFileTypes.en_activityNavIcon);
						String thumb1FileName = AppUtils.getFileNameBasedOnType(context, packageID, AppUtils.EnumStoreFileTypes.en_Thumb1);
						String thumb2FileName = AppUtils.getFileNameBasedOnType(context, packageID, AppUtils.EnumStoreFileTypes.en_Thumb2);
						String thumb3FileName = AppUtils.getFileNameBasedOnType(context, packageID, AppUtils.EnumStoreFileTypes.en_Thumb3);

						String sensors = "";
						try {
							sensors = packageJson.optJSONArray("sensors").toString();
						} catch(Exception e){

						}

						String workbook_measurement = "";
						try {
							workbook_measurement = packageJson.optJSONArray("workbook_measurements").toString();
						} catch(Exception e){
						}

						// Here grade_levels is an array field, and a missing one leaves the empty
						// string rather than the "[]" used by the store parser.
						String grade_levels = "";
						try {
							grade_levels = packageJson.optJSONArray("grade_levels").toString();
						} catch(Exception e){
						}


                        // Stored under the server-side user id with the package's own activity
                        // type, and marked APPROVED_AND_DOWNLOADED directly. A return of -1 means
                        // the insert failed, and nothing is linked or queued.
                        int newlyCreatedActivityId = MiLABXDataHandler.Database.insertActivity(strUserId, "",
								author,
								author_id,
								packageID,
								"",
								packageName,
								resources_url,
								archiveFileName,
								resources_size,
								icon_url,
								iconFileName,
								thumb1,
								thumb1FileName,
								thumb2,
								thumb2FileName,
								thumb3,
								thumb3FileName,
								navIcon,
								navIconfileName,
								version,
								am_package_version,
								"",
								category,
								description,
								language,
								activityType,
								status,
								MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED.ordinal(),
								forReview,
								price,
								workgroup,
								sensors,
								source_id,
								workbook_measurement,
								grade_levels);

						if ( newlyCreatedActivityId != -1) {
							// Links the new row to the local user. A non-empty workgroup id is
							// also inserted as a workgroup and linked to the row.
							MiLABXDataHandler.Database.insertUserActivityConnection(newlyCreatedActivityId, lUserId, false);

							if( !workgroup.isEmpty() )
							{
								MiLABXDBHandler.getInstance().insertWorkgroup(workgroup, "no");
								MiLABXDataHandler.Database.insertWorkgroupActivityConnection(newlyCreatedActivityId, workgroup, false);
							}

							// Unlike the store parser, this queues the icon without checking the
							// disk. Each image field that is empty clears its need-download flag
							// on the row instead, so only files that were given are expected.
							if( !StringUtils.isEmpty(icon_url))
							{
								long lFileLength = AppUtils.getFileLength(context,null, iconFileName );
								MiLABXDownloadFileParams paramsEntry = new MiLABXDownloadFileParams(newlyCreatedActivityId, packageID, downloader, 200, icon_url,
									activityFolderFullPath, iconFileName, -1, AppUtils.EnumStoreFileTypes.en_activityIcon, lFileLength);
								MiLABXDownloadManager downloadManager = MiLABXDownloadManager.sharedInstance();
								downloadManager.addDownloadParamForPackage(packageID, paramsEntry);
								returnedEnumFromPackageDownload = ParseActivitiesResponseEnum.HAS_DOWNLOADS;
							} else
								MiLABXDataHandler.Database.setIsActivityNeedDownloadIconFile(newlyCreatedActivityId, false);

							// Thumb 1
							if (!StringUtils.isEmpty(thumb1)) {
								long lFileLength = AppUtils.getFileLength(context,null, thumb1FileName);
								MiLABXDownloadFileParams paramsEntry = new MiLABXDownloadFileParams(newlyCreatedActivityId, packageID, downloader, 400, thumb1, activityFolderFullPath, thumb1FileName, -1, AppUtils.EnumStoreFileTypes.en_Thumb1, lFileLength);
								MiLABXDownloadManager downloadManager = MiLABXDownloadManager.sharedInstance();
								downloadManager.addDownloadParamForPackage(packageID, paramsEntry);
								returnedEnumFromPackageDownload = ParseActivitiesResponseEnum.HAS_DOWNLOADS;
							} else
								MiLABXDataHandler.Database.setIsActivityNeedDownloadThumb1File(newlyCreatedActivityId, false);

							// Thumb 2
							if (!StringUtils.isEmpty(thumb2)) {
								long lFileLength = AppUtils.getFileLength(context,null, thumb2FileName);
								MiLABXDownloadFileParams paramsEntry = new MiLABXDownloadFileParams(newlyCreatedActivityId, packageID, downloader, 600, thumb2, activityFolderFullPath, thumb2FileName, -1, AppUtils.EnumStoreFileTypes.en_Thumb2, lFileLength);
								MiLABXDownloadManager downloadManager = MiLABXDownloadManager.sharedInstance();
								downloadManager.addDownloadParamForPackage(packageID, paramsEntry);
								returnedEnumFromPackageDownload = ParseActivitiesResponseEnum.HAS_DOWNLOADS;
							} else
								MiLABXDataHandler.Database.setIsActivityNeedDownloadThumb2File(newlyCreatedActivityId, false);

							// Thumb 3
							if (!StringUtils.isEmpty(thumb3)) {
								long lFileLength = AppUtils.getFileLength(context, null, thumb3FileName);
								MiLABXDownloadFileParams paramsEntry = new MiLABXDownloadFileParams(newlyCreatedActivityId, packageID, downloader, 700, thumb3, activityFolderFullPath, thumb3FileName, -1, AppUtils.EnumStoreFileTypes.en_Thumb3, lFileLength);
								MiLABXDownloadManager downloadManager = MiLABXDownloadManager.sharedInstance();
								downloadManager.addDownloadParamForPackage(packageID, paramsEntry);
								returnedEnumFromPackageDownload = ParseActivitiesResponseEnum.HAS_DOWNLOADS;
							} else
								MiLABXDataHandler.Database.setIsActivityNeedDownloadThumb3File(newlyCreatedActivityId, false);


							// The archive is queued whenever a resources URL is present. If the
							// row says its download has not ended, the local archive length is
							// passed, otherwise 0: a partly fetched 3000-byte file gives 3000, a
							// finished one 0. The server's last modified date is attached to the
							// entry.
							if (!StringUtils.isEmpty(resources_url)) {
								long lFileLength = 0;
								if (!MiLABXDataHandler.Database.getIsActivityDownloadEnded(newlyCreatedActivityId)) {
									lFileLength = AppUtils.getFileLength(context, activityFolderFullPath, archiveFileName);
								}
								returnedEnumFromPackageDownload = ParseActivitiesResponseEnum.HAS_DOWNLOADS;
								MiLABXDownloadFileParams paramsEntry = new MiLABXDownloadFileParams(
										newlyCreatedActivityId, packageID, downloader, 800,
										resources_url, activityFolderFullPath, archiveFileName, resources_size,
										AppUtils.EnumStoreFileTypes.en_activityResourcesArchive, lFileLength);
								paramsEntry.setLastModDateOnDownloadServer(MiLABXDataHandler.Database.getActivityModifiedDateOnDownloadServer(newlyCreatedActivityId));
								MiLABXDownloadManager downloadManager = MiLABXDownloadManager.sharedInstance();
								downloadManager.addDownloadParamForPackage(packageID, paramsEntry);
							}
						}
						// Overwrites any earlier package's outcome. For example, a package that
						// queued files followed by one with no image or archive fields gives
						// NO_DOWNLOADS.
						result = returnedEnumFromPackageDownload;
					}
				}
			}
			catch( JSONException ex )
			{
				// Ends the whole loop, so later packages in the array are not stored, while
				// earlier ones stay.
				return ParseActivitiesResponseEnum.RAISED_EXCEPTION;
			}
		}
		return result;
	}

	/**
	 * Stores store-listing packages kept in "data" under keys "0" to iWorkbooksCount-1, with no
	 * downloader, then checks the response's state and error code. A missing key gives
	 * MALFORMED_RESPONSE but keeps the packages already parsed and still reaches the state check.
	 * That check replaces the result with the translated server error whenever state is not 1 or
	 * the error code is not 0.
	 */
	public MiLABXServerErrors parseStoreData( Context context, JSONObject workbooks, int iWorkbooksCount, List<MiLABXDBHandler.Activity> downloadedActivities)
	{
		MiLABXServerErrors result = MiLABXServerErrors.ERROR_OK;

		try
		{
			JSONObject dataJOb = workbooks.getJSONObject("data");
			for( int i = 0; i < iWorkbooksCount; i++ )
			{
				JSONObject packageJson = dataJOb.getJSONObject(String.valueOf(i));
				parseStoreActivityJson(context, null, packageJson, downloadedActivities);
			}
		}
		catch( JSONException ex )
		{
			result = MiLABXServerErrors.MALFORMED_RESPONSE;
		}

		int iResponseState = 0;
		long lErrorCode = 0;
		String strErrorCode = "";
		try
		{
			// Both fields are strings. An empty error_code counts as 0, so state "1" with
			// error_code "" keeps the earlier result while "1" with "17" is translated. A missing
			// or non-numeric value returns MALFORMED_RESPONSE.
			iResponseState = Integer.valueOf(workbooks.getString("state"));
			strErrorCode = workbooks.getString("error_code");
			if(!strErrorCode.equals(""))
				lErrorCode = Integer.valueOf(workbooks.getString("error_code"));
		}catch(NumberFormatException e){
			return MiLABXServerErrors.MALFORMED_RESPONSE;
		}catch(JSONException e){
			return MiLABXServerErrors.MALFORMED_RESPONSE;
		}
		try
		{
			loginErrorText = workbooks.getString("error");
		}
		catch( JSONException ex )
		{
			return MiLABXServerErrors.MALFORMED_RESPONSE;
		}
		if(iResponseState != REQUEST_SUCCESSFUL || lErrorCode != 0 )
		{
			result = MiLABXServerAPI.translateServerErrorCode((int) lErrorCode);
		}

		return result;
	}

	/**
	 * Handles the login response. A missing "data" object returns MALFORMED_RESPONSE; otherwise
	 * the first-download flag is cleared, and the state, error_code and error fields are required.
	 * On success with a parsed user, the login is stored with its server id, reviewer status,
	 * upload limit and the remember-login choice. The last update time is written when it differs,
	 * the login name is saved as the last login, and the user's workbook tree is built.
	 */
	public MiLABXServerErrors parseUserLogin( Context context, JSONObject downloadedData, long lLastUpdateTime, String strUserLogin, String strUserPassword )
	{
		MiLABXServerErrors result = MiLABXServerErrors.ERROR_OK;
		JSONObject dataJOb;
		try
		{
			dataJOb = downloadedData.getJSONObject( "data");
			MiLABXSharedPreferences.sFirstTimeDownloading = false;
		}
		catch( JSONException ex )
		{
			return MiLABXServerErrors.MALFORMED_RESPONSE;
		}

		int iUserId = -1;
		int iReviewerStatus = 0;
		int iMaxUploads = 5;
		boolean bUserParsed = false;
		try
		{
			// If any of user_id, reviewer or max_upload_file is missing, no user is stored, and a
			// successful state and error code still give ERROR_OK.
			JSONObject userObj = dataJOb.getJSONObject( "user");
			iUserId = userObj.getInt( "user_id");
			iReviewerStatus = userObj.getInt( "reviewer");
			iMaxUploads = userObj.getInt( "max_upload_file");
			bUserParsed = true;
		}
		catch( JSONException ex )
		{
		}

		int iResponseState = 0;
		long lErrorCode = 0;
		String strErrorCode = "";
		try
		{
			iResponseState = Integer.valueOf(downloadedData.getString("state"));
			strErrorCode = downloadedData.getString("error_code");
			if(!strErrorCode.equals(""))
				lErrorCode = Integer.valueOf(downloadedData.getString("error_code"));
		}catch(NumberFormatException ex){
			return MiLABXServerErrors.MALFORMED_RESPONSE;
		}catch(JSONException e){
			return MiLABXServerErrors.MALFORMED_RESPONSE;
		}
		try
		{
			loginErrorText = downloadedData.getString("error");
		}
		catch( JSONException ex )
		{
			return MiLABXServerErrors.MALFORMED_RESPONSE;
		}
		if( iResponseState != REQUEST_SUCCESSFUL || lErrorCode != 0 )
		{
			result = MiLABXServerAPI.translateServerErrorCode((int) lErrorCode);
		}
		else if( bUserParsed )
		{
			// The row id returned here, not the server's user id, keys the last-update-time read
			// and write below.
			long lInsertedBaseUserId = MiLABXDataHandler.Database.insertUserApprovedByServer( strUserLogin, strUserPassword, MiLABXSharedPreferences.getRememberLogin(context) ? 1 : 0, iUserId, iReviewerStatus, iMaxUploads);
			long lPreviouslySavedLastUpdateTime = MiLABXDataHandler.Database.getUserLastUpdateTime((int) lInsertedBaseUserId);
			if( lLastUpdateTime != lPreviouslySavedLastUpdateTime )
			{
				MiLABXDataHandler.Database.setUserLastUpdateTime((int) lInsertedBaseUserId, lLastUpdateTime);
			}
			MiLABXSharedPreferences.setLastLogin( context, strUserLogin);
			MiLABXFilePersister.buildUserWorkbookTree(context);
		}

		return result;
	}

	/**
	 * Succeeds only when data equals the user id as text and error is empty: userId 42 needs data
	 * "42" and error "". Any other content, or a missing field, gives SERVER_ERROR_NOT_HANDLED.
	 */
	public MiLABXServerErrors parseRemoveAccount( Context context, JSONObject downloadedData, int userId)
	{
		try
		{
			String responseStr = downloadedData.getString("data");
			String errorStr = downloadedData.getString("error");
			if( responseStr.equals(String.valueOf(userId)) && errorStr.isEmpty() )
			{
				return MiLABXServerErrors.ERROR_OK;
			}
			return MiLABXServerErrors.SERVER_ERROR_NOT_HANDLED;
		}
		catch(JSONException ex)
		{
		}
		return MiLABXServerErrors.SERVER_ERROR_NOT_HANDLED;
	}

	/**
	 * Requires a "data" object and clears the first-download flag once it is found. A missing
	 * topics array is treated as nothing to do and returns ERROR_OK. Otherwise the topics go
	 * through the shared instance from getInstance.
	 */
	public MiLABXServerErrors parseTopicsData( Context context, JSONObject downloadedData, MiLABXDownloadHandlerParams downloader, int lUserId )
	{
		JSONObject dataJOb;
		try
		{
			dataJOb = downloadedData.getJSONObject( "data");
			MiLABXSharedPreferences.sFirstTimeDownloading = false;
		}
		catch( JSONException ex )
		{
			return MiLABXServerErrors.MALFORMED_RESPONSE;
		}

		JSONArray topics = null;
		try
		{
			topics = dataJOb.getJSONArray("topics");

		}
		catch( JSONException ex )
		{
			return MiLABXServerErrors.ERROR_OK;
		}

		MiLABXJsonResponseParser parser = MiLABXJsonResponseParser.getInstance();
		return parser.parseUserTopicsJsonArray(context, downloader, topics, lUserId);
	}

	/**
	 * Walks workgroup store packages under "data", converting each entry into a StoreResponseEntry
	 * through ParseManager. Entries with invalid ids are skipped, and deleted ones are removed
	 * locally under the last workgroup id from preferences. The rest are stored through
	 * parseWorkgroupWorkbook with the workgroup argument.
	 */
	public MiLABXServerErrors parseWorkgroupStoreData( Context context, JSONObject workbooks, String workgroup)
	{
		MiLABXServerErrors serverErrors = MiLABXServerErrors.MALFORMED_RESPONSE;
		try {

			JSONObject dataJOb = workbooks.getJSONObject("data");

			if (dataJOb == null) {
				return MiLABXServerErrors.MALFORMED_RESPONSE;
			}

			serverErrors = MiLABXServerErrors.MALFORMED_RESPONSE;

			// The loop ends when no entry exists for the next key
			int i = 0;
			do {
				String key = i + "";
				i++;

				// Set to NO_DATA just before each key lookup, so the exception for the first
				// missing key ends the walk with ERROR_OK, even when no package was present. An
				// exception at any later step leaves MALFORMED_RESPONSE.
				serverErrors = MiLABXServerErrors.NO_DATA;
				JSONObject packageJson = dataJOb.getJSONObject(key);
				serverErrors = MiLABXServerErrors.MALFORMED_RESPONSE;
				ParseManager parseManager = ParseManager.getInstance();
				MiLABXServerAPI.StoreResponseEntry workbookPackage = parseManager.fromJSON(packageJson.toString(), MiLABXServerAPI.StoreResponseEntry.class);
				if( !isPackageFolderName(workbookPackage.id) )
				{
					continue;
				}
				// The workgroup row comes from the last workgroup id in preferences, once per
				// entry. A negative row id returns MALFORMED_RESPONSE at once.
				String lastWorkgroupId = MiLABXSharedPreferences.getLastWorkgroupId(context);
				long wgId = MiLABXDBHandler.getInstance().insertWorkgroup(lastWorkgroupId, "no");
				if( wgId < 0 )
				{
					serverErrors = MiLABXServerErrors.MALFORMED_RESPONSE;
					return serverErrors;
				}

				if (workbookPackage.deleted) {
					int id = MiLABXDataHandler.Database.getActivityRecordIdByIdOnServerId(workbookPackage.id);
					if (id >= 0) {
						MiLABXDataHandler.Database.deleteActivity(context, workbookPackage.id, id, MiLABXSharedPreferences.getLastWorkgroupId(context));
						MiLABXDataHandler.Database.deleteUserActivity(context, MiLABXDataHandler.Database.getCurrentLoggedInUserId(), id, MiLABXSharedPreferences.getLastWorkgroupId(context));
						MiLABXDBHandler.Workbook.deleteFromDisk(context, workbookPackage.id);
						MiLABXDBHandler.Workbook.deleteLocal(-1, context, workbookPackage.id, id, MiLABXSharedPreferences.getLastWorkgroupId(context));
					}
				}
				else
				{
					// The workgroup argument serves both as the row's workgroup id and as the
					// workgroup to link, with no downloader.
					parseWorkgroupWorkbook(context, null, workbookPackage, workgroup, workgroup);
					serverErrors = MiLABXServerErrors.ERROR_OK;
				}
			}while (i < Integer.MAX_VALUE);

			return serverErrors;
		}
		catch(Exception e){
			// NO_DATA only survives to here when a key lookup failed, which is how the data
			// normally ends.
			return serverErrors == MiLABXServerErrors.NO_DATA ? MiLABXServerErrors.ERROR_OK : serverErrors;
		}
	}

	/**
	 * Stores one workgroup workbook already converted to a StoreResponseEntry. Deleted entries
	 * return WAS_DELETED without touching local data, invalid ids give NO_DOWNLOADS, and
	 * unsupported versions set the upgrade flag. Otherwise the row is inserted as APPROVED with
	 * activity type 1, status 0, no nav icon, price "0" and idWrokgroup as its workgroup, then
	 * linked to workgroup. Its icon is queued when not already on disk, giving HAS_DOWNLOADS.
	 */
	public ParseActivitiesResponseEnum parseWorkgroupWorkbook(Context context, MiLABXDownloadHandlerParams downloader, MiLABXServerAPI.StoreResponseEntry workbookPackage, String idWrokgroup, String workgroup)
	{
		ParseActivitiesResponseEnum result = ParseActivitiesResponseEnum.NO_DOWNLOADS;
		if (workbookPackage.deleted) {
			return ParseActivitiesResponseEnum.WAS_DELETED;
		}

		if( !isPackageFolderName(workbookPackage.id) )
		{
			return result;
		}

		if( workbookPackage.am_package_version.equals(BAD_AM_PKG_VERSION) || !(MiLABXServerAPI.isAMVersionSupported(AppUtils.ParseDoubleLocale(workbookPackage.am_package_version))))
		{
			// The package needs a newer application version
			MiLABXSharedPreferences.sShowUpgradeApkMsg = true;
		}
		else
		{
			ParseActivitiesResponseEnum returnedEnumFromPackageDownload = ParseActivitiesResponseEnum.NO_DOWNLOADS;

			String activityFolderFullPath = AppUtils.geLocalStoragePath(context)
					+ MiLABXFilePersister.WORKBOOK_FOLDER_NAME
					+ File.separator
					+ workbookPackage.id;

			File workbooksFile = MiLABXFilePersister.createNewFolderInWorkbooksFolder(context, workbookPackage.id);
			if(workbooksFile.exists() == false)
			{
				workbooksFile.mkdir();
			}
			File tempFile = MiLABXFilePersister.createNewFolderInWorkbookTempFolder(context, workbookPackage.id);
			if(tempFile.exists() == false)
			{
				tempFile.mkdir();
			}


			String archiveFileName = AppUtils.getFileNameBasedOnType(context, workbookPackage.id, AppUtils.EnumStoreFileTypes.en_activityResourcesArchive);
			String iconFileName = AppUtils.getFileNameBasedOnType(context, workbookPackage.id, AppUtils.EnumStoreFileTypes.en_activityIcon);
			String navIconfileName = AppUtils.getFileNameBasedOnType(context, workbookPackage.id, AppUtils.EnumStoreFileTypes.en_activityNavIcon);
			String thumb1FileName = AppUtils.getFileNameBasedOnType(context, workbookPackage.id, AppUtils.EnumStoreFileTypes.en_Thumb1);
			String thumb2FileName = AppUtils.getFileNameBasedOnType(context, workbookPackage.id, AppUtils.EnumStoreFileTypes.en_Thumb2);
			String thumb3FileName = AppUtils.getFileNameBasedOnType(context, workbookPackage.id, AppUtils.EnumStoreFileTypes.en_Thumb3);

			String sensors = "";
			try {
				// The sensor, measurement and grade-level values are written back to JSON by
				// ParseManager and re-read as arrays. A value that does not serialize to an array
				// throws, which leaves the empty string.
				sensors = new JSONArray(ParseManager.getInstance().toJSON(workbookPackage.sensors)).toString();
			}catch(Exception ex){

            }
			String workbook_measurement = "";
			try {
				workbook_measurement = new JSONArray(ParseManager.getInstance().toJSON(workbookPackage.workbook_measurements)).toString();
			} catch(Exception ex){

			}
			String grade_levels = "";
			try {
				grade_levels = new JSONArray(ParseManager.getInstance().toJSON(workbookPackage.grade_level)).toString();
			}catch(Exception ex){}

            int newlyCreatedActivityId = MiLABXDataHandler.Database.insertActivity("", "",
						workbookPackage.author,
						"" + workbookPackage.author_id,
						workbookPackage.id,
						"",
						workbookPackage.name,
						workbookPackage.resources,
						archiveFileName,
						workbookPackage.resources_size,
						workbookPackage.icon,
						iconFileName,
						workbookPackage.thumb1,
						thumb1FileName,
						workbookPackage.thumb2,
						thumb2FileName,
						workbookPackage.thumb3,
						thumb3FileName,
						"",
						"",
						workbookPackage.version,
						workbookPackage.am_package_version,
						"",
						workbookPackage.category,
						workbookPackage.description,
						workbookPackage.language_code,
						1,
						0,
						MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED.ordinal(),
						0,
						"0",
						idWrokgroup,
						sensors,
						workbookPackage.source_id,
						workbook_measurement,
						grade_levels
						);

			// A -1 id means the insert failed. Nothing is linked or queued, and the result stays
			// NO_DOWNLOADS.
			if ( newlyCreatedActivityId != -1) {

                MiLABXDataHandler.Database.insertWorkgroupActivityConnection(newlyCreatedActivityId, workgroup, false);

                 /* Only need to insert the icon of the downloaded workbook in wbook activity view*/
                //Check if  workbook icon already present on the disk
                String absoluteFileName = activityFolderFullPath + File.separator + iconFileName + ".png";
                if (!StringUtils.isEmpty(workbookPackage.icon)) {
                    if (!SystemUtils.isFileExists(absoluteFileName)) {

                        long lFileLength = AppUtils.getFileLength(context, null, iconFileName);
                        MiLABXDownloadFileParams paramsEntry = new MiLABXDownloadFileParams(newlyCreatedActivityId, workbookPackage.id, downloader, 200, workbookPackage.icon,
                                activityFolderFullPath, iconFileName, -1, AppUtils.EnumStoreFileTypes.en_activityIcon, lFileLength);
                        MiLABXDownloadManager downloadManager = MiLABXDownloadManager.sharedInstance();
                        downloadManager.addDownloadParamForPackage(workbookPackage.id, paramsEntry);
                        returnedEnumFromPackageDownload = ParseActivitiesResponseEnum.HAS_DOWNLOADS;
                    }
                }
            }

            result = returnedEnumFromPackageDownload;
		}

		return result;
	}


	/**
	 * Kinds of value a topic key is expected to hold, as recorded in the topic key map.
	 */
	private enum FieldsTypes
	{
		en_Object,
		en_Boolean,
		en_Double,
		en_int,
		en_JsonObject,
		en_String,
		en_JsonArr,
	}
}
