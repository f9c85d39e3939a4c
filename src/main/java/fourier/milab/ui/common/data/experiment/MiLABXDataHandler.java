/*
 * Gives the rest of the app one static entry point to two collaborators: a database handler for
 * users, workgroups, activities, experiments and research records, and a data manager for the
 * experiment being recorded or loaded. The singleton instance carries no state of its own.
 * initialize stores both collaborators in static fields, and the nested Database and AppData
 * classes read those fields on every call. initialize must therefore run before any nested method;
 * until then the fields are null and a call throws NullPointerException. Most nested methods
 * forward their arguments unchanged or convert between booleans and the 0/1 integers the columns
 * hold, while saveExperiment and updateOnDownloadEnd combine several steps.
 */
package fourier.milab.ui.common.data.experiment;

import android.content.Context;
import android.database.Cursor;

import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.ConnectedSensorParameters;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.common.notification.NotificationEventHandler;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.research.data.EnumExperimentAttachmentType;
import fourier.milab.ui.research.data.MiLABXResearch;
import fourier.milab.ui.research.data.MiLABXResearchAttachedExperiment;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.workbook.model.database.MiLABXDBHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MiLABXDataHandler {
	
	/**
	 * Private, so the only instance is the one sharedInstance creates.
	 */
	private MiLABXDataHandler() {
		
	}
	
	/**
	 * Both handler fields are set by initialize and read by every static method of Database and
	 * AppData; they stay null until initialize runs.
	 */
	private static MiLABXDBHandler mMiLABXDBHandler;
	private static MiLABXDataManager mMiLABXDataManager;
	
	/**
	 * Created lazily on the first sharedInstance call and never replaced afterwards.
	 */
	private static MiLABXDataHandler sInstance;
	private static Object mutex = new Object();

	/**
	 * The synchronized modifier locks the class, and the inner block also locks mutex, so
	 * concurrent first calls still produce a single instance. Every later call returns that same
	 * object.
	 */
	public static synchronized MiLABXDataHandler sharedInstance() {
		if(sInstance == null) {
			synchronized(mutex) {
				if(sInstance == null) {
					sInstance = new MiLABXDataHandler();
				}
			}
		}
		
		return sInstance;
	}
	
	/**
	 * Initialises the database handler with the given context before the data manager starts.
	 * Calling it again overwrites the static fields with whatever getInstance and sharedInstance
	 * return at that time.
	 */
	public void initialize(Context context) {
		mMiLABXDBHandler = MiLABXDBHandler.getInstance();
		mMiLABXDBHandler.init(context);
		
		mMiLABXDataManager = MiLABXDataManager.sharedInstance();
		mMiLABXDataManager.initialize();
	}
	
	/**
	 * Static forwarding layer over the database handler. None of its methods checks that
	 * initialize has already run.
	 */
	public static class Database {
		
		public static List<String> getWorkgrgroupsNamesForUser(Context context, int userID) {
			return mMiLABXDBHandler.getWorkgroupsNamesFroUser(context, userID);
		}
		
		public static List<MiLABXDBHandler.Activity> getApprovedActivities(Context context) {
			return mMiLABXDBHandler.getApprovedActivities(context);
		}
		
		/**
		 * This method and the boolean overload below are synchronized on the Database class, so
		 * they never run at the same time as each other. The other Database methods take no lock.
		 */
		public static synchronized List<MiLABXDBHandler.Activity> getDownloadedWorkbooks(Context context) {
			return mMiLABXDBHandler.getDownloadedWorkbooks(context);
		}
		
		/**
		 * The flag picks the source. getApprovedActivities(ctx, true) returns the same list as
		 * getDownloadedWorkbooks(ctx), and false returns the plain approved activities.
		 */
		public static synchronized List<MiLABXDBHandler.Activity> getApprovedActivities(Context context, boolean forDownloaded) {
			if(forDownloaded)
				return getDownloadedWorkbooks(context);
			else
				return getApprovedActivities(context);
		}
		
		public static List<MiLABXDBHandler.Activity> getInReviewActivities(Context context) {
			return mMiLABXDBHandler.getInReviewActivities(context);
		}
		
		public static List<MiLABXDBHandler.Activity> getAllUserActivities(Context context, long userID) {
			// The long id is narrowed by a plain cast that keeps only the low 32 bits: 5 stays 5,
			// but 4294967301L also becomes 5.
			return mMiLABXDBHandler.getUserActivities(context, (int)userID);
		}
		
		public static List<MiLABXDBHandler.Activity> getAllActivitiesForWorkgroup(Context context, String workgroupName) {
			return mMiLABXDBHandler.getAllActivitiesForWorkgroup(context, workgroupName);
		}
		
		public static void deleteUserActivity(Context context, long userID, int activityID, String activityIDOnServer) {
			mMiLABXDBHandler.deleteUserActivity(context, userID, activityID, activityIDOnServer);
		}
		
		public static void deleteWorkgroupActivity(String workgroupName, int activityID) {
			mMiLABXDBHandler.deleteWorkgroupActivity(workgroupName, activityID);
		}
		
		public static MiLABXDBHandler.Activity getActivityByActivityId(Context context, int activityId) {
			return mMiLABXDBHandler.getActivityByActivityId(context, activityId);
		}
		
		public static String getFileName(int activityId, AppUtils.EnumStoreFileTypes fileType) {
			return mMiLABXDBHandler.getFileName(activityId, fileType);
		}
		
		public static int getUserId(String userName, String password) {
			return mMiLABXDBHandler.getUserId(userName, password);
		}
		
		public static int getUserIdByName(String userName) {
			return mMiLABXDBHandler.getUserIdByName(userName);
		}
		
		public static String getUserPassword(int userID) {
			return mMiLABXDBHandler.get_COLUMN_USER_PASSWORD(userID);
		}
		
		public static int getIsUserReviewer(int userID) {
			return mMiLABXDBHandler.get_COLUMN_USER_REVIEWER(userID);
		}
		
		public static long getUserUploadFileMaxSize(int userID) {
			return mMiLABXDBHandler.get_COLUMN_USER_UPLOAD_FILE_MAX_SIZE(userID);
		}
		
		public static String getUserName(int userID) {
			return mMiLABXDBHandler.get_COLUMN_USER_NAME(userID);
		}
		
		public static int getUserIdOnServer(int userID) {
			return mMiLABXDBHandler.get_COLUMN_USER_ID(userID);
		}
		
		public static int getUserIdOnServer(String userName, String password) {
			return mMiLABXDBHandler.get_COLUMN_USER_ID(userName, password);
		}
		
		public static boolean getIsActivityDownloadEnded(int activityID) {
			// Each of these boolean getters treats only a stored 1 as true. A 0, or any other
			// number the column might hold, reads as false.
			return (mMiLABXDBHandler.get_COLUMN_ACTIVITY_DOWNLOAD_ENDED(activityID) == 1);
		}
		
		public static boolean getIsActivityNeedDownloadDataFile(int activityID) {
			return (mMiLABXDBHandler.get_COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE(activityID) == 1);
		}
		
		public static boolean getIsActivityNeedDownloadIconFile(int activityID) {
			return (mMiLABXDBHandler.get_COLUMN_ACTIVITY_NEED_DOWNLOAD_ICON_FILE(activityID) == 1);
		}
		
		public static boolean getIsActivityNeedDownloadThumb1File(int activityID) {
			return (mMiLABXDBHandler.get_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB1_FILE(activityID) == 1);
		}
		
		public static boolean getIsActivityNeedDownloadThumb2File(int activityID) {
			return (mMiLABXDBHandler.get_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB2_FILE(activityID) == 1);
		}
		
		public static boolean getIsActivityNeedDownloadThumb3File(int activityID) {
			return (mMiLABXDBHandler.get_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB3_FILE(activityID) == 1);
		}
		
		public static void setIsActivityDownloadEnded(int activityID, boolean ended) {
			// The setters write 1 for true and 0 for false, which is the encoding the getters
			// above expect.
			mMiLABXDBHandler.set_COLUMN_ACTIVITY_DOWNLOAD_ENDED(activityID, ended ? 1 : 0);
		}
		
		public static void setIsActivityNeedDownloadDataFile(int activityID, boolean needDownload) {
			mMiLABXDBHandler.set_COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE(activityID, needDownload ? 1 : 0);
		}
		
		public static void setIsActivityNeedDownloadIconFile(int activityID, boolean needDownload) {
			mMiLABXDBHandler.set_COLUMN_ACTIVITY_NEED_DOWNLOAD_ICON_FILE(activityID, needDownload ? 1 : 0);
		}
		
		public static void setIsActivityNeedDownloadThumb1File(int activityID, boolean needDownload) {
			mMiLABXDBHandler.set_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB1_FILE(activityID, needDownload ? 1 : 0);
		}
		
		public static void setIsActivityNeedDownloadThumb2File(int activityID, boolean needDownload) {
			mMiLABXDBHandler.set_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB2_FILE(activityID, needDownload ? 1 : 0);
		}
		
		public static void setIsActivityNeedDownloadThumb3File(int activityID, boolean needDownload) {
			mMiLABXDBHandler.set_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB3_FILE(activityID, needDownload ? 1 : 0);
		}
		
		public static void setActivityState(int activityID, int activityState) {
			mMiLABXDBHandler.set_COLUMN_ACTIVITY_STATE(activityID, activityState);
		}
		
		public static int getActivityRecordIdByIdOnServerId(String activityIDOnServer) {
			return mMiLABXDBHandler.getActivityRecordIdByIdOnServerId(activityIDOnServer);
		}
		
		public static void updateOnDownloadEnd(String activityIDOnServer, AppUtils.EnumStoreFileTypes fileType, int kbytes,
				int totalKBytes, boolean download_end) {
			
			// The server id is first turned into the local record id, and that id selects the row
			// whose flag changes. The flag is written as the inverse of download_end: true clears
			// it (writes 0), and false keeps the file requested (writes 1).
			int activityID = getActivityRecordIdByIdOnServerId(activityIDOnServer);
			// The four named file types are tested in turn. Any other value, including en_Thumb3
			// or a null fileType, falls to the last branch and updates the Thumb3 flag. For
			// example, en_Thumb2 with download_end true writes 0 to the Thumb2 column.
			if (fileType == AppUtils.EnumStoreFileTypes.en_activityResourcesArchive)
				setIsActivityNeedDownloadDataFile(activityID, !download_end);
			else if (fileType == AppUtils.EnumStoreFileTypes.en_activityIcon)
				setIsActivityNeedDownloadIconFile(activityID, !download_end);
			else if (fileType == AppUtils.EnumStoreFileTypes.en_Thumb1)
				setIsActivityNeedDownloadThumb1File(activityID, !download_end);
			else if (fileType == AppUtils.EnumStoreFileTypes.en_Thumb2)
				setIsActivityNeedDownloadThumb2File(activityID, !download_end);
			else
				setIsActivityNeedDownloadThumb3File(activityID, !download_end);
			
			//we reset cache of downloaded activities in order to fetch fresh data from db
			mMiLABXDBHandler.clearDownloadedActivitiesCache();
		}
		
		public static long insertUserApprovedByServer(String strUserName, String strPassword, int nUserID, int isReviewer, int uploadFileMaxSize, int serverID) {
			return mMiLABXDBHandler.insertUserApprovedByServer(strUserName, strPassword, nUserID, isReviewer, uploadFileMaxSize, serverID);
		}
		
		public static int insertTopic(int topicID, String title, String subtitle, String description, String iconFileName,
				String thmb1FileName, String thmb2FileName) {
			return mMiLABXDBHandler.insertTopic(topicID, title, subtitle, description, iconFileName, thmb1FileName, thmb2FileName);
		}
		
		public static int insertActivity(String activityIDOnServer, String title, String subtitle, String description, String iconFileName,
				String thmb1FileName, String thmb2FileName, String thmb3FileName, String fileName, int rating, String createdFrom,
				String createdFromID, String createdFromURL, String createdFromIconFile, String createdFromLogoFile, String createdFromPhone,
				String createdFromAddress, String createdFromCity, String createdFromCountry, String createdFromZip, String createdFromWebsite,
				String instructions, String safetey, String level, String createdByFirstName, String createdByLastName,
				int isPrivate, int isDownloaded, int state, int completed,
				String writtenFor, String publicationDate, String publicationVersion, String reviewedBy, String reviewDate,
				String lastUpdate) {
			return mMiLABXDBHandler.insertActivity(activityIDOnServer, title, subtitle, description, iconFileName, thmb1FileName,
					thmb2FileName, thmb3FileName, fileName, rating, createdFrom,
					createdFromID, createdFromURL, createdFromIconFile, createdFromLogoFile, createdFromPhone,
					createdFromAddress, createdFromCity, createdFromCountry, createdFromZip, createdFromWebsite,
					instructions, safetey, level, createdByFirstName, createdByLastName,
					isPrivate, isDownloaded, state, completed,
					writtenFor, publicationDate, publicationVersion, reviewedBy, reviewDate,
					lastUpdate);
		}
		
		public static long deleteActivity(Context context, String activityIDOnServer, int activityID, String workgroupName) {
			return mMiLABXDBHandler.deleteActivity(context, activityIDOnServer, activityID, workgroupName);
		}

		public static void insertUserActivityConnection(int activityID, int userID, boolean isAdmin) {
			mMiLABXDBHandler.insertUserActivityConnection(activityID, userID, isAdmin);
		}
		
		public static void insertWorkgroupActivityConnection(int activityID, String workgroupName, boolean isAdmin) {
			mMiLABXDBHandler.insertWorkgroupActivityConnection(activityID, workgroupName, isAdmin);
		}
		
		public static void deleteUserConnections(int userID) {
			mMiLABXDBHandler.deleteUserConnections(userID);
		}
		
		@SuppressWarnings("unused")
		private static ArrayList<Integer> getUserTopicActivitiesIds(long nUserId, int nTopicId) {
			return mMiLABXDBHandler.getUserTopicActivitiesIds(nUserId, nTopicId);
		}
		
		public static Set<Integer> getUserTopicsIds(long nUserId) {
			return mMiLABXDBHandler.getUserTopicsIds(nUserId);
		}
		
		public static void setUserMetersState(int userID, String metersState) {
			mMiLABXDBHandler.set_COLUMN_USER_METERS_STATE(userID, metersState);
		}
		
		public static String getUserMetersState(int userID) {
			return mMiLABXDBHandler.get_COLUMN_USER_METERS_STATE(userID);
		}
		
		public static void setUserLastUpdateTime(int userID, long lastUpdateTime) {
			mMiLABXDBHandler.set_COLUMN_USER_LAST_UPDATE(userID, lastUpdateTime);
		}
		
		public static long getUserLastUpdateTime(int userID) {
			return mMiLABXDBHandler.get_COLUMN_USER_LAST_UPDATE(userID);
		}
		
		public static void setActivityModifiedDateOnDownloadServer(int activityID, long ModifiedDateOnDownloadServer) {
			mMiLABXDBHandler.set_COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER(activityID, ModifiedDateOnDownloadServer);
		}
		
		public static long getActivityModifiedDateOnDownloadServer(int activityID) {
			return mMiLABXDBHandler.get_COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER(activityID);
		}
		
		public static long getCurrentLoggedInUserId() {
			return mMiLABXDBHandler.getCurrentLoggedInUserId();
		}
		
		public static void setCurrentLoggedInUserId(long nodeId) {
			mMiLABXDBHandler.setCurrentLoggedInUserId(nodeId);
		}
		
		public static void deleteAllTables() {
			mMiLABXDBHandler.deleteAllTables();
		}
		
		public static void deleteAllApprovedActivities() {
			mMiLABXDBHandler.deleteAllApprovedActivities();
		}
		
		public static void prepareForExport(int experimentId) {
			// The experiment is loaded by record id and handed straight to the persister. Unlike
			// the overload that takes an experiment, this one does not first copy folder sampling
			// rates onto branches.
			MiLABXExperiment experiment = mMiLABXDBHandler.getExperimentFromDBByRecordId(experimentId);
			MiLABXFilePersister.prepareForExport(experiment);
		}
		
		public static MiLABXExperiment getExperimentFromDBByRecordId(int experimentId) {
			return mMiLABXDBHandler.getExperimentFromDBByRecordId(experimentId);
		}
		
		// before exporting, set each branch's rate to its folder's sampling rate
		public static void prepareForExport(MiLABXExperiment experiment) {
			// Rates are copied before the persister runs, so the exported branches already carry
			// their folder's rate.
			updateAllBranchesRate(experiment);
			MiLABXFilePersister.prepareForExport(experiment);
		}
		
		/**
		 * Walks every folder and assigns that folder's sampling rate to each of its branches, so
		 * all branches in one folder end up with the same rate. Any exception ends the walk and is
		 * caught here without notice. Folders already visited keep their new rates, and the
		 * remaining ones are left unchanged.
		 */
		public static void updateAllBranchesRate(MiLABXExperiment experiment) {
			try {
				EnumExperimentRate rate;
				for (MiLABXDataFolder dataFolder : experiment.getFolders()) {
					rate = dataFolder.getSamplingRate();
					for (MiLABXDataBranch branch : dataFolder.getDataBranches()) {
						branch.setRate(rate);
					}
				}
			} catch (Exception ex) {
				
			}
		}
		
		/**
		 * Saving runs in two stages: a synchronous database insert, then a file save whose outcome
		 * arrives later through the listener callbacks. The empty-experiment check posts the error
		 * notification even when shouldPostEvents is false, whereas every other error path posts
		 * only when it is true.
		 */
		public static void saveExperiment(Context context, final MiLABXExperiment experiment, final boolean shouldPostEvents) {
			if (!experiment.hasDataToSave()) {
				mMiLABXDataManager.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(), null);
				return;
			}
			
			try {
				// When the insert returns false, nothing further happens: no file save starts and
				// no notification is posted.
				if (mMiLABXDBHandler.insertExperimentToDB(experiment)) {
					
					//save the experiment file
					MiLABXFilePersister.FilePeristerListener listener = new MiLABXFilePersister.FilePeristerListener() {
						
						@Override
						public void onPreExecuteSave() {
							if (shouldPostEvents) {
								mMiLABXDataManager.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.StartMIBSaveExperimentAsyncTask.toString(), null);
							}
						}
						
						@Override
						public void onPostExecuteSave() {
							// Every folder's changed mark is cleared only once the persister
							// reports success, so folders count as unchanged only after the save
							// completes.
							for (int i = 0; i < experiment.dataFolders.size(); i++) {
								experiment.dataFolders.get(i).isChanged = false;
							}
							
							if (shouldPostEvents) {
								mMiLABXDataManager.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.FinishMIBSaveExperimentAsyncTask.toString(), null);
							} else {
								// With event posting off, completion is recorded by storing status
								// value 2 in shared preferences through the application context.
								MiLABXSharedPreferences.setLastExperimentStatus(MiLABXApplication.sharedInstance().getApplicationContext(), 2);
							}
						}
						
						@Override
						public void onExecutiveError() {
							if (shouldPostEvents) {
								mMiLABXDataManager.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(), null);
							}
						}
					};
					
					MiLABXFilePersister.saveExperiment(experiment, context, listener);
				}
			} catch (Exception ex) {
				// Catches exceptions thrown synchronously by the insert or while starting the file
				// save. Failures reported later arrive through onExecutiveError instead.
				if (shouldPostEvents) {
					mMiLABXDataManager.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.ErrorMIBSaveExperimentAsyncTask.toString(), null);
				}
			}
		}
		
		public static void loadExperiment(Context context, int recordId) {
			// The experiment is read from the database and passed to the data manager as an
			// archived experiment; nothing is returned to the caller.
			MiLABXExperiment experiment = mMiLABXDBHandler.getExperimentFromDBByRecordId(recordId);
			mMiLABXDataManager.setExperimentFromArchive(context, experiment);
		}
		
		public static MiLABXExperiment getExperiment(int recordId) {
			return mMiLABXDBHandler.getExperimentFromDBByRecordId(recordId);
		}
		
		public static void renameExperiment(Context context, String newName, String experimentID) {
			mMiLABXDBHandler.renameExperiment(context, newName, experimentID);
		}
		
		public static void deleteExperiment(int recordId) {
			mMiLABXDBHandler.deleteExperiment(recordId);
		}
		
		public static Cursor getAllExperiments() {
			// The open cursor is returned unclosed, so the caller must close it.
			return mMiLABXDBHandler.getAllExperiments();
		}
		
		public static List<String> getAllAccounts() {
			return mMiLABXDBHandler.getAllAccounts();
		}
		
		public static long insertResearch(MiLABXResearch research) {
			return mMiLABXDBHandler.insertResearch(research);
		}
		
		public static int updateResearch(MiLABXResearch research) {
			return mMiLABXDBHandler.updateResearch(research);
		}
		
		public static MiLABXResearch getResearch(int research_id) {
			return mMiLABXDBHandler.getResearchFromDB(research_id);
		}
		
		public static List<MiLABXResearch> getAllResearch() {
			return mMiLABXDBHandler.getAllResearchFromDB();
		}
		
		public static int deleteResearch(int research_id) {
			return mMiLABXDBHandler.deleteResearch(research_id);
		}
		
		public static Cursor getLatestExperimentCursor() {
			return mMiLABXDBHandler.getLatestExperimentCursor();
		}
		
		// This method returns the latest saved experiment as a MiLABXResearchAttachedExperiment object
		public static MiLABXResearchAttachedExperiment getLatestExperimentAsAttachment() {
			// Only the first row is read, from the _id and _NAME columns, and the cursor is closed
			// on every non-null path before returning. The id becomes a string in the attachment:
			// record 17 yields "17" with type FROM_DB.
			Cursor cursor = getLatestExperimentCursor();
			if(cursor != null && cursor.moveToFirst()) {
				int experimentId = cursor.getInt(cursor.getColumnIndex("_id"));
				String experimentName = cursor.getString(cursor.getColumnIndex("_NAME"));
				cursor.close();
				
				return new MiLABXResearchAttachedExperiment(EnumExperimentAttachmentType.FROM_DB, String.valueOf(experimentId), experimentName);
				
			} else if(cursor != null) {
				cursor.close();
			}
			
			// Reached when no cursor came back or the cursor had no rows, so callers must handle a
			// null result.
			return null;
		}
	}
	
	/**
	 * Static forwarding layer over the data manager, which holds the active experiment and
	 * receives live data. Like Database, it depends on initialize having run.
	 */
	public static class AppData {
		
		public static void cleanActiveExperimentData() {
			mMiLABXDataManager.reset(true);
		}
		
		public static NotificationEventHandler getEventHandler() {
			return mMiLABXDataManager.getEventHandler();
		}
		
		public static float getExperimentTime() {
			// The time comes from whichever experiment is active when the call is made, so the
			// result changes after setActiveExperiment replaces it.
			return mMiLABXDataManager.getActiveExperiment().getExperimentTime();
		}
		
		public static MiLABXExperiment getActiveExperiment() {
			return mMiLABXDataManager.getActiveExperiment();
		}
		
		public static void setActiveExperiment(MiLABXExperiment ae) {
			mMiLABXDataManager.setActiveExperiment(ae);
		}
		
		public static MiLABXExperiment getLastImportExperiment() {
			return mMiLABXDataManager.getlastImportExperiment();
		}
		
		public static void resetLastImportExperiment() {
			mMiLABXDataManager.resetLastImportExperiment();
		}
		
		public static boolean needSaveExperiment() {
			return mMiLABXDataManager.needSaveExperiment();
		}
		
		public static void handleExperimentData(ArrayList<float[]> dataList, int experimentState) {
			mMiLABXDataManager.handleExperimentData(dataList, experimentState);
		}
		
		public static void handleExperimentTimingData(CTimingInfo timing) {
			mMiLABXDataManager.handleExperimentTimingData(timing);
		}
		
		public static void handleExperimentEnd() {
			mMiLABXDataManager.handleExperimentEnd();
		}
		
		public static void handleExperimentStart(AppUtils.EnumAppState appState) {
			mMiLABXDataManager.handleExperimentStart(appState);
		}
		
		/**
		 * Three overloads load an external experiment from a stream, a file name, or both, and
		 * each passes its arguments to the manager unchanged.
		 */
		public static void loadExternalExperiment(InputStream inputStream) {
			mMiLABXDataManager.loadExternalExperiment(inputStream);
		}
		
		public static void loadExternalExperiment(String fileName) {
			mMiLABXDataManager.loadExternalExperiment(fileName);
		}
		
		public static void loadExternalExperiment(InputStream inputStream, String fileName) {
			mMiLABXDataManager.loadExternalExperiment(inputStream, fileName);
		}
		
		public static void addNewDataBranchToFolder(MiLABXDataBranch nb, int folderNum) {
			// folderNum goes to the manager unchanged, and the manager chooses the target folder
			// from it. The FFT and curve-fit methods below take the same folder number.
			mMiLABXDataManager.addNewDataBranchToFolder(nb, folderNum);
		}
		
		public static void addNewFftBranchToFolder(MiLABXDataBranch nb, int folderNum) {
			mMiLABXDataManager.addNewFftBranchToFolder(nb, folderNum);
		}
		
		public static void removeCurveFitBranches(int folderNum) {
			mMiLABXDataManager.removeCurveFitBranches(folderNum);
		}
		
		public static void addNewDataBranchToActiveExperiment(MiLABXDataBranch nb) {
			mMiLABXDataManager.addNewDataBranchToActiveExperiment(nb);
		}
		
		public static void onSensorDidSelected(ConnectedSensorParameters sensor, int deviceId, int deviceChannel, int sensorChannel, boolean isExternal) {
			// Forwards a sensor selection with its device id, device channel, sensor channel and
			// external flag; the data manager applies it.
			mMiLABXDataManager.onSensorDidSelected(sensor, deviceId, deviceChannel, sensorChannel, isExternal);
		}
		
	}

}
