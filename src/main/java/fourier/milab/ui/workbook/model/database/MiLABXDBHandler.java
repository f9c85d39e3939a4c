/*
 * Keeps the app's single SQLite connection and acts as the one entry point to its tables: users,
 * topics, activities (workbooks), workgroups, the user and workgroup connector tables, experiments
 * with their folders and branches, and research records. It also defines the workbook value types
 * (Entity, Topic, Activity, Workbook, WorkbookSetup, WorkbookSensor, eBook, WorkbookVideo) that
 * are built from these rows, sent through Android parcels and written to disk. Callers first get
 * the singleton, then call init once to create the table objects and open the database; after
 * that, most queries go through the synchronized methods. Activity lists are kept in in-memory
 * caches that are filled the first time they are read. Callers must clear these caches after
 * changing activity rows. Experiments are stored as a tree: one experiment row, connector rows to
 * its folders, and connector rows from each folder to its branches.
 */
package fourier.milab.ui.workbook.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvatra.lab_mate.CSensorsInfo;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.R;
import com.talvatra.utils.ParseManager;

import fourier.chart.data.Entry;
import fourier.chart.data.LineDataSet;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.research.data.MiLABXResearch;
import fourier.milab.ui.research.data.MiLABXResearchAttachedExperiment;
import fourier.milab.ui.research.data.MiLABXResearchVariable;
import fourier.milab.ui.server.MiLABXServerAPI;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.FileUtils;
import fourier.milab.ui.utils.RealPathUtil;
import fourier.milab.ui.utils.StringUtils;
import fourier.milab.ui.utils.SystemUtils;
import fourier.milab.ui.utils.ZipUtils;
import fourier.milab.ui.workbook.model.download.EnumDownloadFileState;
import fourier.milab.ui.workbook.model.download.MiLABXDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler is a process-wide singleton. Each public query forwards to one of the table objects
 * created in init, and many also map cursor rows into the nested value types declared below.
 */
public final class MiLABXDBHandler
{

	/**
	 * Closes the database handle held by every table and forgets the singleton. The next
	 * getInstance builds a fresh instance that has no tables, so init must run again before any
	 * query.
	 */
	public static void release()
	{
		if(sInstance == null)
			return ;
		
		// This uses the same tables array that init filled, so each table closes its own handle.
		for (MiLABXDBTable table : sInstance.tables)
		{
			table.CLOSE_DB();
		}
		// Only the static reference is dropped. Any caller still holding the old instance keeps
		// its closed tables.
		sInstance=null;
	}
	
	private static final String TAG = MiLABXDBHandler.class.getSimpleName();
	/**
	 * This version is passed to SQLiteOpenHelper. Raising it makes the platform call onUpgrade
	 * with the stored version as oldVersion.
	 */
	public static final int DATABASE_VERSION = 29;
	public static final String DATABASE_NAME = "MiLABXDB_Workbook";
	
	/**
	 * These are schema milestones, ascending from 23 to 29. The newest one equals
	 * DATABASE_VERSION.
	 */
	static final int DATABASE_VERSION_WITH_RESEARCH = 29;
	static final int DATABASE_VERSION_WITH_BRANCHES_FFT = 28;
	static final int DATABASE_VERSION_WITH_ACTIVITY_GRADE_LEVELS = 27;
	static final int DATABASE_VERSION_WITH_ACTIVITY_MEASUREMENTS = 26;
	static final int DATABASE_VERSION_WITH_ACTIVITY_SOURCE_ID = 25;
	static final int DATABASE_VERSION_WITH_ACTIVITY_SENSORS = 24;
	static final int DATABASE_VERSION_WITH_START_POINT = 23;
	
	/**
	 * These are older milestones, kept at the same package-level visibility as the ones above.
	 */
	static final int DATABASE_VERSION_BEFORE_ADD_BLOOD_PRESSURE_RESULTS = 20;
	static final int DATABASE_VERSION_BEFORE_ACTIVITY_DATETIME_COLUMN = 17;
	
	/**
	 * This is returned by the insert and user lookups when the users table does not exist yet,
	 * which is the state before init has run.
	 */
	public static final int ERROR_TABLE_NULL = -2;

	
	/**
	 * This is created lazily by getInstance and cleared by release.
	 */
	private static MiLABXDBHandler sInstance;
	private MiLABXDBTable_CommonResources myDB_Table_common_resources;
	private MiLABXDBTable_Users 		  myDB_Table_users;
	private MiLABXDBTable_Topics 		  myDB_Table_topics;
	private MiLABXDBTable_Activities 	  myDB_Table_activities;
	private MiLABXDBTable_Workgroups      myDB_Table_workgroups;
	private MiLABXDBTable_UserActivityConnector myDB_Table_user_activity_connection;
	private MiLABXDBTable_WorkgroupActivityConnector myDB_Table_workgroup_activity_connection;
	private MiLABXDBTable_Experiments     myDB_Table_experiments;
	private MiLABXDBTable_Folders    	  myDB_Table_folders;
	private MiLABXDBTable_Branches        myDB_Table_branches;
	private MiLABXDBTable_FolderBranchConnector myDB_Table_FolderBranchConnector;
	private MiLABXDBTable_ExperimentFolderConnector myDB_Table_ExperimentFolderConnector;
	private MiLABXDBTable_Research  	  myDB_Table_research;
	
	/**
	 * Starts at -1 until setCurrentLoggedInUserId stores a real user record id.
	 */
	long currentLoggedInUserId = -1;
	/**
	 * Activity caches count as unloaded while they are empty. A query that finds no rows leaves
	 * its cache empty, so the next call queries again.
	 */
	private final List<Activity> approvedAcivitiesCashe  = new ArrayList<Activity>(); 
	private final List<Activity> downloadedAcivitiesCashe = new ArrayList<Activity>();
	private final List<Activity> inReviewAcivitiesCashe = new ArrayList<Activity>();
	/**
	 * These maps are keyed by the user id as a decimal string, for example user 7 maps to "7".
	 */
	private final HashMap<String,List<Activity>> userActivitiesCache = new HashMap<String,List<Activity>>();
	private final HashMap<String,List<Activity>> userWorkgrgroupsActivitiesCache = new HashMap<String,List<Activity>>();

	/**
	 * Creation is synchronized, so two threads that arrive together get the same instance. The
	 * constructor leaves every table null until init runs.
	 */
	public static synchronized MiLABXDBHandler 	getInstance()
	{
		if(sInstance == null)		
			sInstance = new MiLABXDBHandler();
		
		return sInstance;
	}
	
	/**
	 * Holds all table objects in a fixed order. Create, upgrade, close and delete visit them in
	 * that order.
	 */
	private MiLABXDBTable[] tables;
	
	private MiLABXDBHandler()
	{ 		

	}

	/**
	 * Builds every table object, fills the tables array, and then opens the writable database. If
	 * the database opens, its handle is given to every table.
	 */
	public void init(Context context)
	{

		myDB_Table_common_resources  	        = new MiLABXDBTable_CommonResources	();
		myDB_Table_users 				        = new MiLABXDBTable_Users			();
		myDB_Table_topics 				        = new MiLABXDBTable_Topics			();
		myDB_Table_activities 			        = new MiLABXDBTable_Activities 		();
		myDB_Table_workgroups			        = new MiLABXDBTable_Workgroups		();
		myDB_Table_user_activity_connection      = new MiLABXDBTable_UserActivityConnector ();
		myDB_Table_experiments   			    = new MiLABXDBTable_Experiments 	();
		myDB_Table_folders						= new MiLABXDBTable_Folders			();
		myDB_Table_branches						= new MiLABXDBTable_Branches			();	
		myDB_Table_FolderBranchConnector = new MiLABXDBTable_FolderBranchConnector();
		myDB_Table_ExperimentFolderConnector = new MiLABXDBTable_ExperimentFolderConnector();
		myDB_Table_workgroup_activity_connection = new MiLABXDBTable_WorkgroupActivityConnector();
		myDB_Table_research = new MiLABXDBTable_Research();
	
		// The array must be assigned before the open helper runs, because
		// DB_SQLiteOpenHelper.onCreate and onUpgrade read this field during getWritableDatabase.
		tables = new MiLABXDBTable[]
		{ 
				  myDB_Table_common_resources
				, myDB_Table_users 
				, myDB_Table_topics    
				, myDB_Table_activities 
				, myDB_Table_workgroups
				, myDB_Table_user_activity_connection
				, myDB_Table_experiments
				, myDB_Table_folders
				, myDB_Table_branches
				, myDB_Table_FolderBranchConnector
				, myDB_Table_ExperimentFolderConnector
				, myDB_Table_workgroup_activity_connection
				, myDB_Table_research
		};
		
		DB_SQLiteOpenHelper openHelper = new DB_SQLiteOpenHelper(context);
		SQLiteDatabase db = null;

		try
		{
			// On first use this call creates the file and calls onCreate. On a version change it
			// calls onUpgrade, before returning the handle.
			db = openHelper.getWritableDatabase();
		}
		catch (SQLiteException ex2) 
		{

			// If the open fails, no table receives a database handle. The table objects still
			// exist, so the null guards in this class do not catch this case.
			return;
		}

		for (MiLABXDBTable table : 	tables)
			table.SET_DB(db);

	}

	/**
	 * Forwards the stored and target versions to each table in array order. Each table migrates
	 * its own schema.
	 */
	public void  onUpgradeDB  (MiLABXDBTable[] tables, SQLiteDatabase db, int oldVersion, int newVersion)
	{
		for (MiLABXDBTable table : 	tables)
			table.UPGRADE_TABLE(db, oldVersion, newVersion);	
	}
	
	/**
	 * Runs when the database file is new and asks each table to create itself.
	 */
	public void  onCreateDB   (MiLABXDBTable[] tables, SQLiteDatabase db)     
	{
		for (MiLABXDBTable table : 	tables)
			table.CREATE_TABLE(db);
	}

	/**
	 * This is a non-static inner class so that its callbacks can reach the enclosing instance's
	 * tables array.
	 */
	class DB_SQLiteOpenHelper extends SQLiteOpenHelper
	{
		DB_SQLiteOpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			onCreateDB(tables, db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			onUpgradeDB(tables, db, oldVersion, newVersion);
		}
	}

	/**
	 * Builds one Topic for each distinct topic id among the user's connected activities. Each
	 * Topic is filled with its title, links and activity list. Topic order follows HashSet
	 * iteration, not insertion.
	 */
	public ArrayList<Topic> getUserTopics(Context context, long userId)
	{
		ArrayList<Topic>topics=new ArrayList<Topic>();

		for(int topicId : getUserTopicsIds(userId))
		{
			Topic tpc=new Topic();
			tpc.recordId=topicId;
			tpc.name=get_COLUMN_TOPIC_TITLE(topicId);
			tpc.icon_link=get_COLUMN_TOPIC_ICON_LINK(topicId);
			// The stored icon name is turned into an absolute path inside the app's private files
			// directory by Context.getFileStreamPath.
			tpc.icon_name=context.getFileStreamPath(get_COLUMN_TOPIC_ICON_NAME(topicId)).getAbsolutePath();						
			tpc.list_activities=getUserTopicActivities(context,userId,topicId);
			topics.add(tpc);

		}		

		return topics;
	}

	/**
	 * Creates a user row with name, password and four role flags. It returns the new row id, or
	 * ERROR_TABLE_NULL (-2) when init has not run.
	 */
	public synchronized long insertUserApprovedByServer(String u, String p, int roleA, int roleB, int roleC, int roleD)
	{
		long ret = ERROR_TABLE_NULL;	

		if(myDB_Table_users != null)
			ret = myDB_Table_users.createRecords (u,p,roleA, roleB, roleC, roleD);

		return ret;
	}

	/**
	 * Each of these one-line accessors forwards to the users table under this object's lock, so
	 * reads and writes from different threads run one at a time.
	 */
	public synchronized String  get_COLUMN_USER_NAME    (int id_user) {return myDB_Table_users.get_COLUMN_USER_NAME    (id_user);}
	public synchronized String  get_COLUMN_USER_PASSWORD(int id_user) {return myDB_Table_users.get_COLUMN_USER_PASSWORD(id_user);}
	public synchronized int     get_COLUMN_USER_ID      (int id_user) {return myDB_Table_users.get_COLUMN_USER_ID      (id_user);}
	public synchronized int     get_COLUMN_USER_ID      (String u, String p) {return myDB_Table_users.get_COLUMN_USER_ID    (u,p);}
	public synchronized int     get_COLUMN_USER_REVIEWER(int id_user) {return myDB_Table_users.get_COLUMN_USER_REVIEWER(id_user);}
	public synchronized long    get_COLUMN_USER_UPLOAD_FILE_MAX_SIZE(int id_user) {return myDB_Table_users.get_COLUMN_USER_UPLOAD_FILE_MAX_SIZE(id_user);}
	public synchronized String  get_COLUMN_USER_METERS_STATE(int id_user) {return myDB_Table_users.get_COLUMN_USER_METERS_STATE(id_user);}
	public synchronized long  get_COLUMN_USER_LAST_UPDATE(int id_user) {return myDB_Table_users.get_COLUMN_USER_LAST_UPDATE(id_user);}
	public synchronized void 	set_COLUMN_USER_ID(int record_id, int id_user)  {myDB_Table_users.set_COLUMN_USER_ID(record_id, id_user);}
	public synchronized void 	set_COLUMN_USER_METERS_STATE(int record_id, String meters_state)  {myDB_Table_users.set_COLUMN_USER_METERS_STATE(record_id, meters_state);}
	public synchronized void 	set_COLUMN_USER_LAST_UPDATE(int record_id, long last_update)  {myDB_Table_users.set_COLUMN_USER_LAST_UPDATE(record_id, last_update);}
	/**
	 * Looks up a user by name and password. It returns -2 before init, otherwise whatever the
	 * users table reports.
	 */
	public synchronized int getUserId(String userName,String passsword)
	{
		int id_user = ERROR_TABLE_NULL;	

		if(myDB_Table_users == null)
			return id_user;

		id_user = myDB_Table_users.getUserId(userName,passsword);

		return id_user;
	}
	
	/**
	 * Looks up a user by name only. Unlike getUserId, it returns -1 rather than -2 when the table
	 * is missing.
	 */
	public synchronized int getUserIdByName(String userName)
	{
		int id_user = -1;	

		if(myDB_Table_users == null)
			return id_user;

		id_user = myDB_Table_users.getUserId(userName);

		return id_user;
	}

	/**
	 * The parameter named id_user is passed to the topics table as the row key.
	 */
	public synchronized int     get_COLUMN_TOPIC_ID_ON_SERVER(int id_user) {return myDB_Table_topics.get_COLUMN_TOPIC_ID_ON_SERVER(id_user);}
	public synchronized String  get_COLUMN_TOPIC_TITLE(int id_user)        {return myDB_Table_topics.get_COLUMN_TOPIC_TITLE (id_user);}
	public synchronized String  get_COLUMN_TOPIC_CREATION_DATE(int id_user){return myDB_Table_topics.get_COLUMN_TOPIC_CREATION_DATE (id_user);}
	public synchronized String  get_COLUMN_TOPIC_ICON_LINK(int id_user)    {return myDB_Table_topics.get_COLUMN_TOPIC_ICON_LINK(id_user);}
	public synchronized String  get_COLUMN_TOPIC_ICON_NAME(int id_user)    {return myDB_Table_topics.get_COLUMN_TOPIC_ICON_NAME(id_user);}
	public synchronized String  get_COLUMN_TOPIC_NAV_ICON(int id_user)    {return myDB_Table_topics.get_COLUMN_TOPIC_NAV_ICON (id_user);}
	public synchronized String  get_COLUMN_TOPIC_UPDATE(int id_user)    {return myDB_Table_topics.get_COLUMN_TOPIC_UPDATE (id_user);}
	public synchronized void    set_COLUMN_TOPIC_ID_ON_SERVER(int record_id, int id)  {myDB_Table_topics.set_COLUMN_TOPIC_ID_ON_SERVER(record_id,id);}
	/**
	 * Stamps the new topic row with the current GMT time with every "Z" removed, then narrows the
	 * returned long row id to int.
	 */
	public synchronized int     insertTopic(int id,String t, String iconLink, String iconName, String navIcon, String update,String navIconName ) 
	{
		String fTime = AppUtils.getCurrentDateTime("GMT+00:00");
		fTime = fTime.replaceAll("Z", "");

		long ret = myDB_Table_topics.createRecord(id,t,fTime, iconLink, iconName, navIcon,update,navIconName);		
		return (int) ret;
	}

	/**
	 * Returns the new workgroup row id, narrowed to int.
	 */
	public synchronized int insertWorkgroup(String name,String workgroupId)
	{
		return (int)myDB_Table_workgroups.createRecord(name, workgroupId);		
	}
	
	/**
	 * Forwards every workbook field to the activities table together with a GMT creation timestamp
	 * that has had its "Z" removed. The argument order must match the table's createRecord
	 * exactly, because most of the arguments are plain Strings.
	 */
	public synchronized int insertActivity(String id,String title,String workgoupdId, 
			String icon_link, String icon_name, String AmPkgVersion, String LocalVersion, 
			String topic_id,String resources,int activity_type, String resources_Link,String forReview, 
			String state, String status, String user_id, String user_name, String description, 
			String country_id, String language_id, String thumb1, String thumb2, String thumb3,
			String thumb1_link, String thumb2_link, String thumb3_link, String price, int sourceId, int authorId,
			int download_ended,int check_data_file,
			String authorName,String workbookIdAfterUpload,
			String sensors, String workbookMeasurments, String gradelevels, String sourceName)
	{
		String fTime = AppUtils.getCurrentDateTime("GMT+00:00");
		fTime = fTime.replaceAll("Z", "");

		long ret = myDB_Table_activities.createRecord(
				id,title,workgoupdId,icon_link,icon_name,AmPkgVersion,LocalVersion,topic_id,resources,
				activity_type,resources_Link,forReview,state,status,user_id,user_name,description,country_id,language_id,
				thumb1,thumb2,thumb3,thumb1_link,thumb2_link,thumb3_link,price,sourceId,authorId,
				download_ended,check_data_file,
				fTime,authorName,workbookIdAfterUpload,sensors,
				workbookMeasurments, gradelevels, sourceName);		

		return (int) ret;
	}
	
	/**
	 * When a workgroup id is given, this first removes that workgroup's connection to the row. If
	 * the workgroup then has no matching activities, the workgroup row is deleted too. The
	 * activity row itself is deleted by its server id.
	 */
	public synchronized long deleteActivity(Context con,String id, int record_id,String workgroupId)
	{
		long ret= -1;		
		if(workgroupId !=null && !workgroupId.isEmpty())
		{
			myDB_Table_workgroup_activity_connection.deleteRecord(workgroupId,record_id);
			// The emptiness check counts only connected activities whose own workgroup column
			// still equals workgroupId.
			List<Activity> activities = getAllActivitiesForWorkgroup(con, workgroupId);
			
			if(activities != null && activities.size() == 0)
				myDB_Table_workgroups.deleteRecord(workgroupId);
					
		}
		
		ret = myDB_Table_activities.deleteRecord(id);
		return ret;			
	}
	
	/**
	 * These wrap the activities table's transaction calls. Every begin must be paired with an end,
	 * and setTransactionSuccessful must come before end for the changes to be kept.
	 */
	public synchronized void	 activitiesBeginTransaction() 		   {myDB_Table_activities.beginTransaction();};
	public synchronized void	 activitiesSetTransactionSuccessful()  {myDB_Table_activities.setTransactionSuccessful();};
	public synchronized void	 activitiesEndTransaction()  		   {myDB_Table_activities.endTransaction();};

	/**
	 * Removes only the user-to-activity connector row for this user and record.
	 */
	public synchronized void deleteUserActivity(Context con,long userId, int record_id,String workgdoupId)
	{
		myDB_Table_user_activity_connection.deleteRecord(userId, record_id);
	}
	
	public synchronized void deleteWorkgroupActivity(String workgoupId,int workbookId)
	{
		myDB_Table_workgroup_activity_connection.deleteRecord(workgoupId, workbookId);
	}
	
	/**
	 * Intersects the user's activity ids with the topic's ids, then loads each activity fully by
	 * record id.
	 */
	public List<Activity>getUserTopicActivities (Context con, long userId, int topicId)
	{

			List<Activity>activities=new ArrayList<Activity>();  
			ArrayList<Integer>acivitiesIdsList=getUserTopicActivitiesIds(userId,topicId);

			for(int id:acivitiesIdsList)
				activities.add(getActivityByActivityId(con,id));
			
			return activities;
			
	}
	
	/**
	 * Builds a Workbook by reading each column of one activity row through a separate table
	 * lookup. The new Workbook's default id and file names are replaced by the stored values.
	 */
	public Activity getActivityByActivityId(Context con, int record_id)
	{
		Workbook act=new Workbook();
			
			act.recordId=record_id;
			
			act.id=myDB_Table_activities.get_COLUMN_ACTIVITY_ID_ON_SERVER(record_id);
			act.name=myDB_Table_activities.get_COLUMN_ACTIVITY_TITLE(record_id);
			act.workgroup_id =myDB_Table_activities.get_COLUMN_ACTIVITY_WORKGROUD_ID(record_id);
			act.icon_link=myDB_Table_activities.get_COLUMN_ACTIVITY_ICON_LINK(record_id);
			act.icon_name= myDB_Table_activities.get_COLUMN_ACTIVITY_ICON_NAME(record_id);
			act.am_package_version=myDB_Table_activities.get_COLUMN_ACTIVITY_AM_PKG_VERSION(record_id);
			act.version=myDB_Table_activities.get_COLUMN_ACTIVITY_LOCAL_VERSION(record_id);
			act.category= String.valueOf(myDB_Table_activities.get_COLUMN_ACTIVITY_TOPIC_ID(record_id));
			act.resources_name=myDB_Table_activities.get_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME(record_id);
			act.resources_link=myDB_Table_activities.get_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK(record_id);
			act.for_review = myDB_Table_activities.get_COLUMN_ACTIVITY_FOR_REVIEW(record_id);
			act.activity_type= myDB_Table_activities.get_COLUMN_ACTIVITY_TYPE(record_id);

			act.activity_status= myDB_Table_activities.get_COLUMN_ACTIVITY_STATUS(record_id);
			act.user_id=myDB_Table_activities.get_COLUMN_ACTIVITY_USER_ID(record_id);
			act.user_name=myDB_Table_activities.get_COLUMN_ACTIVITY_USER_NAME(record_id);

			act.description=myDB_Table_activities.get_COLUMN_ACTIVITY_DESCRIPTION(record_id);	
			act.country_id=myDB_Table_activities.get_COLUMN_ACTIVITY_COUNTRY_ID(record_id);
			act.language_id=myDB_Table_activities.get_COLUMN_ACTIVITY_LANGUAGE_ID(record_id);	
			act.workbook_thumb1=myDB_Table_activities.get_COLUMN_ACTIVITY_THUMB1(record_id);
			act.workbook_thumb2=myDB_Table_activities.get_COLUMN_ACTIVITY_THUMB2(record_id);
			act.workbook_thumb3=myDB_Table_activities.get_COLUMN_ACTIVITY_THUMB3(record_id);
			act.workbook_thumb1_link=myDB_Table_activities.get_COLUMN_ACTIVITY_THUMB1_LINK(record_id);
			act.workbook_thumb2_link=myDB_Table_activities.get_COLUMN_ACTIVITY_THUMB2_LINK(record_id);
			act.workbook_thumb3_link=myDB_Table_activities.get_COLUMN_ACTIVITY_THUMB3_LINK(record_id);
			act.price=myDB_Table_activities.get_COLUMN_ACTIVITY_PRICE(record_id);
			// The state column stores EnumWorkbookState ordinals. A value outside 0..7 makes
			// fromValue throw IllegalArgumentException.
			act.state=Workbook.EnumWorkbookState.fromValue(myDB_Table_activities.get_COLUMN_ACTIVITY_STATE(record_id));		
			act.author=myDB_Table_activities.get_COLUMN_ACTIVITY_AUTHOR(record_id);
			act.author_id=myDB_Table_activities.get_COLUMN_ACTIVITY_AUTHOR_ID(record_id);
			act.workbook_id_after_upload=myDB_Table_activities.get_COLUMN_ACTIVITY_ID_AFTER_UPLOAD(record_id);
			act.resources_name=myDB_Table_activities.get_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME(record_id);
			
			// The sensors, measurements and grade-level columns hold JSON arrays. Each setter
			// below resets its list before parsing.
			String sensors=myDB_Table_activities.get_COLUMN_ACTIVITY_SENSOR(record_id);
			act.setSensorsFromString(sensors);
			
			String workbookMeasurments=myDB_Table_activities.get_COLUMN_ACTIVITY_WORKBOOK_MEASUREMENTS(record_id);
			act.setMeasurementsFromString(workbookMeasurments);
			
			String gradeLevels=myDB_Table_activities.get_COLUMN_ACTIVITY_GRADE_LEVELS(record_id);
			act.setGradeLevelsFromString(gradeLevels);
			
			act.source_id=myDB_Table_activities.get_COLUMN_ACTIVITY_SOURCE_ID(record_id);
		
		return act;
	}

	/**
	 * This is the same mapping as getActivityByActivityId, but it reads the row the cursor is
	 * currently on. The caller positions and closes the cursor, and every column named here must
	 * exist in the cursor.
	 */
	public Activity getActivityByActivityCursor(Context con, Cursor cursor)
	{
		Workbook act=new Workbook();
			
			act.recordId=cursor.getInt(cursor.getColumnIndex("_id"));
			
			act.id=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_ID_ON_SERVER"));
			act.name=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_TITLE"));
			act.workgroup_id =cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_WORKGROUD_ID"));
			act.icon_link=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_ICON_LINK"));
			act.icon_name= cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_ICON_NAME"));
			act.am_package_version=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_AM_PKG_VERSION"));
			act.version=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_LOCAL_VERSION"));
			// String.valueOf turns a null column into the text "null" rather than null.
			act.category= String.valueOf(cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_TOPIC_ID")));
			act.resources_name=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME"));
			act.resources_link=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK"));
			act.for_review = cursor.getInt(cursor.getColumnIndex("_COLUMN_ACTIVITY_FOR_REVIEW"));
			act.activity_type= cursor.getInt(cursor.getColumnIndex("_COLUMN_ACTIVITY_TYPE"));

			act.activity_status= cursor.getInt(cursor.getColumnIndex("_COLUMN_ACTIVITY_STATUS"));
			act.user_id=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_USER_ID"));
			act.user_name=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_USER_NAME"));

			act.description=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_DESCRIPTION"));	
			act.country_id=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_COUNTRY_ID"));
			act.language_id=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_LANGUAGE_ID"));	
			act.workbook_thumb1=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_THUMB1"));
			act.workbook_thumb2=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_THUMB2"));
			act.workbook_thumb3=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_THUMB3"));
			act.workbook_thumb1_link=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_THUMB1_LINK"));
			act.workbook_thumb2_link=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_THUMB2_LINK"));
			act.workbook_thumb3_link=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_THUMB3_LINK"));
			act.price=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_THUMB3"));
			act.state=Workbook.EnumWorkbookState.fromValue(cursor.getInt(cursor.getColumnIndex("_COLUMN_ACTIVITY_STATE")));	
			act.author=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_AUTHOR"));
			act.author_id=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_AUTHOR_ID"));
			act.workbook_id_after_upload=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_ID_AFTER_UPLOAD"));
			act.resources_name=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME"));
			
			String sensors=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_SENSORS"));
			act.setSensorsFromString(sensors);
			
			String workbookMeasurments=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_WORKBOOK_MEASUREMENTS"));
			act.setMeasurementsFromString(workbookMeasurments);
			
			String gradeLevels=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_GRADE_LEVELS"));
			act.setGradeLevelsFromString(gradeLevels);
			
			act.source_id=cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_SOURCE_ID"));
		
		return act;
	}

	/**
	 * These getters read one column of one activity row by record id. Each call is its own query.
	 */
	public synchronized String   get_COLUMN_ACTIVITY_ID_ON_SERVER(int record_id)			         {return myDB_Table_activities.get_COLUMN_ACTIVITY_ID_ON_SERVER(record_id);}
	public synchronized String   get_COLUMN_ACTIVITY_ID_AFTER_UPLOAD(int record_id)			         {return myDB_Table_activities.get_COLUMN_ACTIVITY_ID_AFTER_UPLOAD(record_id);}
	public synchronized String   get_COLUMN_ACTIVITY_TITLE(int record_id)			                 {return myDB_Table_activities.get_COLUMN_ACTIVITY_TITLE(record_id);}
	public synchronized long     get_COLUMN_ACTIVITY_CREATION_DATE(int record_id)			                 {return myDB_Table_activities.get_COLUMN_ACTIVITY_CREATION_DATE(record_id);}
	public synchronized String   get_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK(int record_id)			 {return myDB_Table_activities.get_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK(record_id);}
	public synchronized String   get_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME(int record_id)			 {return myDB_Table_activities.get_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME(record_id);}
	public synchronized String   get_COLUMN_ACTIVITY_ICON_LINK(int record_id)			         {return myDB_Table_activities.get_COLUMN_ACTIVITY_ICON_LINK(record_id);}
	public synchronized String   get_COLUMN_ACTIVITY_ICON_NAME(int record_id)						 {return myDB_Table_activities.get_COLUMN_ACTIVITY_ICON_NAME(record_id);}
	public synchronized String   get_COLUMN_ACTIVITY_NAV_ICON_LINK(int record_id)					 {return myDB_Table_activities.get_COLUMN_ACTIVITY_NAV_ICON_LINK(record_id);}
	public synchronized String   get_COLUMN_ACTIVITY_NAV_ICON_NAME(int record_id)					 {return myDB_Table_activities.get_COLUMN_ACTIVITY_NAV_ICON_NAME(record_id);}
	public synchronized String   get_COLUMN_ACTIVITY_LOCAL_VERSION(int record_id)		             {return myDB_Table_activities.get_COLUMN_ACTIVITY_LOCAL_VERSION(record_id);}
	public synchronized String   get_COLUMN_ACTIVITY_AM_PKG_VERSION(int record_id)			         {return myDB_Table_activities.get_COLUMN_ACTIVITY_AM_PKG_VERSION(record_id);}
	public synchronized String    get_COLUMN_ACTIVITY_USER_ID(int record_id)					     {return myDB_Table_activities.get_COLUMN_ACTIVITY_USER_ID(record_id);}
	public synchronized String   get_COLUMN_ACTIVITY_COUNTRY_ID(int record_id)		                 {return myDB_Table_activities.get_COLUMN_ACTIVITY_COUNTRY_ID(record_id);}
	public synchronized String   get_COLUMN_ACTIVITY_LANGUAGE_ID(int record_id)					     {return myDB_Table_activities.get_COLUMN_ACTIVITY_LANGUAGE_ID(record_id);}
	public synchronized String   get_COLUMN_ACTIVITY_THUMB1(int record_id)					         {return myDB_Table_activities.get_COLUMN_ACTIVITY_THUMB1(record_id);}
	public synchronized String   get_COLUMN_ACTIVITY_THUMB2(int record_id)					         {return myDB_Table_activities.get_COLUMN_ACTIVITY_THUMB2(record_id);}
	public synchronized String   get_COLUMN_ACTIVITY_THUMB3(int record_id)					         {return myDB_Table_activities.get_COLUMN_ACTIVITY_THUMB3(record_id);}
	
	public synchronized int     get_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_SIZE(int record_id)			 {return myDB_Table_activities.get_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_SIZE(record_id);}
	public synchronized long    get_COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER(int record_id)  {return myDB_Table_activities.get_COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER(record_id);}
	public synchronized int     get_COLUMN_ACTIVITY_TOPIC_ID(int record_id)					     {return myDB_Table_activities.get_COLUMN_ACTIVITY_TOPIC_ID(record_id);}
	public synchronized int     get_COLUMN_ACTIVITY_TYPE(int record_id)							 {return myDB_Table_activities.get_COLUMN_ACTIVITY_TYPE(record_id);}
	public synchronized int     get_COLUMN_ACTIVITY_STATUS(int record_id)							 {return myDB_Table_activities.get_COLUMN_ACTIVITY_STATUS(record_id);}
	public synchronized int     get_COLUMN_ACTIVITY_STATE(int record_id)							 {return myDB_Table_activities.get_COLUMN_ACTIVITY_STATE(record_id);}
	public synchronized int     get_COLUMN_ACTIVITY_DOWNLOAD_ENDED(int record_id)					 {return myDB_Table_activities.get_COLUMN_ACTIVITY_DOWNLOAD_ENDED(record_id);}
	public synchronized int     get_COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE(int record_id)			 {return myDB_Table_activities.get_COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE(record_id);}
	public synchronized int     get_COLUMN_ACTIVITY_NEED_DOWNLOAD_ICON_FILE(int record_id)			 {return myDB_Table_activities.get_COLUMN_ACTIVITY_NEED_DOWNLOAD_ICON_FILE(record_id);}
	public synchronized int     get_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB1_FILE(int record_id)		 {return myDB_Table_activities.get_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB1_FILE(record_id);}
	public synchronized int     get_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB2_FILE(int record_id)		 {return myDB_Table_activities.get_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB2_FILE(record_id);}
	public synchronized int     get_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB3_FILE(int record_id)		 {return myDB_Table_activities.get_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB3_FILE(record_id);}


	/**
	 * These setters write one column of one activity row. None of them clears the activity caches,
	 * so cached lists may still show the old values.
	 */
	public synchronized void    set_COLUMN_ACTIVITY_ID_ON_SERVER							       (int record_id, String val)   {myDB_Table_activities.set_COLUMN_ACTIVITY_ID_ON_SERVER(record_id, val);}
	public synchronized void    set_COLUMN_ACTIVITY_ID_ADFTER_UPLOAD							      (int record_id, String val)    {myDB_Table_activities.set_COLUMN_ACTIVITY_ID_AFTER_UPLOAD(record_id, val);}
	public synchronized void    set_COLUMN_ACTIVITY_THUMB2							       (int record_id, String val)    {myDB_Table_activities.set_COLUMN_ACTIVITY_THUMB2(record_id, val);}
	public synchronized void    set_COLUMN_ACTIVITY_THUMB3							       (int record_id, String val)    {myDB_Table_activities.set_COLUMN_ACTIVITY_THUMB3(record_id, val);}
	public synchronized void    set_COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER		   (int record_id, long val) {myDB_Table_activities.set_COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER(record_id, val);}
	public synchronized void    set_COLUMN_ACTIVITY_STATUS									  (int record_id, int val){myDB_Table_activities.set_COLUMN_ACTIVITY_STATUS(record_id, val);}
	public synchronized void    set_COLUMN_ACTIVITY_STATE									  (int record_id, int val){myDB_Table_activities.set_COLUMN_ACTIVITY_STATE(record_id, val);}
	public synchronized void    set_COLUMN_ACTIVITY_DOWNLOAD_ENDED				              (int record_id, int val){myDB_Table_activities.set_COLUMN_ACTIVITY_DOWNLOAD_ENDED(record_id, val);}
	public synchronized void    set_COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE				      (int record_id, int val){myDB_Table_activities.set_COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE(record_id, val);}
	public synchronized void    set_COLUMN_ACTIVITY_NEED_DOWNLOAD_ICON_FILE				      (int record_id, int val){myDB_Table_activities.set_COLUMN_ACTIVITY_NEED_DOWNLOAD_ICON_FILE(record_id, val);}
	public synchronized void    set_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB1_FILE				      (int record_id, int val){myDB_Table_activities.set_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB1_FILE(record_id, val);}
	public synchronized void    set_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB2_FILE				      (int record_id, int val){myDB_Table_activities.set_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB2_FILE(record_id, val);}
	public synchronized void    set_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB3_FILE				      (int record_id, int val){myDB_Table_activities.set_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB3_FILE(record_id, val);}



	/**
	 * Links a user to an activity row with a GMT timestamp with "Z" removed. The flag is passed
	 * through unchanged.
	 */
	public synchronized void insertUserActivityConnection(int user_ID, int activity_ID,boolean flag)
	{

		String fTime = AppUtils.getCurrentDateTime("GMT+00:00");
		fTime = fTime.replaceAll("Z", "");
		myDB_Table_user_activity_connection.createRecord(user_ID, activity_ID, fTime,flag);
	}
	
	/**
	 * Links an activity row to a workgroup, timestamped the same way as the user connection.
	 */
	public synchronized void insertWorkgroupActivityConnection(int activityId, String workgroupId,boolean flag)
	{

		String fTime = AppUtils.getCurrentDateTime("GMT+00:00");
		fTime = fTime.replaceAll("Z", "");
		myDB_Table_workgroup_activity_connection.createRecord(activityId, workgroupId, fTime,flag);
	}

	/**
	 * Empties all five activity caches, so each list query reads the database again on its next
	 * call.
	 */
	public void clearAllCahches()
	{
		this.approvedAcivitiesCashe.clear();
		this.inReviewAcivitiesCashe.clear();
		this.userActivitiesCache.clear();
		this.userWorkgrgroupsActivitiesCache.clear();
		this.downloadedAcivitiesCashe.clear();
		
	}
	
	/**
	 * Empties the per-user workgroup cache that getUserWGActivies consults.
	 */
	public void clearUserWorkgrgroupsActivitiesCache()
	{
		this.userWorkgrgroupsActivitiesCache.clear();
	}
	
	public void clearUserActivitiesCache()
	{
		this.userWorkgrgroupsActivitiesCache.clear();
	}

	public void clearApprovedAcivitiesCashe()
	{
		this.approvedAcivitiesCashe.clear();
	}
	
	public void clearDownloadedActivitiesCache()
	{
		this.downloadedAcivitiesCashe.clear();
	}

	public void clearInReviewAcivitiesCashe()
	{
		this.inReviewAcivitiesCashe.clear();
	}

	/**
	 * Lists activities that have no workgroup id, from the table's approved query. Rows are mapped
	 * once and then served from the cache. Callers get a copy, so changing the returned list
	 * leaves the cache untouched.
	 */
	public synchronized List<Activity> getApprovedActivities(Context con)
	{
		// An empty cache means the list has not been loaded, so an empty result is queried again
		// each time.
		if(approvedAcivitiesCashe.size() == 0)
		{
			Cursor cursor = myDB_Table_activities.getApprovedActivitiesFromDb();			
			try
			{
				cursor.moveToFirst();
				
			    while (!cursor.isAfterLast())
			    {	
			    	String workgroupId = 
							cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_WORKGROUD_ID"));
			    	
			    	// Rows that belong to a workgroup are left out of this list.
			    	if(workgroupId != null && !workgroupId.isEmpty())
			    	{
			    		cursor.moveToNext();			    		
			    		continue;
			    	}

			    	Activity act = getActivityByActivityCursor(con, cursor);
			    	
			    	if(act !=null)
				    	approvedAcivitiesCashe.add(act);
				    
					cursor.moveToNext();
				}	
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
			}
			finally
			{
				cursor.close();
			}	
		}

		// Returns a new list on each call, so the cache cannot be edited through the result.
		return new ArrayList<Activity>(approvedAcivitiesCashe);
	}



	/**
	 * Keeps downloaded rows that are not marked for review and whose state is DOWNLOADED (4),
	 * APPROVED (6) or APPROVED_AND_DOWNLOADED (7). Rows with a workgroup are flagged as
	 * workgroup-store workbooks.
	 */
	public List<Activity> getDownloadedWorkbooks(Context con)
	{
		if(downloadedAcivitiesCashe.size() == 0)
		{
			Cursor cursor = myDB_Table_activities.getDownloadedActivitiesFromDb();
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{	
				int forReview  = 
						cursor.getInt(cursor.getColumnIndex("_COLUMN_ACTIVITY_FOR_REVIEW"));

				int workState =
						cursor.getInt(cursor.getColumnIndex("_COLUMN_ACTIVITY_STATE"));
				
				String workgroupId = 
						cursor.getString(cursor.getColumnIndex("_COLUMN_ACTIVITY_WORKGROUD_ID"));
				
				// Example: a row with for_review 0 and state 6 is kept, a row with state 2
				// (IN_REVIEW) is skipped, and any row with for_review 1 is skipped whatever its
				// state.
				if(forReview != 0 || 
					( workState != Workbook.EnumWorkbookState.WS_DOWNLOADED.ordinal() && 
							workState != Workbook.EnumWorkbookState.WS_APPROVED.ordinal() &&
							workState != Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED.ordinal()
								)
							)
				{
					cursor.moveToNext();			    		
					continue;
				}
				
				Activity act = getActivityByActivityCursor(con, cursor);

				if(act !=null)
				{
					// The workgroup flag is set on the mapped object only. The database row is not
					// changed.
					if(workgroupId != null && !workgroupId.isEmpty()) 
						((Workbook)act).isWorkgroupStore = true;
					
					downloadedAcivitiesCashe.add(act);
				}
				
				cursor.moveToNext();
			}	

			cursor.close();
		}

		// Returns a copy of the cache, as getApprovedActivities does.
		return new ArrayList<Activity>(downloadedAcivitiesCashe);
	}

	/**
	 * Scans every activity row and keeps those whose for_review column is exactly 1. Every row is
	 * still mapped before the test.
	 */
	public List<Activity> getInReviewActivities(Context con)
	{

		if(inReviewAcivitiesCashe.size() == 0)
		{
			Cursor cursor = myDB_Table_activities.ALL_RECORDS();		

			// When the table gives no cursor, the cache is returned as it is, usually empty.
			if(cursor==null) return inReviewAcivitiesCashe;	

			cursor.moveToFirst();


			while (!cursor.isAfterLast())
			{
				int forReview  = 
						cursor.getInt(cursor.getColumnIndex("_COLUMN_ACTIVITY_FOR_REVIEW"));
				Activity act = getActivityByActivityCursor(con, cursor);
				if(forReview == 1)
					inReviewAcivitiesCashe.add(act);

				cursor.moveToNext();
			}	

			cursor.close();
		}

		// Unlike the approved and downloaded lists, this returns the cache list itself, so callers
		// that modify the result also modify the cache.
		return inReviewAcivitiesCashe;
	}
	
	
		/**
		 * Lists the user's connected activities that belong to a workgroup. It skips rows marked
		 * for review unless their state is IN_REVIEW (2).
		 */
		public List<Activity> getUserWGActivies(Context con, int userId)
		{

			
			// This looks up a cached list under the user id as a string. When nothing is found
			// there, the list is built from the connector rows.
			List<Activity> activities=this.userWorkgrgroupsActivitiesCache.get(userId + "");
				

			if(activities == null)
			{
				activities = new ArrayList<Activity>();
				ArrayList<Integer> acivitiesIdsList = getUserActivitiesIds(userId);

				for(int recordId : acivitiesIdsList)
				{
					int forReview  = 
							myDB_Table_activities.get_COLUMN_ACTIVITY_FOR_REVIEW(recordId);
	
					int workState =
							myDB_Table_activities.get_COLUMN_ACTIVITY_STATE(recordId);
	
					String workgroupId = 
							myDB_Table_activities.get_COLUMN_ACTIVITY_WORKGROUD_ID(recordId);
					
					// Example: for_review 1 with state 2 is kept; for_review 1 with state 4 is
					// skipped; for_review 0 with an empty workgroup id is skipped.
					if( (forReview == 1 && workState !=  Workbook.EnumWorkbookState.WS_IN_REVIEW.ordinal()) ||  workgroupId.isEmpty())
						continue;
					
					Workbook act = (Workbook) getActivityByActivityId(con, recordId);
					
					myDB_Table_activities.set_COLUMN_ACTIVITY_STATE(recordId, act.state.ordinal());
					
					activities.add(act);
	
				}		
			}

			

			return activities;
		}

		
		/**
		 * Collects the distinct, non-empty workgroup ids of the user's workgroup activities. They
		 * are kept in the order they are first met.
		 */
		public List<String>getWorkgroupsNamesFroUser(Context con, int userId)
		{
			List<Activity>activities=getUserWGActivies(con,userId);
			List<String>workgroups =new ArrayList<String>();
			
			for(Activity a : activities)
			{
				Workbook b = ((Workbook)a);
				
				// List.contains keeps duplicates out, so a workgroup shared by three workbooks
				// appears once.
				if(b.workgroup_id !=null && 
						!b.workgroup_id.isEmpty() &&
						!workgroups.contains(b.workgroup_id))
					workgroups.add(b.workgroup_id);
				
			}
			
			return workgroups;
		}
		
		
	/**
	 * Builds the user's workbook list. It loads the user's connected record ids into a set, scans
	 * every activity row, and keeps a connected row only if it passes the review and state filters
	 * below. APPROVED rows are moved to APPROVED_AND_DOWNLOADED in the database on the way.
	 */
	public List<Activity>getUserActivities (Context con, int userId)
	{

		
		List<Activity> activities=this.userActivitiesCache.get(userId + "");
			

		if(activities == null)
		{
			activities = new ArrayList<Activity>();
			Cursor user_act_cursor=myDB_Table_user_activity_connection.getAllUserActivities(userId);
			Cursor acivitiescursor = myDB_Table_activities.getAllActivitiesFromDb();			

			// A HashSet lets each activity row's membership test run in constant time instead of a
			// list search.
			Set<Integer> id_list = new HashSet<>();
			
			while(user_act_cursor.moveToNext())
				id_list.add(user_act_cursor.getInt(0));
			
			
			user_act_cursor.close();			

			while(acivitiescursor.moveToNext())
			{
				
				int recordId = acivitiescursor.getInt(0);
				
				// Column 0 of the activities cursor is taken as the row's record id, to match the
				// connector ids.
				if(!id_list.contains(recordId))
					continue;
		
				int forReview  = 0;
				
				// getColumnIndex returns -1 when the cursor lacks a column. The code then keeps
				// the defaults of 0, 0, "" and "" rather than failing.
				if(acivitiescursor.getColumnIndex("_COLUMN_ACTIVITY_FOR_REVIEW") != -1)
						forReview = 
						acivitiescursor.getInt(acivitiescursor.getColumnIndex("_COLUMN_ACTIVITY_FOR_REVIEW"));
	
				int workState =0;
				
				if(acivitiescursor.getColumnIndex("_COLUMN_ACTIVITY_STATE") != -1)
					workState =
						acivitiescursor.getInt(acivitiescursor.getColumnIndex("_COLUMN_ACTIVITY_STATE"));
				
				String authorId = "";
				
				if(acivitiescursor.getColumnIndex("_COLUMN_ACTIVITY_AUTHOR_ID") != -1)
					authorId = 
					acivitiescursor.getString(acivitiescursor.getColumnIndex("_COLUMN_ACTIVITY_AUTHOR_ID"));
					
					String workgroupId  = "";
				if(acivitiescursor.getColumnIndex("_COLUMN_ACTIVITY_WORKGROUD_ID") != -1)
					workgroupId = 
					acivitiescursor.getString(acivitiescursor.getColumnIndex("_COLUMN_ACTIVITY_WORKGROUD_ID"));
	
						
					// Skips review rows written by another author, unless their state is UNKNOWN
					// (0) or SAVED_LOCAL (1). Example: for_review 1, author "15", current server
					// user 12 and state 2 is skipped; the same row with state 1 passes.
					if( forReview == 1 &&  authorId.compareTo(String.valueOf(MiLABXDataHandler.Database.getUserIdOnServer((int)MiLABXDataHandler.Database.getCurrentLoggedInUserId()))) != 0 &&
							workState != Workbook.EnumWorkbookState.WS_UNKNOWN.ordinal() &&  workState !=  Workbook.EnumWorkbookState.WS_SAVED_LOCAL.ordinal() )
						continue;
					
					// Only DOWNLOADED, IN_REVIEW, SAVED_LOCAL and APPROVED_AND_DOWNLOADED pass
					// straight through. APPROVED is handled specially, and every other state is
					// dropped.
					if( workState != Workbook.EnumWorkbookState.WS_DOWNLOADED.ordinal() && 
						workState != Workbook.EnumWorkbookState.WS_IN_REVIEW.ordinal() &&
						workState != Workbook.EnumWorkbookState.WS_SAVED_LOCAL.ordinal() &&
						workState != Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED.ordinal())
					{
						// An APPROVED row is shown as APPROVED_AND_DOWNLOADED (ordinal 7), and
						// that state is written back to its row so later reads see it.
						if(workState ==  Workbook.EnumWorkbookState.WS_APPROVED.ordinal())
						{
							Workbook act= (Workbook)getActivityByActivityCursor(con, acivitiescursor);
							
							if(!workgroupId.isEmpty()) 
								act.isWorkgroupStore = true;
							
							act.state = Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED;
							
							myDB_Table_activities.set_COLUMN_ACTIVITY_STATE(recordId, act.state.ordinal());
							
							activities.add(act);	
						}
						
						continue;
					}
							
				
					// Rows with a kept state are mapped from the current cursor position and
					// flagged as workgroup-store when a workgroup id is present.
					Workbook act= (Workbook)getActivityByActivityCursor(con, acivitiescursor);

					if(!workgroupId.isEmpty()) 
						act.isWorkgroupStore = true;

					activities.add(act);	
				}
					
					acivitiescursor.close();	
					
					
			
		}

		

		return activities;
	}
	
	/**
	 * Reads the activity record ids linked to one workgroup from column 0 of the connector cursor.
	 * Any failure is printed, and the ids collected so far are returned.
	 */
	public synchronized ArrayList<Integer>  getWorkgroupActivitiesIds(String workgroup_id)
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		
		try
		{
			Cursor con = myDB_Table_workgroup_activity_connection.getAllWorkgroupActivities(workgroup_id);

			con.moveToFirst();
			while(!con.isAfterLast())
			{
				ids.add(con.getInt(0));
				con.moveToNext();
			}

			con.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return ids;
	}
	
	
	/**
	 * Loads the workbooks connected to a workgroup. It keeps only rows whose own workgroup column
	 * equals the requested id, and marks each one as a workgroup-store workbook.
	 */
	public List<Activity>getAllActivitiesForWorkgroup(Context con,String work_group_Id)
	{
		List<Integer>acivitiesIdsList=getWorkgroupActivitiesIds(work_group_Id);
	
		List<Activity> activities =new ArrayList<Activity>();
		
	
		for(int id:acivitiesIdsList)
		{
			String wrgId= myDB_Table_activities.get_COLUMN_ACTIVITY_WORKGROUD_ID(id);			
			
			// This second check drops connector rows that point at activities now filed under
			// another workgroup or under none.
			if(wrgId ==null || wrgId.isEmpty() || wrgId.compareTo(work_group_Id) !=0)
				continue;
			
			Workbook act = (Workbook) getActivityByActivityId(con, id);
			act.isWorkgroupStore =true;
			act.workgroup_id=wrgId;
			
			activities.add(act);
		}		

		return activities;
	}
	
	/**
	 * Uses the same id and workgroup filtering as getAllActivitiesForWorkgroup, but does not set
	 * isWorkgroupStore or workgroup_id on the results.
	 */
	public List<Activity>getUserActivities (Context con,String work_group_Id)
	{

			List<Activity> activities=new ArrayList<Activity>();   
			ArrayList<Integer>acivitiesIdsList=getWorkgroupActivitiesIds(work_group_Id);
		
			for(int recordId : acivitiesIdsList)
			{
				String wrgId= myDB_Table_activities.get_COLUMN_ACTIVITY_WORKGROUD_ID(recordId);
				
				if(wrgId ==null || wrgId.isEmpty() || wrgId.compareTo(work_group_Id) !=0)
					continue;
				
				
				Workbook  act = (Workbook)getActivityByActivityId(con, recordId);
				
				activities.add(act);				
			}		
			
			return activities;
		
			
	}
	
	/**
	 * Removes every activity connection of one user. The activity rows themselves remain.
	 */
	public synchronized void    deleteUserConnections     (int user_ID) 
	{
		myDB_Table_user_activity_connection.deleteConnections(user_ID);
	}
	
	
	/**
	 * Returns the user's connected activity record ids in cursor order. An empty list means the
	 * user has no connections.
	 */
	public synchronized ArrayList<Integer>  getUserActivitiesIds(long user_ID)
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		
			Cursor con = myDB_Table_user_activity_connection.getAllUserActivities(user_ID);

			con.moveToFirst();
			while(!con.isAfterLast())
			{
				ids.add(con.getInt(0));
				con.moveToNext();
			}

			con.close();
		return ids;
	}
	
	/**
	 * Returns the user's activity ids that also belong to the topic, in the user's order. Example:
	 * user ids [3,5,9] and topic ids [5,9,12] give [5,9]. Each test is a linear indexOf, so the
	 * cost grows with both lists.
	 */
	public synchronized ArrayList<Integer> getUserTopicActivitiesIds(long user_ID,int topic_Id)
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();

			Cursor userConCursor= myDB_Table_user_activity_connection.getAllUserActivities(user_ID);		
			Cursor topicConCursor =myDB_Table_activities.getAllTopicActivities(topic_Id);

			userConCursor.moveToFirst();

			ArrayList<Integer>userIds=new ArrayList<Integer>();
			while(!userConCursor.isAfterLast())
			{
				userIds.add(userConCursor.getInt(0));
				userConCursor.moveToNext();
			}

			userConCursor.close();


			topicConCursor.moveToFirst();

			ArrayList<Integer>topicIds=new ArrayList<Integer>();
			while(!topicConCursor.isAfterLast())
			{
				topicIds.add(topicConCursor.getInt(0));
				topicConCursor.moveToNext();
			}

			topicConCursor.close();


			// Boxed Integer ids are matched by value through indexOf, which uses equals.
			for(Integer id:userIds )
			{

				id.intValue();

				if(topicIds.indexOf(id)!=-1)
					ids.add(id);
			}

		return ids;
	}
	
	/**
	 * Maps each connected activity to its topic id and collapses duplicates. Five workbooks across
	 * two topics yield a set of two ids.
	 */
	public synchronized Set<Integer>  getUserTopicsIds(long user_ID)
	{
		ArrayList<Integer> ids =getUserActivitiesIds(user_ID);
		
		Set<Integer>ret = new HashSet<>();
		
		for(int id:ids)
		{
			ret.add(myDB_Table_activities.get_COLUMN_ACTIVITY_TOPIC_ID(id));
			
		}
		
		
		return ret;
	}
	
	


	/**
	 * The user id is shared state, so reads and writes use the same lock as the other synchronized
	 * methods.
	 */
	public synchronized long getCurrentLoggedInUserId(){ return currentLoggedInUserId;}
	public synchronized void setCurrentLoggedInUserId(long v){ currentLoggedInUserId = v;}

	/**
	 * Asks every table, in array order, to delete its contents. The activity caches are not
	 * cleared here.
	 */
	public void deleteAllTables()
	{ 
		for(MiLABXDBTable table : tables )
			table.DELETE_TABLE();
	}
	
	
	/**
	 * Deletes every row of the activities table, whatever its state.
	 */
	public void deleteAllApprovedActivities()
	{
		myDB_Table_activities.DELETE_TABLE();	
	}
	
	/**
	 * Deletes only activity rows whose data-file download flag is 1.
	 */
	public void deleteApprovedActivitiesKeepDownloaded()
	{
		myDB_Table_activities.DELETE_TABLE(
				"_COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE = 1", null);

	}

	
	public void updateDataFileNeedToDownloaded()
	{
	}

	/**
	 * Returns the stored file name for the given file type and row. Topic icon types read the
	 * topics table, the other types read the activities table, and unknown types give "".
	 */
	public String getFileName(int record_id, AppUtils.EnumStoreFileTypes type)
	{
		switch(type)
		{
			case en_topicsIcon:
				return myDB_Table_topics.get_COLUMN_TOPIC_ICON_NAME(record_id);
			case en_Thumb1:
				return myDB_Table_activities.get_COLUMN_ACTIVITY_THUMB1(record_id);
			case en_Thumb2:
				return myDB_Table_activities.get_COLUMN_ACTIVITY_THUMB2(record_id);
			case en_Thumb3:
				return myDB_Table_activities.get_COLUMN_ACTIVITY_THUMB3(record_id);
			case en_activityIcon:
				return myDB_Table_activities.get_COLUMN_ACTIVITY_ICON_NAME(record_id);
			case en_topicNavIcon:
				return myDB_Table_topics.get_COLUMN_TOPIC_NAV_ICON(record_id);
			case en_activityNavIcon:
				return myDB_Table_activities.get_COLUMN_ACTIVITY_NAV_ICON_NAME(record_id);
			case en_activityResourcesArchive:
				return myDB_Table_activities.get_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME(record_id);
			default:
				return "";
		}
	}

	/**
	 * Reports whether the resource archive is usable: either the row has no archive link, or the
	 * file on disk is non-empty and exactly matches the stored size. Example: stored size 2048 and
	 * a file of 2048 gives true; a missing file (length 0) gives false.
	 */
	public synchronized boolean isAllActivityFilesExistOnFileSystem(Context con, int record_id)
	{
		String storagePath = AppUtils.geLocalStoragePath(con);
		int archiveSize = get_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_SIZE(record_id);
		String archiveName = get_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME(record_id);
		String archiveLink = get_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK(record_id);
		long fileLength = AppUtils.getFileLength(con, storagePath, archiveName);

		return StringUtils.isEmpty(archiveLink) || (fileLength != 0 && fileLength == archiveSize);
	}

	public synchronized void updateLocalActivityToReleasedVersion(int record_id)
	{
		myDB_Table_activities.updateLocalActivityToReleasedVersion(record_id);
	}

	public synchronized void clearLocalActivityVersion(int record_id)
	{
		myDB_Table_activities.clearLocalActivityVersion(record_id);
	}

	/**
	 * Maps a server id to the local record id. It returns -1 before init.
	 */
	public synchronized int getActivityRecordIdByIdOnServerId(String idOnServer)
	{
		if(myDB_Table_activities == null)
			return -1;

		return myDB_Table_activities.getRecordId(idOnServer);
	}

	
	/**
	 * Saves an experiment as a tree. It writes one experiment row, then for each folder a folder
	 * row and an experiment-folder link, and for each branch a branch row and a folder-branch
	 * link. Any exception stops the walk and returns false; rows already inserted are not rolled
	 * back here.
	 */
	public synchronized boolean insertExperimentToDB(MiLABXExperiment experiment)
	{
		try 
		{  
			// The new experiment row id is narrowed to int when used as the owner id of folders
			// and links.
			long newExperimentId =  myDB_Table_experiments.createRecord(experiment.getExperimentName(), experiment.getExperimentNickName());
			int folderIndex = 0;
			
			for (MiLABXDataFolder folder : experiment.getFolders())
			{
				// Folders get their position in the experiment (0, 1, 2, …). The sampling rate is
				// stored as an enum ordinal and the unit as an enum name, and the boolean flags
				// are stored as 1 or 0.
				long newFolderId = myDB_Table_folders.createRecord(experiment.getExperimentName(), folderIndex, "", (int)newExperimentId,
																				folder.getDuration(), folder.getSamplingRate().ordinal(),
																				folder.getSamplingRateUnit().name(), folder.getSamplingType(),
																				folder.getHasVideo() ? 1  : 0, folder.getIsPredictionOn() ? 1  : 0,
																				folder.getNotes(), folder.getXAxisPlotUnit(), folder.getXAxisPlotLabel(), folder.getVideoPath());
				myDB_Table_ExperimentFolderConnector.createRecord((int)newExperimentId, (int)newFolderId);
				
				int dataBranchIndex = 0;
				for (MiLABXDataBranch dataBranch : folder.getDataBranches())
				{
					
					// The prediction curve is flattened into "x,y,x,y". Example: points (1.0,2.5)
					// and (2.0,3.0) become "1.0,2.5,2.0,3.0". getExperimentFromDBByRecordId reads
					// it back in pairs.
					StringBuilder predictionPoints = new StringBuilder();
					LineDataSet lineDataSet = dataBranch.getPredictionDataSet();
					
					if(lineDataSet != null && lineDataSet.getEntryCount() != 0)
					{
						for(int i = 0 ; i < lineDataSet.getEntryCount(); i++)
						{
							predictionPoints.append(lineDataSet.getEntryForIndex(i).getX() + "," + lineDataSet.getEntryForIndex(i).getY());
							if(i < lineDataSet.getEntryCount() - 1)
								predictionPoints.append(",");
						}
					}
					
					
					// The four blood-pressure columns get -1 when the branch has no result. The
					// reader treats a systolic value of -1 as "no result". The last argument is
					// the text "false", which marks a data branch.
					long newDataBranchId =  myDB_Table_branches.createRecord(experiment.getExperimentName(), folderIndex, dataBranchIndex,
																									dataBranch.getBranchName(false), "", dataBranch.getMeasurementIndex(), 
																									dataBranch.getViewIndex(), dataBranch.getConnectedSensorParameters().getChannelNumber(), 
																									dataBranch.getConnectedSensorParameters().getSubChannelNumber(),dataBranch.getPlotColor(), 
																									dataBranch.getConnectedSensorParameters().getSensorInfoClone(false).getSensorID().getVal(), 
																									(int)newFolderId, dataBranch.getBaseUnitPrefix().ordinal(), dataBranch.getBaseUnitPrefixVal(), 
																									dataBranch.getDefaultUnitPrefix().ordinal(), dataBranch.getDefaultUnitPrefixVal(), 
																									dataBranch.getBranchUnit(),dataBranch.getEnumDataOrigen().ordinal(), 
																									dataBranch.getConnectedSensorParameters().getSensorInfoClone(false).getGlobalLabId(), 
																									dataBranch.getLegendReccordEnabled() ? 1  : 0, dataBranch.getRate().ordinal(),
																									predictionPoints.toString(),
																									dataBranch.isHasBloodPressureResult() ? dataBranch.getSystolic() : -1,
																									dataBranch.isHasBloodPressureResult() ? dataBranch.getDiastolic() : -1,
																									dataBranch.isHasBloodPressureResult() ? dataBranch.getMap() : -1,
																									dataBranch.isHasBloodPressureResult() ? dataBranch.getPulse() : -1,
										                                                                dataBranch.mStartIndex,
										                                                                dataBranch.mEndIndex,
									                                                                    String.valueOf(false));
					// The branch index counts branches within this folder and is stored in the row
					// passed above.
					dataBranchIndex++;
					myDB_Table_FolderBranchConnector.createRecord((int)newFolderId, (int)newDataBranchId);
				}
				
				
				// FFT branches are numbered from 0 again, in the same folder, and are told apart
				// from data branches only by the final "true" argument.
				dataBranchIndex = 0;
				for (MiLABXDataBranch dataBranch : folder.getFftBranches())
				{
					
					StringBuilder predictionPoints = new StringBuilder();
					LineDataSet lineDataSet = dataBranch.getPredictionDataSet();
					
					if(lineDataSet != null && lineDataSet.getEntryCount() != 0)
					{
						for(int i = 0 ; i < lineDataSet.getEntryCount(); i++)
						{
							predictionPoints.append(lineDataSet.getEntryForIndex(i).getX() + "," + lineDataSet.getEntryForIndex(i).getY());
							if(i < lineDataSet.getEntryCount() - 1)
								predictionPoints.append(",");
						}
					}
					
					
					long newDataBranchId =  myDB_Table_branches.createRecord(experiment.getExperimentName(), folderIndex, dataBranchIndex,
																									dataBranch.getBranchName(false), "", dataBranch.getMeasurementIndex(), 
																									dataBranch.getViewIndex(), dataBranch.getConnectedSensorParameters().getChannelNumber(), 
																									dataBranch.getConnectedSensorParameters().getSubChannelNumber(),dataBranch.getPlotColor(), 
																									dataBranch.getConnectedSensorParameters().getSensorInfoClone(false).getSensorID().getVal(), 
																									(int)newFolderId, dataBranch.getBaseUnitPrefix().ordinal(), dataBranch.getBaseUnitPrefixVal(), 
																									dataBranch.getDefaultUnitPrefix().ordinal(), dataBranch.getDefaultUnitPrefixVal(), 
																									dataBranch.getBranchUnit(),dataBranch.getEnumDataOrigen().ordinal(), 
																									dataBranch.getConnectedSensorParameters().getSensorInfoClone(false).getGlobalLabId(), 
																									dataBranch.getLegendReccordEnabled() ? 1  : 0, dataBranch.getRate().ordinal(),
																									predictionPoints.toString(),
																									dataBranch.isHasBloodPressureResult() ? dataBranch.getSystolic() : -1,
																									dataBranch.isHasBloodPressureResult() ? dataBranch.getDiastolic() : -1,
																									dataBranch.isHasBloodPressureResult() ? dataBranch.getMap() : -1,
																									dataBranch.isHasBloodPressureResult() ? dataBranch.getPulse() : -1,
																								    dataBranch.mStartIndex,
																								    dataBranch.mEndIndex,
									                                                               String.valueOf(true));
					dataBranchIndex++;
					myDB_Table_FolderBranchConnector.createRecord((int)newFolderId, (int)newDataBranchId);
				}

				folderIndex++;
			}
				
			
			return true; 
		}
		catch (Exception e) 
		{
			// The exception is swallowed, so callers learn only that the save failed.
			return false;
		}
	}
	

	/**
	 * Looks up the experiments table's _NAME column for the given name. A positive result means at
	 * least one match.
	 */
	public synchronized boolean isExperimentWithNameExists(String name)
	{				
		long ret = ERROR_TABLE_NULL;
		String columnName= "_NAME";
		
		ret = myDB_Table_experiments.isExperimentNameExists(columnName, name);
		
		return ret > 0 ;
	}

	/**
	 * Renames the experiment row. Only when the update reports a positive id is its storage folder
	 * renamed in place, by swapping the last path segment. Example: ".../Run1" becomes ".../Run2".
	 */
	public synchronized void renameExperiment(Context con,String current_name,String new_name)
	{
		long id=myDB_Table_experiments.updateExperimentName(current_name, new_name);
		
		if(id>0)
		{
			try 
			{
				File f =  MiLABXFilePersister.buildExperimentFolder(current_name, con);
				String pp = f.getAbsolutePath();
				// The code splits on the last "/", so the parent directory is kept and only the
				// folder name changes.
				int val = pp.lastIndexOf("/");
				String newPath = String.format("%s%s",pp.substring(0, val +1),new_name);
				f.renameTo(new File(newPath));
				
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Deletes an experiment tree from the bottom up. For each folder it deletes the folder row and
	 * its branch rows, then that folder's branch links, then the experiment's folder links, and
	 * finally the experiment row.
	 */
	public synchronized void deleteExperiment(int experiment_id)
    {
		Cursor connector_folderCursor = null, experimentCursor = null;
		
		// Cursors from the connector lookups are read here but not closed in this method.
		experimentCursor = myDB_Table_experiments.GET_RECORD(experiment_id);
		if (experimentCursor != null)
		{
			connector_folderCursor = myDB_Table_ExperimentFolderConnector.getExperimentFolders(experiment_id);	
			
			if (connector_folderCursor == null)
			{	
				return ;				
			}
			
			connector_folderCursor.moveToFirst();
			
			while (!connector_folderCursor.isAfterLast())
			{
				 // The connector cursor must expose _COLUMN_FOLDER_ID. Each folder id drives one
				 // folder delete and its branch deletes.
				 int folder_id = connector_folderCursor.getInt(connector_folderCursor.getColumnIndex("_COLUMN_FOLDER_ID"));
				 Cursor branch_folder_cursor = myDB_Table_FolderBranchConnector.getFolderBranches(folder_id);
				 
				 if(branch_folder_cursor == null)
				 {			 
					 return ;
				 }
				
				
				 int predictionOn=myDB_Table_folders.get_COLUMN_FOLDER_PREDICTION_ON(folder_id);
				 int samplingType=myDB_Table_folders.get_COLUMN_FOLDER_SAMPLE_TYPE(folder_id);			
				 int durration=myDB_Table_folders.get_COLUMN_FOLDER_DURATION(folder_id);
				 String notes=myDB_Table_folders.get_COLUMN_FOLDER_NOTES(folder_id);
				 String folder_name= myDB_Table_folders.get_COLUMN_FOLDER_NAME(folder_id);				
				 String nick= myDB_Table_folders.get_COLUMN_FOLDER_NICK(folder_id);
				 String videoPath=myDB_Table_folders.get_COLUMN_VIDEO_PATH(folder_id);
				 int index_in_experiment = myDB_Table_folders.get_COLUMN_FOLDER_INDEX(folder_id);
				 String durration_unit = myDB_Table_folders.get_COLUMN_FOLDER_SAMPLING_RATE_UNIT(folder_id);
				 int hasVideo=myDB_Table_folders.get_COLUMN_FOLDER_HAS_VIDEO(folder_id);
				 int rate = myDB_Table_folders.get_COLUMN_FOLDER_SAMPLE_RATE(folder_id);
				 int ownerId=myDB_Table_folders.get_COLUMN_FOLDER_OWNER_ID(folder_id);
				 String xAxisPlotLabel=myDB_Table_folders.get_COLUMN_FOLDER_X_AXIS_PLOT_LABEL(folder_id);
			     String xAxisPlotUnit=myDB_Table_folders.get_COLUMN_FOLDER_X_AXIS_PLOT_UNIT(folder_id);
				 // deleteAllRecordsFor receives the folder id together with every column value
				 // read just above.
				 myDB_Table_folders.deleteAllRecordsFor(folder_id, folder_name, nick, ownerId,index_in_experiment, durration, rate, durration_unit, samplingType, hasVideo, predictionOn, notes,xAxisPlotLabel,xAxisPlotUnit,videoPath);
				 	
				 
				 branch_folder_cursor.moveToFirst();
				 while (!branch_folder_cursor.isAfterLast())
				 { 
					int branch_id = branch_folder_cursor.getInt(branch_folder_cursor.getColumnIndex("_COLUMN_BRANCH_ID"));
					String branch_name=myDB_Table_branches.get_COLUMN_BRANCH_NAME(branch_id);
					String branch_nickName=myDB_Table_branches.get_COLUMN_BRANCH_NICK  (branch_id);
					String branch_unit=myDB_Table_branches.get_COLUMN_BRANCH_UNIT  (branch_id);
					int branch_rate=myDB_Table_branches.get_COLUMN_BRANCH_RATE  (branch_id);
					String predictionPoints=myDB_Table_branches.get_COLUMN_BRANCH_PREDICTION_POINTS(branch_id);
					int systolic=myDB_Table_branches.get_COLUMN_SYSTOLIC_VALUE  (branch_id);
					int diastolic=myDB_Table_branches.get_COLUMN_DIASTOLIC_VALUE  (branch_id);	
					int map=myDB_Table_branches.get_COLUMN_MAP_VALUE  (branch_id);
					int bpm=myDB_Table_branches.get_COLUMN_BPM_VALUE  (branch_id);
					int mStartIndex=myDB_Table_branches.get_START_INDEX(branch_id);
					int mEndIndex=myDB_Table_branches.get_END_INDEX(branch_id);
					int baseUnitPrefix=myDB_Table_branches.get_COLUMN_BRANCH_BASE_UNIT_PREFIX  (branch_id);
					float baseUnitPrefixVal=myDB_Table_branches.get_COLUMN_BRANCH_BASE_UNIT_PREFIX_VALUE  (branch_id);
					int defaultUnitPrefix=myDB_Table_branches.get_COLUMN_BRANCH_DEFAULT_UNIT_PREFIX  (branch_id);
					float defaultUnitPrefixVal=myDB_Table_branches.get_COLUMN_BRANCH_DEFAULT_UNIT_PREFIX_VALUE  (branch_id);
					int dataOrigin=myDB_Table_branches.get_COLUMN_BRANCH_ORIGEN  (branch_id);
					int globalLabId=myDB_Table_branches.get_COLUMN_BRANCH_GLOBAL_ID  (branch_id);
					int recordEnable=myDB_Table_branches.get_COLUMN_BRANCH_LEGEND_RECORD_ENABLED(branch_id);
					int measurement=myDB_Table_branches.get_COLUMN_BRANCH_MEASUREMENT  (branch_id);
					int view=myDB_Table_branches.get_COLUMN_BRANCH_VIEW  (branch_id);
					int color=myDB_Table_branches.get_COLUMN_BRANCH_COLOR  (branch_id);
					int labManetId=myDB_Table_branches.get_COLUMN_BRANCH_LABMATE_ID  (branch_id);
					int channel=myDB_Table_branches.get_COLUMN_BRANCH_CHANNEL  (branch_id);
					int subChannel=myDB_Table_branches.get_COLUMN_BRANCH_SUB_CHANNEL  (branch_id);
					int ownerid=myDB_Table_branches.get_COLUMN_BRANCH_OWNER_ID (branch_id); 
					String isfft=myDB_Table_branches.get_COLUMN_BRANCH_IS_FFT (branch_id); 
					
					// As with folders, each branch delete receives the id and every stored column
					// value of that branch.
					myDB_Table_branches.deleteAllRecordsFor(branch_id, branch_name,branch_nickName, measurement, view, channel, subChannel, 
						color, labManetId, ownerid, baseUnitPrefix, baseUnitPrefixVal, defaultUnitPrefix, 
						defaultUnitPrefixVal, branch_unit, dataOrigin, globalLabId,recordEnable, branch_rate,
						predictionPoints,systolic,diastolic,map,bpm,mStartIndex,mEndIndex,isfft);
					 
					branch_folder_cursor.moveToNext();
				 }
				 
				 // Folder-to-branch links are removed only after all of the folder's branches have
				 // been visited.
				 myDB_Table_FolderBranchConnector.deleteConnections(folder_id);				 
								
				 connector_folderCursor.moveToNext();
		     }
		     myDB_Table_ExperimentFolderConnector.deleteConnections(experiment_id);
		 }
		
		// Name and nick are read after the folders are removed but before the experiment row is
		// deleted, because they are passed to its delete.
		String experiment_name = myDB_Table_experiments.STRING_CELL_VALUE("_NAME","_id",experiment_id);			
		String experiment_nick = myDB_Table_experiments.STRING_CELL_VALUE("_NICK","_id",experiment_id);	
			 
	    myDB_Table_experiments.deleteAllRecordsFor(experiment_id, experiment_name, experiment_nick);	
	}
	
	/**
	 * Rebuilds a saved experiment from its record id: folders with their settings, and branches
	 * with names, units, colors, sensor type, blood pressure, prediction curve and start and end
	 * indices. FFT branches are kept apart. It returns null if the record or any connector cursor
	 * is missing.
	 */
	public synchronized MiLABXExperiment getExperimentFromDBByRecordId(int recordId)
	{		
		if(myDB_Table_experiments.GET_RECORD(recordId) != null)
		{						
			String columnName = myDB_Table_experiments.STRING_CELL_VALUE("_NAME","_id",recordId);
				
			Cursor  experiment_folderCursor = myDB_Table_ExperimentFolderConnector.getExperimentFolders(recordId);	

			if (experiment_folderCursor == null)
				return null;
			
			MiLABXExperiment experiment = new MiLABXExperiment();		
			// The new experiment is emptied of folders and marked as loaded from the archive
			// before stored folders are added.
			experiment.getFolders().clear();
			experiment.setIsFromArchive(true);
			experiment.setExperimentName(columnName);
			experiment.setRecordId(recordId);
		
			experiment_folderCursor.moveToFirst();
			
			while (!experiment_folderCursor.isAfterLast())
			{
				int folder_id = experiment_folderCursor.getInt(experiment_folderCursor.getColumnIndex("_COLUMN_FOLDER_ID"));
				Cursor folder_branch_cursor = myDB_Table_FolderBranchConnector.getFolderBranches(folder_id);

				if (folder_branch_cursor == null)
						return null;
				
				MiLABXDataFolder newDataFolder = new MiLABXDataFolder (experiment, "",true);
				newDataFolder.setIsArchive(true);
				newDataFolder.setIsUsed(true);
				newDataFolder.setIsPredictionOn(myDB_Table_folders.get_COLUMN_FOLDER_PREDICTION_ON(folder_id) == 1);
				newDataFolder.setSamplingRate (EnumExperimentRate.fromValue(myDB_Table_folders.get_COLUMN_FOLDER_SAMPLE_RATE(folder_id)) );
				newDataFolder.setSamplingType(myDB_Table_folders.get_COLUMN_FOLDER_SAMPLE_TYPE(folder_id));
				newDataFolder.setDuration(myDB_Table_folders.get_COLUMN_FOLDER_DURATION(folder_id));
				newDataFolder.setNotes(myDB_Table_folders.get_COLUMN_FOLDER_NOTES(folder_id));
				newDataFolder.setSamplingRateUnit(EnumSamplingRateUnit.value(myDB_Table_folders.get_COLUMN_FOLDER_SAMPLING_RATE_UNIT(folder_id)));
				newDataFolder.setHasVideo (myDB_Table_folders.get_COLUMN_FOLDER_HAS_VIDEO(folder_id) == 1);
				newDataFolder.setVideoPath (myDB_Table_folders.get_COLUMN_VIDEO_PATH(folder_id));
				
				// For manual sampling, the stored x-axis label and unit are used as the manual
				// sampling title and unit.
				if (newDataFolder.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE)
				{
				  newDataFolder.setManualSamplingTitle(myDB_Table_folders.get_COLUMN_FOLDER_X_AXIS_PLOT_LABEL(folder_id));
				  newDataFolder.setManualSamplingUnit(myDB_Table_folders.get_COLUMN_FOLDER_X_AXIS_PLOT_UNIT(folder_id));
				}				
                      				
			    folder_branch_cursor.moveToFirst();
				while (!folder_branch_cursor.isAfterLast())
				{	
						int branch_id = folder_branch_cursor.getInt(folder_branch_cursor.getColumnIndex("_COLUMN_BRANCH_ID"));
						MiLABXDataBranch newBranch = new MiLABXDataBranch(newDataFolder,true);
						
						String bName = myDB_Table_branches.get_COLUMN_BRANCH_NAME(branch_id);
						// Stored branch names are "prefix#folder#_index#name_measurement_view"
						// (MiLABXDBTable_Branches.createRecord): part 3 less its measurement and
						// view is the display name, part 2 less its '_' the file index.
						String []parts = bName.split("#");

						// Strips the last two "_" parts from part 3. Example: "Temp_2_0" has its
						// last "_" at index 6 and the one before at index 4, so the name becomes
						// "Temp".
						newBranch.setBranchName(parts[3].substring(0, parts[3].lastIndexOf('_', parts[3].lastIndexOf('_') - 1)));
						
						try
						{
							// Part 2 without its first character is the file index, for example
							// "_3" becomes 3. If it does not parse, the branch keeps its default
							// index.
							Integer.parseInt(parts[2].substring(1));
							
							newBranch.setIndexForFile(Integer.parseInt(parts[2].substring(1)));
						}
						catch(NumberFormatException ex)
						{
							
						}
						
						newBranch.setBranchUnit(myDB_Table_branches.get_COLUMN_BRANCH_UNIT(branch_id));
						// Both prefix values are read as floats from the raw columns
						// _BASE_UNIT_PREFIX_VALUE and _DEFAULT_BASE_UNIT_PREFIX_VALUE.
						newBranch.setDefaultUnitPrefix(AppUtils.EnumUnitState.fromValue(myDB_Table_branches.get_COLUMN_BRANCH_BASE_UNIT_PREFIX(branch_id)), 
												       myDB_Table_branches.FLOAT_CELL_VALUE(branch_id, "_BASE_UNIT_PREFIX_VALUE"), 
												       AppUtils.EnumUnitState.fromValue(myDB_Table_branches.get_COLUMN_BRANCH_DEFAULT_UNIT_PREFIX(branch_id)), 
												       myDB_Table_branches.FLOAT_CELL_VALUE(branch_id, "_DEFAULT_BASE_UNIT_PREFIX_VALUE"));
						
						newBranch.setEnumDataOrigen(MiLABXDataBranch.EnumDataOrigen.fromValue(myDB_Table_branches.get_COLUMN_BRANCH_ORIGEN(branch_id)));
						newBranch.setGlobalId(myDB_Table_branches.get_COLUMN_BRANCH_GLOBAL_ID(branch_id));
						newBranch.setLegendReccordEnabled(myDB_Table_branches.get_COLUMN_BRANCH_LEGEND_RECORD_ENABLED(branch_id) == 1);
				        newBranch.setMeasurementIndex(myDB_Table_branches.get_COLUMN_BRANCH_MEASUREMENT(branch_id));
				        newBranch.setViewIndex(myDB_Table_branches.get_COLUMN_BRANCH_VIEW(branch_id));
				        newBranch.setPlotColor(myDB_Table_branches.get_COLUMN_BRANCH_COLOR(branch_id));
				        newBranch.setRate(EnumExperimentRate.fromValue(myDB_Table_branches.get_COLUMN_BRANCH_RATE(branch_id)));
				        newBranch.setSensorType(EnumSensors.toEnum(myDB_Table_branches.get_COLUMN_BRANCH_LABMATE_ID(branch_id)));

						// A systolic value of -1, written when no result existed, leaves the
						// branch without blood-pressure data.
						if(myDB_Table_branches.get_COLUMN_SYSTOLIC_VALUE(branch_id) != -1)
						{
							newBranch.setHasBloodPressureResult(true);
							newBranch.setSystolic(myDB_Table_branches.get_COLUMN_SYSTOLIC_VALUE(branch_id));
							newBranch.setDiastolic(myDB_Table_branches.get_COLUMN_DIASTOLIC_VALUE(branch_id));
							newBranch.setMap(myDB_Table_branches.get_COLUMN_MAP_VALUE(branch_id));
							newBranch.setPulse((short)myDB_Table_branches.get_COLUMN_BPM_VALUE(branch_id));
						}
						
						
						
						String predictionPoints = myDB_Table_branches.get_COLUMN_BRANCH_PREDICTION_POINTS(branch_id);

						if(predictionPoints != null && predictionPoints.length() != 0)
						{
							// Splits the stored "x,y,x,y" text and rebuilds points from pairs at
							// indices i and i+1, parsing each number with the locale-aware helper.
							// Example: "1.0,2.5,2.0,3.0" gives (1.0,2.5) and (2.0,3.0).
							String[] pointsString = predictionPoints.split(",");
							if(pointsString != null && pointsString.length != 0)
							{
								LineDataSet lineDataSet = new LineDataSet(new ArrayList<Entry>(), null);
								for(int i = 0, j = 1; i < pointsString.length; i+=2, j+=2)
								{
									lineDataSet.addEntry(Entry.getInstance(AppUtils.ParseFloatLocale(pointsString[i]),
																		   AppUtils.ParseFloatLocale(pointsString[j])));
								}
								lineDataSet.setColor(newBranch.getPlotColor());

								newBranch.setPredictionDataSet(lineDataSet);
							}
						}
						
						// Any stored prediction points turn prediction on for the whole folder,
						// even if the folder's own flag was 0.
						if(predictionPoints != null && !predictionPoints.isEmpty())
						{
							newDataFolder.setIsPredictionOn(true);
						}
						
						newBranch.mStartIndex = myDB_Table_branches.get_START_INDEX(branch_id);
						newBranch.mEndIndex = myDB_Table_branches.get_END_INDEX(branch_id);
						// The flag is stored as the text "true" or "false". Boolean.valueOf treats
						// anything other than a case-insensitive "true", including null, as false,
						// so such rows load as data branches.
						if(!Boolean.valueOf(myDB_Table_branches.get_COLUMN_BRANCH_IS_FFT(branch_id)))
							newDataFolder.addBranch(newBranch);
						else
							newDataFolder.addFftBranches(newBranch);
						
						folder_branch_cursor.moveToNext();
				}
				
				experiment.insertDataFolder(newDataFolder);
				experiment_folderCursor.moveToNext();
			}
			
			return experiment;			
		}
		
		return null;			
	}
	
	/**
	 * A simpler rebuild by experiment name. Branch names are used as stored, every branch goes to
	 * the data list, and prediction, blood pressure and manual-sampling fields are not restored.
	 * It returns null when the name stored for the found id differs from the name asked for.
	 */
	public synchronized MiLABXExperiment getExperimentFromDBByName(String name)
	{
		MiLABXExperiment experiment = null;
		
		long getRecordId = myDB_Table_experiments.getRecordId(name);
		Cursor experimentCursor = myDB_Table_experiments.GET_RECORD((int)getRecordId);
		
		if(experimentCursor != null)
		{
			String iOpredelenoIme = experimentCursor.getString(experimentCursor.getColumnIndex("_NAME"));
			
			// The check compares the stored name with the requested one exactly, including case.
			if(iOpredelenoIme.compareTo(name) != 0)
				return null;
			
			
			Cursor experiment_folderCursor = myDB_Table_ExperimentFolderConnector.getExperimentFolders((int)getRecordId);
	
			if(experiment_folderCursor == null)
				return null;
			
			experiment = new MiLABXExperiment();
			
			experiment.setExperimentName(name);
			
			experiment_folderCursor.moveToFirst();
			
			while (!experiment_folderCursor.isAfterLast())
			{
				int folder_id = experiment_folderCursor.getInt(experiment_folderCursor.getColumnIndex("_COLUMN_FOLDER_ID"));
				Cursor cur = myDB_Table_FolderBranchConnector.getFolderBranches(folder_id);
				
				if(cur == null)
					return null;
				
				MiLABXDataFolder newDataFolder = new MiLABXDataFolder (experiment, "",true);
				
				newDataFolder.setIsArchive(true);
				newDataFolder.setIsUsed(true);
				newDataFolder.setIsPredictionOn(myDB_Table_folders.get_COLUMN_FOLDER_PREDICTION_ON(folder_id) ==1);
				newDataFolder.setSamplingRate (EnumExperimentRate.fromValue(myDB_Table_folders.get_COLUMN_FOLDER_SAMPLE_RATE(folder_id)) );
				newDataFolder.setSamplingType(myDB_Table_folders.get_COLUMN_FOLDER_SAMPLE_TYPE(folder_id));
				newDataFolder.setDuration(myDB_Table_folders.get_COLUMN_FOLDER_DURATION(folder_id));
				newDataFolder.setNotes(myDB_Table_folders.get_COLUMN_FOLDER_NOTES(folder_id));
				newDataFolder.setVideoPath(myDB_Table_folders.get_COLUMN_VIDEO_PATH(folder_id));
				newDataFolder.setSamplingRateUnit(EnumSamplingRateUnit.value(myDB_Table_folders.get_COLUMN_FOLDER_SAMPLING_RATE_UNIT(folder_id)));
				newDataFolder.setHasVideo (myDB_Table_folders.get_COLUMN_FOLDER_HAS_VIDEO(folder_id) == 1);
				
				
				cur.moveToFirst();
				
				while (!cur.isAfterLast())
				{	
					 int branch_id = cur.getInt(cur.getColumnIndex("_COLUMN_BRANCH_ID"));
					 MiLABXDataBranch newBranch = new MiLABXDataBranch(newDataFolder,true);
					 
					 // Here the stored branch name is used as it is, without the "#" splitting
					 // done in getExperimentFromDBByRecordId.
					 newBranch.setBranchName(myDB_Table_branches.get_COLUMN_BRANCH_NAME(branch_id));
					 newBranch.setBranchUnit(myDB_Table_branches.get_COLUMN_BRANCH_UNIT(branch_id));
					 newBranch.setDefaultUnitPrefix(AppUtils.EnumUnitState.fromValue(myDB_Table_branches.get_COLUMN_BRANCH_BASE_UNIT_PREFIX(branch_id)), 
							 						myDB_Table_branches.get_COLUMN_BRANCH_BASE_UNIT_PREFIX_VALUE(branch_id), 
							 						AppUtils.EnumUnitState.fromValue(myDB_Table_branches.get_COLUMN_BRANCH_DEFAULT_UNIT_PREFIX(branch_id)), 
							 						myDB_Table_branches.get_COLUMN_BRANCH_DEFAULT_UNIT_PREFIX_VALUE(branch_id));
					 
					 newBranch.setEnumDataOrigen(MiLABXDataBranch.EnumDataOrigen.fromValue(myDB_Table_branches.get_COLUMN_BRANCH_ORIGEN(branch_id)));
					 newBranch.setGlobalId(myDB_Table_branches.get_COLUMN_BRANCH_GLOBAL_ID(branch_id));
					 newBranch.setLegendReccordEnabled(myDB_Table_branches.get_COLUMN_BRANCH_LEGEND_RECORD_ENABLED(branch_id) == 1);
					 newBranch.setMeasurementIndex(myDB_Table_branches.get_COLUMN_BRANCH_MEASUREMENT(branch_id));
					 newBranch.setViewIndex(myDB_Table_branches.get_COLUMN_BRANCH_VIEW(branch_id));
					 newBranch.setPlotColor(myDB_Table_branches.get_COLUMN_BRANCH_COLOR(branch_id));
					 newBranch.setRate(EnumExperimentRate.fromValue(myDB_Table_branches.get_COLUMN_BRANCH_RATE(branch_id)));
					 newBranch.setSensorType(EnumSensors.toEnum(myDB_Table_branches.get_COLUMN_BRANCH_LABMATE_ID(branch_id)));
	
					 newDataFolder.addBranch(newBranch);
					 cur.moveToNext();
				}
				
				experiment_folderCursor.moveToNext();
			}				
		}

		return experiment;
	}
    
	public synchronized Cursor getAllExperiments()
	{
		return myDB_Table_experiments.ALL_RECORDS(); 
	}
	
	public synchronized List<String> getAllAccounts()
	{
		return myDB_Table_users.getAllAccounts();
	}
	
	public synchronized Cursor getLatestExperimentCursor()
	{
		return myDB_Table_experiments.getLatestExperimentCursor();
	}

	
	/**
	 * These three helpers read a JSON column of the current cursor row and turn it into an array
	 * through the shared parser. The keys must match those written by insertResearch and
	 * updateResearch.
	 */
	private MiLABXResearchVariable[] getResearchVariablesArrayFromJSON(Cursor cursor)
	{
		String variablesJSON = cursor
								.getString(cursor.getColumnIndex("_RESEARCH_VARIABLES"));
		return ParseManager.getInstance().fromJSON(variablesJSON, MiLABXResearchVariable[].class);
	}
	
	private String[] getResearchMaterialsArrayFromJSON(Cursor cursor)
	{
		String materialsJSON = cursor
								.getString(cursor.getColumnIndex("_MATERIALS"));
		return ParseManager.getInstance().fromJSON(materialsJSON, String[].class);
	}
	
	private MiLABXResearchAttachedExperiment[] getResearchAttachedExperimentsArrayFromJSON(Cursor cursor)
	{
		String variablesJSON = cursor
				.getString(cursor.getColumnIndex("_ATTACHED_EXPERIMENTS"));
		return ParseManager.getInstance().fromJSON(variablesJSON, MiLABXResearchAttachedExperiment[].class);
	}
	
	/**
	 * Lists, namely variables, materials and attached experiments, are stored as JSON text. Every
	 * other research field is stored as its own column. It returns the research table's
	 * createRecord result.
	 */
	public synchronized long insertResearch(MiLABXResearch research)
	{
		ContentValues values = new ContentValues();
		
		values.put("_SCHOOL_NAME", research.getSchoolName());
		values.put("_CLASS_NAME", research.getClassName());
		values.put("_STUDENTS_NAME", research.getStudentsName());
		values.put("_RESEARCH_QUESTION", research.getResearchQuestion());
		values.put("_SCIENTIFIC_BACKGROUND", research.getScientificBackground());
		values.put("_HYPOTHESIS", research.getHypothesis());
		values.put("_RESEARCH_TITLE", research.getResearchTitle());
		values.put("_RESEARCH_VARIABLES", ParseManager.getInstance().toJSON(research.getResearchVariables()));
		values.put("_NUM_OF_TREATMENTS", research.getNumOfTreatments());
		values.put("_TREATMENTS_DETAILS", research.getTreatmentsDetails());
		values.put("_CONTROLS_COUNTS", research.getControlsCounts());
		values.put("_CONTROLS_DETAILS", research.getControlsDetails());
		values.put("_DURATION_UNIT", research.getDurationUnit());
		values.put("_DURATION_OF_EXPERIMENT", research.getDurationOfExperiment());
		values.put("_SAMPLE_RATE", research.getSampleRate());
		values.put("_DURATION_DETAILS", research.getDurationDetails());
		values.put("_REPETITIONS_COUNT", research.getRepetitionsCount());
		values.put("_DEVICE_USED", research.getDeviceUsed());
		values.put("_MATERIALS", ParseManager.getInstance().toJSON(research.getMaterials()));
		values.put("_PROTOCOL", research.getProtocol());
		values.put("_ATTACHED_EXPERIMENTS", ParseManager.getInstance().toJSON(research.getAttachedExperiments()));
		values.put("_CONCLUSIONS", research.getConclusions());
		
		return myDB_Table_research.createRecord(values);
	}
	
	/**
	 * Writes the same columns as insertResearch to the row named by research.getRecordId(), and
	 * returns the table's updateRecord result.
	 */
	public synchronized int updateResearch(MiLABXResearch research)
	{
		ContentValues values = new ContentValues();
		
		values.put("_SCHOOL_NAME", research.getSchoolName());
		values.put("_CLASS_NAME", research.getClassName());
		values.put("_STUDENTS_NAME", research.getStudentsName());
		values.put("_RESEARCH_QUESTION", research.getResearchQuestion());
		values.put("_SCIENTIFIC_BACKGROUND", research.getScientificBackground());
		values.put("_HYPOTHESIS", research.getHypothesis());
		values.put("_RESEARCH_TITLE", research.getResearchTitle());
		values.put("_RESEARCH_VARIABLES", ParseManager.getInstance().toJSON(research.getResearchVariables()));
		values.put("_NUM_OF_TREATMENTS", research.getNumOfTreatments());
		values.put("_TREATMENTS_DETAILS", research.getTreatmentsDetails());
		values.put("_CONTROLS_COUNTS", research.getControlsCounts());
		values.put("_CONTROLS_DETAILS", research.getControlsDetails());
		values.put("_DURATION_UNIT", research.getDurationUnit());
		values.put("_DURATION_OF_EXPERIMENT", research.getDurationOfExperiment());
		values.put("_SAMPLE_RATE", research.getSampleRate());
		values.put("_DURATION_DETAILS", research.getDurationDetails());
		values.put("_REPETITIONS_COUNT", research.getRepetitionsCount());
		values.put("_DEVICE_USED", research.getDeviceUsed());
		values.put("_MATERIALS", ParseManager.getInstance().toJSON(research.getMaterials()));
		values.put("_PROTOCOL", research.getProtocol());
		values.put("_ATTACHED_EXPERIMENTS", ParseManager.getInstance().toJSON(research.getAttachedExperiments()));
		values.put("_CONCLUSIONS", research.getConclusions());
		
		return myDB_Table_research.updateRecord(research.getRecordId(), values);
	}
	
	/**
	 * Builds one research record from its row. Arrays that parse to null are passed on as null
	 * lists rather than empty ones. The cursor is closed on both the found and the not-found
	 * paths, and null is returned when no row exists.
	 */
	public synchronized MiLABXResearch getResearchFromDB(int recordId)
	{
		Cursor cursor = myDB_Table_research.getResearch(recordId);
		
		if(cursor != null && cursor.moveToFirst())
		{
			MiLABXResearchVariable[] variables = getResearchVariablesArrayFromJSON(cursor);
			String[] materials = getResearchMaterialsArrayFromJSON(cursor);
			MiLABXResearchAttachedExperiment[] attachedExperiments = getResearchAttachedExperimentsArrayFromJSON(cursor);
			
			MiLABXResearch research;
			
			research = new  MiLABXResearch(cursor.getInt(cursor.getColumnIndex("_id")),
							               cursor.getString(cursor.getColumnIndex("_SCHOOL_NAME")),
							               cursor.getString(cursor.getColumnIndex("_CLASS_NAME")),
							               cursor.getString(cursor.getColumnIndex("_STUDENTS_NAME")),
							               cursor.getString(cursor.getColumnIndex("_RESEARCH_QUESTION")),
							               cursor.getString(cursor.getColumnIndex("_SCIENTIFIC_BACKGROUND")),
							               cursor.getString(cursor.getColumnIndex("_HYPOTHESIS")),
							               cursor.getString(cursor.getColumnIndex("_RESEARCH_TITLE")),
							               variables == null ? null : Arrays.asList(variables),
							               cursor.getInt(cursor.getColumnIndex("_NUM_OF_TREATMENTS")),
							               cursor.getString(cursor.getColumnIndex("_TREATMENTS_DETAILS")),
							               cursor.getInt(cursor.getColumnIndex("_CONTROLS_COUNTS")),
							               cursor.getString(cursor.getColumnIndex("_CONTROLS_DETAILS")),
							               cursor.getInt(cursor.getColumnIndex("_DURATION_UNIT")),
							               cursor.getString(cursor.getColumnIndex("_DURATION_OF_EXPERIMENT")),
							               cursor.getString(cursor.getColumnIndex("_SAMPLE_RATE")),
							               cursor.getString(cursor.getColumnIndex("_DURATION_DETAILS")),
							               cursor.getInt(cursor.getColumnIndex("_REPETITIONS_COUNT")),
							               cursor.getInt(cursor.getColumnIndex("_DEVICE_USED")),
							               materials == null ? null : Arrays.asList(materials),
							               cursor.getString(cursor.getColumnIndex("_PROTOCOL")),
							               attachedExperiments == null ? null : Arrays.asList(attachedExperiments),
							               cursor.getString(cursor.getColumnIndex("_CONCLUSIONS")));
			
			cursor.close();
			return research;
		}
		
		if(cursor != null)
			cursor.close();
		
		return null;
	}
	
	/**
	 * Maps every research row in cursor order. An empty table or a null cursor gives an empty
	 * list.
	 */
	public synchronized List<MiLABXResearch> getAllResearchFromDB()
	{
		List<MiLABXResearch> researches = new ArrayList<MiLABXResearch>();
		Cursor cursor = myDB_Table_research.getAllResearch();
		
		MiLABXResearch research;
		
		// A do-while is used because moveToFirst has already placed the cursor on the first row.
		if(cursor != null && cursor.moveToFirst())
		{
			do 
			{
				MiLABXResearchVariable[] variables = getResearchVariablesArrayFromJSON(cursor);
				String[] materials = getResearchMaterialsArrayFromJSON(cursor);
				MiLABXResearchAttachedExperiment[] attachedExperiments = getResearchAttachedExperimentsArrayFromJSON(cursor);
				
				research = new  MiLABXResearch(cursor.getInt(cursor.getColumnIndex("_id")),
									           cursor.getString(cursor.getColumnIndex("_SCHOOL_NAME")),
									           cursor.getString(cursor.getColumnIndex("_CLASS_NAME")),
									           cursor.getString(cursor.getColumnIndex("_STUDENTS_NAME")),
									           cursor.getString(cursor.getColumnIndex("_RESEARCH_QUESTION")),
									           cursor.getString(cursor.getColumnIndex("_SCIENTIFIC_BACKGROUND")),
									           cursor.getString(cursor.getColumnIndex("_HYPOTHESIS")),
									           cursor.getString(cursor.getColumnIndex("_RESEARCH_TITLE")),
									           variables == null ? null : Arrays.asList(variables),
									           cursor.getInt(cursor.getColumnIndex("_NUM_OF_TREATMENTS")),
									           cursor.getString(cursor.getColumnIndex("_TREATMENTS_DETAILS")),
									           cursor.getInt(cursor.getColumnIndex("_CONTROLS_COUNTS")),
									           cursor.getString(cursor.getColumnIndex("_CONTROLS_DETAILS")),
									           cursor.getInt(cursor.getColumnIndex("_DURATION_UNIT")),
									           cursor.getString(cursor.getColumnIndex("_DURATION_OF_EXPERIMENT")),
									           cursor.getString(cursor.getColumnIndex("_SAMPLE_RATE")),
									           cursor.getString(cursor.getColumnIndex("_DURATION_DETAILS")),
									           cursor.getInt(cursor.getColumnIndex("_REPETITIONS_COUNT")),
									           cursor.getInt(cursor.getColumnIndex("_DEVICE_USED")),
									           materials == null ? null : Arrays.asList(materials),
									           cursor.getString(cursor.getColumnIndex("_PROTOCOL")),
									           attachedExperiments == null ? null : Arrays.asList(attachedExperiments),
									           cursor.getString(cursor.getColumnIndex("_CONCLUSIONS")));

				researches.add(research);

			} while (cursor.moveToNext());

			cursor.close();
		}
		
		return researches;
	}

	public synchronized int deleteResearch(int recordId)
	{
		return myDB_Table_research.deleteRecord(recordId);
	}



		/**
		 * Base parcelable record for topics and activities. recordId is the local row key, and id
		 * holds the server id or, for a new local workbook, a number one above the last local
		 * save.
		 */
		public static class Entity implements Parcelable
		{
			public int recordId;
			/**
			 * Evaluated each time an Entity is built. Example: if the last local save id is 41, a
			 * new entity gets "42". saveLocal records this id, so the next new entity gets 43.
			 */
			public String id= String.valueOf(1+MiLABXSharedPreferences.getLastLocalSaveId(MiLABXApplication.sharedInstance().getApplicationContext()));
			public String name = "";
			public String icon_link = "";
			public String icon_name = "";
			public String am_package_version = "";
			public String version = "";


			public Entity()
			{
			}

			/**
			 * recordId and six strings, including id, am_package_version and version, travel in
			 * the parcel, so a received entity keeps its id. The read order must match
			 * writeToParcel exactly.
			 */
			protected void readFromParcel(Parcel v)
			{
				recordId = v.readInt();
				name = v.readString();
				icon_link = v.readString();
				icon_name = v.readString();
				id = v.readString();
				am_package_version = v.readString();
				version = v.readString();
			}

			public void writeToParcel(Parcel parcel, int arg1) 
			{
				parcel.writeInt(recordId);
				parcel.writeString(name);
				parcel.writeString(icon_link);
				parcel.writeString(icon_name);
				parcel.writeString(id);
				parcel.writeString(am_package_version);
				parcel.writeString(version);
			}		

			public Entity(final Parcel v){ readFromParcel(v); }
			public int		 describeContents(){ return 0; }
			/**
			 * Each subclass declares its own CREATOR so that unparceling builds the right
			 * subclass.
			 */
			public static final 	Parcelable.Creator<Entity> CREATOR = new Parcelable.Creator<Entity>() 
			{
				public Entity createFromParcel(Parcel parcel) 
				{
					return new Entity(parcel);
				}

				public Entity[] newArray(int size) 
				{
					return new Entity[size];
				}
			};
		}

		/**
		 * A topic with the activities filed under it. The list is parceled after the base Entity
		 * fields.
		 */
		public static class Topic extends Entity
		{		
			public List<Activity> list_activities=new ArrayList<Activity>();

			public Topic(){ }
			public Topic(Parcel parcel) { readFromParcel(parcel); }
			public void readFromParcel(Parcel v)
			{
				super.readFromParcel(v);
				// readList fills the existing list in place, using Activity's class loader to
				// rebuild the elements.
				v.readList(list_activities,Activity.class.getClassLoader());
			}
			public void writeToParcel(Parcel parcel, int arg1) 
			{
				super.writeToParcel(parcel,arg1);
				parcel.writeList(list_activities);
			}

			List<Activity>getTopicActivities(){ return list_activities; }

			public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>() 
			{
				public Topic createFromParcel(Parcel parcel) 
				{
					return new Topic(parcel);
				}

				public Topic[] newArray(int size) 
				{
					return new Topic[size];
				}
			};
		}

		/**
		 * An activity record. After the Entity fields it adds category, resource archive name and
		 * link, review flag and type. activity_status is not written to the parcel, so a received
		 * Activity has status 0.
		 */
		public static class Activity extends Entity
		{	
			
			/**
			 * The defaults apply to activities not loaded from the database: category "4", and -1
			 * for review flag and type.
			 */
			public String category = "4";
			public String resources_name="";
			public String resources_link="";
			public int for_review=-1;
			public int activity_type=-1;
			public int activity_status=0;
						
			/**
			 * The order after super must match writeToParcel: category, resources_name,
			 * resources_link, for_review, activity_type.
			 */
			public void readFromParcel(Parcel v)
			{
				super.readFromParcel(v);
				category=v.readString();
				resources_name=v.readString();
				resources_link=v.readString();
				for_review = v.readInt();
				activity_type=v.readInt();
			}

			public void writeToParcel(Parcel parcel, int arg1) 
			{
				super.writeToParcel(parcel,arg1);
				parcel.writeString(category);
				parcel.writeString(resources_name);
				parcel.writeString(resources_link);
				parcel.writeInt(for_review);
				parcel.writeInt(activity_type);
			}	
			
			public Activity(){}
			public Activity(final Parcel v){ readFromParcel(v); }
			public static final Parcelable.Creator<Activity> CREATOR = new Parcelable.Creator<Activity>() 
			{
				public Activity createFromParcel(Parcel parcel) 
				{
					return new Activity(parcel);
				}

				public Activity[] newArray(int size) 
				{
					return new Activity[size];
				}
			};
		}	


		/**
		 * A workbook: an activity together with its book file, experiment setups, videos, sensor,
		 * measurement and grade lists, and state. It can be checked, saved, zipped, loaded and
		 * deleted both on disk and in the database.
		 */
		public static class Workbook extends Activity
		{
			/**
			 * isReadyForUpload returns the first failing check as one of these codes, or ERROR_OK
			 * when every check passes.
			 */
			public static enum ErrorCode
			{
				ERROR_NAME,
				ERROR_WORKGROUP_ID,
				ERROR_DESCRIPTION,
				ERROR_ICON,
				ERROR_THUMB,
				ERROR_PDF,
				ERROR_GRADE_LEVELS,
				ERROR_OK
			}
			/**
			 * File names for the icon, thumbnails and resources archive are derived from the
			 * default id assigned by Entity, so a new workbook's files are named after its future
			 * local id.
			 */
			public Workbook(String workbookName)
			{
				this.name=workbookName;
				this.icon_name = AppUtils.getFileNameBasedOnType(MiLABXApplication.sharedInstance().getApplicationContext(), id, AppUtils.EnumStoreFileTypes.en_activityIcon);
				workbook_thumb1 = AppUtils.getFileNameBasedOnType(MiLABXApplication.sharedInstance().getApplicationContext(), id, AppUtils.EnumStoreFileTypes.en_Thumb1);
				workbook_thumb2 = AppUtils.getFileNameBasedOnType(MiLABXApplication.sharedInstance().getApplicationContext(), id, AppUtils.EnumStoreFileTypes.en_Thumb2);
				workbook_thumb3 = AppUtils.getFileNameBasedOnType(MiLABXApplication.sharedInstance().getApplicationContext(), id, AppUtils.EnumStoreFileTypes.en_Thumb3);
				resources_name = AppUtils.getFileNameBasedOnType(MiLABXApplication.sharedInstance().getApplicationContext(), id, AppUtils.EnumStoreFileTypes.en_activityResourcesArchive);
			}

			public Workbook()
			{
				this.icon_name = AppUtils.getFileNameBasedOnType(MiLABXApplication.sharedInstance().getApplicationContext(), id, AppUtils.EnumStoreFileTypes.en_activityIcon);
				workbook_thumb1 = AppUtils.getFileNameBasedOnType(MiLABXApplication.sharedInstance().getApplicationContext(), id, AppUtils.EnumStoreFileTypes.en_Thumb1);
				workbook_thumb2 = AppUtils.getFileNameBasedOnType(MiLABXApplication.sharedInstance().getApplicationContext(), id, AppUtils.EnumStoreFileTypes.en_Thumb2);
				workbook_thumb3 = AppUtils.getFileNameBasedOnType(MiLABXApplication.sharedInstance().getApplicationContext(), id, AppUtils.EnumStoreFileTypes.en_Thumb3);
				resources_name = AppUtils.getFileNameBasedOnType(MiLABXApplication.sharedInstance().getApplicationContext(), id, AppUtils.EnumStoreFileTypes.en_activityResourcesArchive);
			}

			/**
			 * Parses a JSON array of sensor objects into sensor enums. Null or empty input leaves
			 * an empty list. On a parse error the exception is printed and the sensors read so far
			 * are kept.
			 */
			public void setSensorsFromString(String sensorIds)
			{
				this.sensors=new ArrayList<EnumSensors>();
				
				if(sensorIds==null || sensorIds.isEmpty())
					return;
				
				try 
				{
						JSONArray array=new JSONArray(sensorIds);
					
						
						for(int i=0;i<array.length();i++)
						{
							JSONObject jsonObject=(JSONObject) array.get(i);
							MiLABXServerAPI.WorkbookSensor sensor=ParseManager.getInstance().fromJSON(jsonObject.toString(), MiLABXServerAPI.WorkbookSensor.class);
							
							// Entries with id -26368 are skipped, and id 217 is stored as 116
							// before the enum is looked up.
							if(sensor.id == -26368)
								continue;
							
							if(sensor.id == 217)
								sensor.id=116;
							
								
							this.sensors.add(EnumSensors.toEnum(sensor.id));
						}				
					
				} 
				catch (Exception e) 
				{
						e.printStackTrace();
				}
			} 
 
			/**
			 * Collects workbook_measurement_id from each object in the JSON array. Like the sensor
			 * parser, it leaves an empty list for empty input and keeps a partial list after an
			 * error.
			 */
			public void setMeasurementsFromString(String measurementsId)
			{
				this.workbookMeasurments=new ArrayList<Integer>();
				
				if(measurementsId==null || measurementsId.isEmpty())
					return;
				
				try 
				{
						JSONArray array=new JSONArray(measurementsId);
					
						
						for(int i=0;i<array.length();i++)
						{
							JSONObject jsonObject=(JSONObject) array.get(i);
							MiLABXServerAPI.WorkbookMeasurement measurement=ParseManager.getInstance().fromJSON(jsonObject.toString(), MiLABXServerAPI.WorkbookMeasurement.class);
			
							this.workbookMeasurments.add(measurement.workbook_measurement_id);
						}				
					
				} 
				catch (Exception e) 
				{
						e.printStackTrace();
				}
			} 

			/**
			 * Grade levels arrive as an array of numeric strings, for example ["3","4"] gives
			 * [3,4]. The first entry that is not a number stops the loop, and the earlier entries
			 * are kept.
			 */
			public void setGradeLevelsFromString(String gradeLevelsIds)
			{
				this.gradeLevels=new ArrayList<Integer>();
				
				if(gradeLevelsIds==null || gradeLevelsIds.isEmpty())
					return;
				
				try 
				{
						JSONArray array=new JSONArray(gradeLevelsIds);

						
						for(int i=0;i<array.length();i++)
						{
							String a=array.getString(i);

							this.gradeLevels.add(Integer.parseInt(a));
						}				
					
				} 
				catch (Exception e) 
				{
						e.printStackTrace();
				}
			}
			
			/**
			 * Guests get a limit of Integer.MAX_VALUE. Signed-in users get their stored upload
			 * limit. The workbook's current size is subtracted, so a negative result means the
			 * workbook is over the limit.
			 */
			public long getAvailableSize()
			{
				long availableSize=MiLABXSharedPreferences.getLoginAsGuest(MiLABXApplication.sharedInstance().getApplicationContext())
						? Integer.MAX_VALUE  : MiLABXDataHandler.Database.getUserUploadFileMaxSize((int)MiLABXDataHandler.Database.getCurrentLoggedInUserId());
				return availableSize- getWorkbookSize();
			}
			
			public Workbook(Parcel parcel) { readFromParcel(parcel); }
			public String user_id = "";
			public String user_name = "";
			public String description = "";
			public String country_id = "";
			public String language_id = "";
			public String workbook_thumb1 = "";
			public String workbook_thumb2 = "";
			public String workbook_thumb3 = "";
			public String workbook_thumb1_link = "";
			public String workbook_thumb2_link = "";
			public String workbook_thumb3_link = "";
			public String price = "";
			public String author = "";
			public String author_id = "";
			public String workbook_id_after_upload = "";
			public String workgroup_id="";
			public String source_id="";
			public int action_id;
			public int crop_to_id;
			public eBook book;
			public ArrayList<Integer>workbookMeasurments;
			public ArrayList<Integer>gradeLevels;
			public ArrayList<EnumSensors>sensors;
			public List<WorkbookSetup> setups = new ArrayList<WorkbookSetup>();
			public boolean isWorkgroupStore;
			public List<String>videoPaths=new ArrayList<String>();
			
			/**
			 * Stored in the database and in parcels by ordinal, so reordering or inserting
			 * constants changes the meaning of saved values: UNKNOWN 0, SAVED_LOCAL 1, IN_REVIEW
			 * 2, UPLOADED 3, DOWNLOADED 4, DOWNLOADING 5, APPROVED 6, APPROVED_AND_DOWNLOADED 7.
			 */
			public enum EnumWorkbookState
			{
				WS_UNKNOWN,
				WS_SAVED_LOCAL,
				WS_IN_REVIEW,
				WS_UPLOADED,
				WS_DOWNLOADED,
				WS_DOWNLOADING,
				WS_APPROVED,
				WS_APPROVED_AND_DOWNLOADED; 
				
				 /**
				  * A linear search over the constants. Any value outside 0..7, for example 8,
				  * throws IllegalArgumentException.
				  */
				 static EnumWorkbookState fromValue(int v) throws IllegalArgumentException 
				 {
					 for (EnumWorkbookState fromOrdinal : values()) 
					 {
						 if (fromOrdinal.ordinal() == v)
							 return fromOrdinal;
					 }
					 
					 throw new IllegalArgumentException("Invalid rate: " + v);
				 }
			}
			
			public EnumWorkbookState 	state = EnumWorkbookState.WS_UNKNOWN;

			/**
			 * Adds the size of the book file and of the existing video files of the first setup.
			 * It returns 0 when there is no book, because video sizes are counted only inside the
			 * book branch.
			 */
			public long getWorkbookSize()
			{
				int videosSize=0;
				int result=0;
				
				if( book!=null)
				{
					String ext = StringUtils.fileExt(book.content_path);
					
					// When content_path has no file extension, the size is read from the file
					// behind the book's Uri path instead.
					if (ext == null || ext.isEmpty())
					{
						if(book.uri != null && book.uri.getPath() != null && !book.uri.getPath().isEmpty())
						{
							File bookFile= new File(book.uri.getPath());
							
							if(bookFile.exists()) result += bookFile.length();
						}
					}
					else if(book.content_path != null && !book.content_path.isEmpty())
					{
						File bookFile= new File(book.content_path);
						
						if(bookFile.exists()) result += bookFile.length();
					}
				
					int size=this.videoPaths.size();
					
					// Only setups.get(0) is measured. Videos with empty paths or missing files add
					// nothing.
					if(this.setups.size()>0)
					{
						WorkbookSetup setup=this.setups.get(0);
						
						if(setup!=null && setup.videos.size()!=0)
							for(WorkbookVideo video : setup.videos)
							{
								if(video.path!=null && !video.path.isEmpty())
								{
									File file=new File(video.path);

									if(file.exists())
										videosSize+=file.length();

								}		
							}
					}
				
					result += videosSize;
				}
				
					return result;
			}
			
			
			
			/**
			 * Checks in a fixed order and returns the first failure: name, description, workgroup
			 * id (for workgroup-store workbooks only), grade levels, icon PNG, first-thumbnail
			 * PNG, then the book and its file. Thumbnails 2 and 3 are not required.
			 */
			public ErrorCode isReadyForUpload()
			{
				if(this.name.isEmpty())
					return ErrorCode.ERROR_NAME;
				
				if(this.description.isEmpty())
					return ErrorCode.ERROR_DESCRIPTION;
				
				if(this.isWorkgroupStore && this.workgroup_id.isEmpty())
					return ErrorCode.ERROR_WORKGROUP_ID;
				
				if(this.gradeLevels == null || this.gradeLevels.isEmpty())
					return ErrorCode.ERROR_GRADE_LEVELS;
				
				// Images are looked up as "<name>.png" inside the folder named after the
				// workbook's id.
				File workbookFolder = MiLABXFilePersister.createNewFolderInWorkbooksFolder(MiLABXApplication.sharedInstance().getApplicationContext(),this.id);
				
				if(!new File(workbookFolder, this.icon_name + ".png").exists())
					return ErrorCode.ERROR_ICON;
				
				if(!new File(workbookFolder, this.workbook_thumb1 + ".png").exists())
					return ErrorCode.ERROR_THUMB;
				
				if(this.book == null)
					return ErrorCode.ERROR_PDF;
				
				if(! new File(this.book.content_path).exists())
					return ErrorCode.ERROR_PDF;
				
				return ErrorCode.ERROR_OK; 
			}
			
			/**
			 * The read order must match writeToParcel below field for field: strings, the state
			 * ordinal, the book, the setup count followed by each setup, then the workgroup id
			 * and the video paths.
			 */
			public void readFromParcel(Parcel v)
			{
				super.readFromParcel(v);
				user_id = v.readString();
				workbook_id_after_upload = v.readString();
				user_name = v.readString();
				author = v.readString();
				author_id = v.readString();
				description = v.readString();
				country_id = v.readString();
				language_id = v.readString();
				workbook_thumb1 = v.readString();
				workbook_thumb2 = v.readString();
				workbook_thumb3 = v.readString();
				workbook_thumb1_link = v.readString();
				workbook_thumb2_link = v.readString();
				workbook_thumb3_link = v.readString();
				price = v.readString();
				state = EnumWorkbookState.fromValue(v.readInt()); 
				book = new eBook(v);
				int setupSize = v.readInt();
				this.setups.clear();
				for(int i = 0 ; i < setupSize ; i++ )
					this.setups.add(new WorkbookSetup(v));
				workgroup_id = v.readString();
				v.readStringList(videoPaths);


			}

			/**
			 * Writes fields in the order readFromParcel reads them. The book is written without a
			 * null check, so book must be set before the workbook is parceled.
			 */
			public void writeToParcel(Parcel parcel, int arg1) 
			{
				super.writeToParcel(parcel,arg1);
				parcel.writeString(user_id);
				parcel.writeString(workbook_id_after_upload);
				parcel.writeString(user_name);
				parcel.writeString(author);
				parcel.writeString(author_id);
				parcel.writeString(description);
				parcel.writeString(country_id);
				parcel.writeString(language_id);							
				parcel.writeString(workbook_thumb1);
				parcel.writeString(workbook_thumb2);
				parcel.writeString(workbook_thumb3);
				parcel.writeString(workbook_thumb1_link);
				parcel.writeString(workbook_thumb2_link);
				parcel.writeString(workbook_thumb3_link);
				parcel.writeString(price);
				parcel.writeInt(state.ordinal());
				// readFromParcel always builds a new eBook at this position, so writer and reader
				// stay aligned only when a book is present.
				book.writeToParcel(parcel, arg1);	
				parcel.writeInt(this.setups.size());
				for(WorkbookSetup setup : this.setups)
					setup.writeToParcel(parcel, arg1);
				parcel.writeString(workgroup_id);
				parcel.writeStringList(videoPaths);
			}	

			@Override
			public int		 describeContents(){ return 0; }
			public static final 	Parcelable.Creator<Workbook> CREATOR  = new Parcelable.Creator<Workbook>()
			{
				public Workbook createFromParcel(Parcel parcel) 
				{
					return new Workbook(parcel);
				}

				public Workbook[] newArray(int size) 
				{
					return new Workbook[size];
				}
			};


			/**
			 * Returns the sensor ids of the first setup in list order. If there are no setups, or
			 * any other exception occurs, it prints the error and returns null.
			 */
			public Integer[]getSensorsArray()
			{
				try
				{
					ArrayList<WorkbookSensor> ss =  (ArrayList<WorkbookSensor>) this.setups.get(0).sensors;
					Integer[] result= new Integer[ss.size()];

					for(int i = 0 ; i < ss.size(); i++)
						result[i]=ss.get(i).sensor_id;

					return result;


				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}

				return null;
			} 
			

			/**
			 * Returns the first setup's measurement ids as an array, or null when there is no
			 * setup.
			 */
			public Integer[]getMeasurementsIds()
			{
				try
				{										
					return this.setups.get(0).workbookMeasurements.toArray(new Integer[0]);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
				return null;
			} 
			
			/**
			 * A workbook counts as equal when it has the same number of setups, the same identity
			 * fields and state, matching book presence and content, equal setups, and equal video
			 * paths at each index. Two workbooks that both have no book count as equal once the
			 * earlier checks pass.
			 */
			public boolean compare(Workbook second_wb)
			{
				if(this.setups.size() !=  second_wb.setups.size())
					return false;
				
				if(this.setups.size() > 0 && !this.setups.get(0).compare( second_wb.setups.get(0)))
					return false;
				
				boolean result =  isSameWorkbook(second_wb) && second_wb.state.compareTo(this.state) == 0;
				
				if(result == false)
					return false;
				
				if(book == null && second_wb.book != null)
					return  false;
				
				if(book != null && second_wb.book == null)
					return  false;
				
				// This early return skips the per-setup and video-path checks when neither
				// workbook has a book.
				if(book == null && second_wb.book == null)
					return  true;
				
				result = second_wb.book.compare(book) ;

				for(int i = 0 ; i < this.setups.size(); i++)
				{
					result = result && this.setups.get(i).compare(second_wb.setups.get(i));
					if(result == false)
						return false;
				}		
				
				
				for(int i = 0 ; i < this.videoPaths.size(); i++)
				{
					result = result && this.videoPaths.get(i).compareTo(second_wb.videoPaths.get(i))==0;
					if(result == false)
						return false;
				}
				

				return result;
			}
			
			/**
			 * Compares the record id and the identity and metadata strings field by field.
			 * Category, price, state, type and status are not part of this test. A null field in
			 * either workbook makes compareTo throw.
			 */
			public boolean isSameWorkbook(Workbook wb)
			{
				return wb.recordId == this.recordId &&
					   wb.workgroup_id.compareTo(workgroup_id) == 0 &&
					   
					 wb.id.compareTo(this.id) == 0			  &&
					 wb.name.compareTo(this.name)== 0	    &&
					 wb.icon_link.compareTo(this.icon_link)== 0 &&
					 wb.icon_name.compareTo(this.icon_name)== 0 &&
					 wb.am_package_version.compareTo(this.am_package_version)== 0 &&
					 wb.version.compareTo(this.version) == 0 &&
					 wb.user_id.compareTo(this.user_id) == 0 &&
					 wb.user_name.compareTo(this.user_name) == 0	 &&
					 wb.author.compareTo(this.author)== 0 &&
					 wb.author_id.compareTo(this.author_id)== 0 &&		
					 wb.for_review == this.for_review && 
					 wb.resources_link.compareTo(this.resources_link)== 0 &&
					 wb.resources_name.compareTo(this.resources_name)== 0 &&

					 wb.description.compareTo(this.description)== 0 &&	
					 wb.country_id.compareTo(this.country_id)== 0	 &&	
					 wb.language_id.compareTo(this.language_id)== 0	 &&
					 wb.workbook_thumb1.compareTo(this.workbook_thumb1)== 0 &&
					 wb.workbook_thumb2.compareTo(this.workbook_thumb2)== 0 &&
					 wb.workbook_thumb3.compareTo(this.workbook_thumb3)== 0 &&
					 wb.workbook_thumb1_link.compareTo(this.workbook_thumb1_link)== 0 &&
					 wb.workbook_thumb2_link.compareTo(this.workbook_thumb2_link)== 0 &&
					 wb.workbook_thumb3_link.compareTo(this.workbook_thumb3_link)== 0 ;
			}

			/**
			 * Copies the scalar fields, clones the book, clones only the first setup, and copies
			 * the video path strings. isWorkgroupStore, sensors, workbookMeasurments and
			 * gradeLevels keep the new object's defaults.
			 */
			public Workbook clone()
			{
				Workbook wb = new Workbook();
				wb.recordId =  this.recordId;
				wb.id = this.id;
				wb.name = this.name;
				wb.workgroup_id = this.workgroup_id;
				wb.icon_name = this.icon_name;
				wb.icon_link = this.icon_link;
				wb.am_package_version = this.am_package_version;
				wb.version = this.version;
				wb.category = this.category;
				wb.resources_name = this.resources_name;
				wb.resources_link = this.resources_link;
				wb.for_review =  this.for_review;
				wb.activity_type = this.activity_type;
				wb.activity_status = this.activity_status;
				wb.user_id  = this.user_id;
				wb.user_name = this.user_name;
				
				wb.description = this.description;
				wb.country_id = this.country_id;
				wb.language_id = this.language_id;
				wb.workbook_thumb1 =this.workbook_thumb1;
				wb.workbook_thumb2 =this.workbook_thumb2;	
				wb.workbook_thumb3 =this.workbook_thumb3;
				
				wb.workbook_thumb1_link = this.workbook_thumb1_link;
				wb.workbook_thumb2_link = this.workbook_thumb2_link;
				wb.workbook_thumb3_link = this.workbook_thumb3_link;
				wb.price  = this.price;
				wb.state = this.state;
				wb.author = this.author;
				wb.author_id  = this.author_id;
				wb.workbook_id_after_upload = this.workbook_id_after_upload;
				if(this.book != null){ wb.book = this.book.clone();	}				
				// The clone gets a fresh list holding at most one setup, even if the source has
				// more.
				if(this.setups != null && this.setups.size() > 0)
				{
					wb.setups = new ArrayList<WorkbookSetup>();
					wb.setups.add(this.setups.get(0).clone());
				}
		
				
				for(int i = 0 ; i< this.videoPaths.size() ; i++)
					wb.videoPaths.add(this.videoPaths.get(i));

				return wb;
			}
			
			/**
			 * Drops the book, setups and video paths. The metadata strings are kept.
			 */
			public void clear()
			{
				book = null;
				if(setups !=null) setups.clear();
				videoPaths.clear();
			}
			
			public void createBook(Uri f,String path,String name,String fileType)
			{
				book = new eBook(f, path,name,fileType);
			}
			
			public void addNewSetup(WorkbookSetup newSetup)
			{
				this.setups.add(newSetup);
			}
			/**
			 * Passing null removes every setup. Otherwise only the given instance is removed.
			 */
			public void removeSetup(WorkbookSetup newSetup)
			{
				if(newSetup == null) 
					setups.clear();
				else
					this.setups.remove(newSetup);
			}

			
	

			/**
			 * Walks an unpacked workbook folder recursively. It collects .mp4 and .m4v paths,
			 * replaces the setups with those in a .json file, records a .mib file, and builds the
			 * book from a .pdf or .fb2 file. It returns false when a needed file cannot be read,
			 * and true after a full pass.
			 */
			boolean parseDir(String dirPath)
			{
					File file = new File(dirPath);
					File []files = file.listFiles();
					
					if(files == null)
						return false;
					
					File mibFile = null;
					
					for(File f : files)	{
						String ext = StringUtils.fileExt(f.getAbsolutePath());
						
						 if (f.isDirectory()){
						 
							 // The result of the recursive call is not checked, so a failure in a
							 // subfolder does not fail the parent.
							 this.parseDir(f.getAbsolutePath());
						 
						 }else{
							 					
							 	if(ext.compareTo("mp4")==0 || ext.compareTo("m4v")==0)
									 videoPaths.add(f.getAbsolutePath());
				 
								// Every JSON file replaces all setups parsed before it, so the
								// last one found wins. Video paths in the JSON are blanked;
								// loadFromDisk fills them in from the files actually present.
								if(ext.compareTo("json")==0){ 
							  
									this.setups.clear(); 
		
									File jsonFile = new File(f.getAbsolutePath()); 					
		
									if(!jsonFile.exists()) 
										return false; 
		
									 String jsonSetup = AppUtils.readFromFile(jsonFile.getAbsolutePath()); 
		
									if (jsonSetup == null || jsonSetup.length() == 0)
										return false; 
		
									WorkbookSetup[] workbooks = ParseManager.getInstance().fromJSON(jsonSetup,WorkbookSetup[].class); 
		
									if(workbooks == null) 
										return false;
		
									 for(WorkbookSetup setup : workbooks)
									 { 
										 for(WorkbookVideo video : setup.videos) 
											 video.path = ""; 
			 
										 this.setups.add(setup);
									} 
								}
			 
								if(ext.compareTo("mib") == 0) { 
									mibFile = new File(f.getAbsolutePath());
									if(!mibFile.exists()) 
										return false;
								}
	
								// The book is built from the file's Uri path. Its name comes from
								// parseFilePath, given a single empty type, and its format is left
								// empty.
								if(ext.compareTo("pdf") == 0
										||
										ext.compareTo("fb2") == 0)
								{ 
										  File pdfFile = new File(f.getAbsolutePath()); 
										  if(!pdfFile.exists()) return false;
	
										  Uri uri = Uri.fromFile(pdfFile);
										  this.book = new eBook(); 
										  this.book.format = ""; 
										  this.book.content_path = uri.getPath(); 
		
										  List<String> types = new ArrayList<String>(); 
										  types.add("");
										  FileUtils.FilePath path =  FileUtils.parseFilePath(this.book.content_path,types); 
										  this.book.name = path.name;
										  this.book.uri = uri;
								}
						}
					}			
					
					// The .mib path is attached after the walk so that it lands on the first setup
					// even if the JSON file was found later.
					if (mibFile != null &&  this.setups != null && this.setups.size() > 0)
						 this.setups.get(0).mib_file_path = mibFile.getAbsolutePath();
					
					return true;
			}
			
			/**
			 * Unpacks "<resources_name>.zip" from the workbook's folder into a folder named
			 * resources_name, parses the result, and links each setup video to an extracted file
			 * whose path contains the video's file name. The returned flag reflects only the mkdir
			 * step.
			 */
			public boolean loadFromDisk(Context context)
			{	
				videoPaths.clear();
				
				boolean result=true;
				String workbookFolderPath= AppUtils.geLocalStoragePath(context) + MiLABXFilePersister.WORKBOOK_FOLDER_NAME  + File.separator + this.id + File.separator;

				File file=new File(workbookFolderPath + this.resources_name );

				// An existing extraction folder is deleted rather than reused, so stale files from
				// an earlier unzip are not read.
				if(!file.exists())
					result=file.mkdir();			
				else
					SystemUtils.deleteDir(file);

				
				String filePath= "";
				try 
				{
					// If unzipping fails, filePath stays "" and parseDir is given an empty path.
					filePath = ZipUtils.unzipDir(workbookFolderPath + this.resources_name + ".zip",file.getAbsolutePath());
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}

				parseDir(filePath);
				
				
				// Every extracted video path is checked against every setup video. A path matching
				// several names updates each of them.
				if(this.videoPaths !=null && this.videoPaths.size() !=0)
				{
					for(String path : this.videoPaths)
					{
						for(WorkbookSetup setup : this.setups) 
							for(WorkbookVideo video : setup.videos)
							{

								String fileName=StringUtils.extractFileName(video.file);
								if(path.contains(fileName))
									video.path=path;
							}
					}
				}
				
				return result;
			}

			
			/**
			 * Packs the workbook into "<resources_name>.zip" inside its workbook folder. A temp
			 * folder receives setup.json, the book as content.pdf, experiment.mib when the first
			 * setup names one, and each video under assets/ as "<name>.mp4". Any failed step
			 * deletes the temp folder and returns false.
			 */
			public boolean saveToDisk(Context context)
			{
				try 
				{ 
					if( MiLABXFilePersister.buildUserWorkbookTree(context) == null)
						return false ;
					
					File experimentFolder = null;		

					experimentFolder = MiLABXFilePersister.createNewFolderInWorkbooksFolder (context,this.id);

					if (!experimentFolder.exists())
						experimentFolder.mkdir();
					
					File outFile = null;					
										
					File tmpFolder = null;
				
						tmpFolder = MiLABXFilePersister.createNewFolderInWorkbookTempFolder(context, this.id);

					if(!tmpFolder.exists())
						tmpFolder.mkdir();
					
					// All setups are written as one JSON array, the same form parseDir reads back.
					outFile = StringUtils.stringToFile(ParseManager.getInstance().toJSON(setups),tmpFolder.getAbsolutePath()+  File.separator + "setup.json");
					
					if(outFile == null)
					{
						SystemUtils.deleteDir(tmpFolder);
						return false;
					}

					String sourceBookPath = "";
					// A book with no content path is resolved from its content Uri to a real file
					// path before copying.
					if(book.content_path == null || book.content_path.isEmpty())
						sourceBookPath = RealPathUtil.getRealPath(context, book.uri);
					else
						sourceBookPath = book.content_path;
						
					File book_f = new File(sourceBookPath);
							
					File bookFile = new File(tmpFolder.getAbsolutePath() + File.separator + "content.pdf");
					
					try 
					{
						FileUtils.copy(book_f, bookFile);
					} 					
					catch (Exception e) 
					{ 					
						SystemUtils.deleteDir(tmpFolder);
						return false; 
					}
					
					// The .mib file is copied only when the first setup names a non-empty path.
					if(setups !=null && setups.size() > 0 && setups.get(0).mib_file_path != null && !setups.get(0).mib_file_path.isEmpty())
					{
						File settings_f = new File(this.setups.get(0).mib_file_path);
						bookFile = new File(tmpFolder.getAbsolutePath() + File.separator + "experiment.mib");
					
						try 
						{
							FileUtils.copy(settings_f, bookFile);
						} 					
						catch (Exception e) 
						{ 					
							SystemUtils.deleteDir(tmpFolder);
							return false; 
						}			
					}	
					
					String voiceFolderName= tmpFolder.getAbsolutePath() + File.separator + "assets";
					File voiceFolder= new File (voiceFolderName);
					
					if(!voiceFolder.exists())
						voiceFolder.mkdir();

				
					// Each video is renamed to its extracted file name plus ".mp4" inside assets/.
					for (String path : this.videoPaths)
					{
						File source = new File(path);
						String fileName=StringUtils.extractFileName(path);
						File destination = new File (voiceFolder.getAbsolutePath() + File.separator + fileName + ".mp4");
					
						try 
						{
							FileUtils.copy(source, destination);
						}
						catch (Exception e) 
						{
							SystemUtils.deleteDir(tmpFolder);
							
							return false; 
						}
					}
								
					
					
					try
					{
						// The previous archive is removed before zipping. A failure here is
						// ignored, so the zip step still runs.
						SystemUtils.deleteDir(new File(experimentFolder.getAbsolutePath() + File.separator + this.resources_name + ".zip"));
					}
					catch(Exception ex)
					{
						
					}
					
					try 
					{
						// A zip failure is logged, the temp folder removed and failure reported.
						ZipUtils.zipDir(tmpFolder.getAbsolutePath(),experimentFolder.getAbsolutePath() + File.separator + this.resources_name + ".zip");
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						SystemUtils.deleteDir(tmpFolder);
						return false;
					}
					
					// The temp folder is removed after a successful zip, leaving only the archive.
					SystemUtils.deleteDir(tmpFolder);
					return true;
				}
				catch (Exception e)
				{	
				}
			
					return false;				 
			}
			
			/**
			 * A workbook counts as downloaded when the content and icon files fully exist and no
			 * thumbnail is still downloading. Thumbnails that are missing but not downloading do
			 * not block it, and a null local state gives false.
			 */
			public static boolean isWorkbookFullyDownloaded(Context context,Workbook workbook)
			{	
				boolean isFullyDownloaded=false;
				
				MiLABXDownloadManager.PackageStateResult state= MiLABXDownloadManager.checkLocalState(context,workbook);
				
				if(state==null)
					return false;
				
				if(state.contentFileState==EnumDownloadFileState.FULLY_EXIST 
						&& state.iconFileState==EnumDownloadFileState.FULLY_EXIST
						&& state.thumb1FileState!=EnumDownloadFileState.DOWNLOADING
						&& state.thumb2FileState!=EnumDownloadFileState.DOWNLOADING
						&& state.thumb3FileState!=EnumDownloadFileState.DOWNLOADING)
					isFullyDownloaded=true;
				

				return isFullyDownloaded;
			}
			
			/**
			 * Ensures the user's workbook tree exists, then deletes this workbook's folder. It
			 * returns false only when the tree cannot be built.
			 */
			public boolean deleteFromDisk(Context context)
			{
				MiLABXDataHandler.Database.getCurrentLoggedInUserId();
				
				if( MiLABXFilePersister.buildUserWorkbookTree(context) == null)
					return false ;
				
				File workbookFolder = MiLABXFilePersister.createNewFolderInWorkbooksFolder(context,this.id);

				// The folder is created first if missing, so the delete always has a target.
				if (!workbookFolder.exists())
					workbookFolder.mkdir();
				
				SystemUtils.deleteDir(workbookFolder);
				
				return true ; 
			}

			
			/**
			 * The static form deletes the folder for a given workbook id, with the same steps as
			 * the instance method.
			 */
			public static boolean deleteFromDisk(Context context,String workbookId)
			{
				MiLABXDataHandler.Database.getCurrentLoggedInUserId();
				
				if( MiLABXFilePersister.buildUserWorkbookTree(context) == null)
					return false ;
				
				File workbookFolder = MiLABXFilePersister.createNewFolderInWorkbooksFolder(context,workbookId);

				if (!workbookFolder.exists())
					workbookFolder.mkdir();
				
				SystemUtils.deleteDir(workbookFolder);
				
				return true ; 
			}
			
			/**
			 * The disk files are deleted first. The database rows are removed only if that
			 * succeeds.
			 */
			public static boolean deleteLocal(int userId,Context context, String workbookId,int recordId,String workgroupId)
			{
				boolean done=deleteFromDisk(context,workbookId);;
				if (!done) return false;
				
				done=deleteFromDB(userId,context,workbookId,recordId,workgroupId);
				
				return done;
			}
			
			/**
			 * On the first save, a workbook in state UNKNOWN becomes SAVED_LOCAL, its id is
			 * recorded as the last local save id, and its file names are derived from that id. It
			 * then writes to disk. On success, the workbook builder's cache is set to a clone of
			 * the builder's active workbook.
			 */
			public boolean saveLocal(int userId,Context context)
			{
				
				if(this.state==Workbook.EnumWorkbookState.WS_UNKNOWN)
				{
					this.state=Workbook.EnumWorkbookState.WS_SAVED_LOCAL;
					// Integer.valueOf requires a numeric id. A non-numeric id throws
					// NumberFormatException here.
					MiLABXSharedPreferences.setLastLocalSaveId(context,Integer.valueOf(this.id));
					
					this.icon_name = AppUtils.getFileNameBasedOnType(context, id, AppUtils.EnumStoreFileTypes.en_activityIcon);
					this.workbook_thumb1 = AppUtils.getFileNameBasedOnType(context, id, AppUtils.EnumStoreFileTypes.en_Thumb1);
					this.workbook_thumb2 = AppUtils.getFileNameBasedOnType(context, id, AppUtils.EnumStoreFileTypes.en_Thumb2);
					this.workbook_thumb3 = AppUtils.getFileNameBasedOnType(context, id, AppUtils.EnumStoreFileTypes.en_Thumb3);
					this.resources_name = AppUtils.getFileNameBasedOnType(context, id, AppUtils.EnumStoreFileTypes.en_activityResourcesArchive);
					
				}
				
				boolean done=saveToDisk(context);				
				// The clone is taken from the builder's activeWorkBook, not from this instance.
				if(done)
					MiLABXWorkbookBuilder.getInstance().activeWorkBookCache=MiLABXWorkbookBuilder.getInstance().activeWorkBook.clone();
				

				
				return done;
			}
			
			public boolean deleteLocal(int userId,Context context)
			{
				boolean done=deleteFromDisk(context);;
				if (!done) return false;
				
				done=deleteFromDB(userId,context);
				
				return done;
			}
			
			/**
			 * Deletes the activity row and the user connection. For a guest it also removes the
			 * connection to the workgroup last stored in preferences. It always returns true.
			 */
			public boolean deleteFromDB(int userId,Context context)
			{
				boolean isLoggedInAsGuest=MiLABXSharedPreferences.getLoginAsGuest(context);
				
				if(isLoggedInAsGuest)
				{
					MiLABXDataHandler.Database.deleteActivity(context,this.id,this.recordId,this.workgroup_id);
					MiLABXDataHandler.Database.deleteWorkgroupActivity(MiLABXSharedPreferences.getLastWorkgroupId(context), this.recordId);
					MiLABXDataHandler.Database.deleteUserActivity(context,userId, this.recordId,this.workgroup_id);
				}
				else
				{
					MiLABXDataHandler.Database.deleteActivity(context,this.id,this.recordId,this.workgroup_id);
					MiLABXDataHandler.Database.deleteUserActivity(context,userId, this.recordId,this.workgroup_id);
				}
				
				return true;
			}

			/**
			 * The static form differs for guests: it deletes the workgroup connection but not the
			 * user connection. For other users, the user connection is deleted only when userId is
			 * positive.
			 */
			public static boolean deleteFromDB(int userId,Context context,String workbookId,int recordId,String workgroup_id)
			{
				boolean isLoggedInAsGuest=MiLABXSharedPreferences.getLoginAsGuest(context);
				
				if(isLoggedInAsGuest)
				{
					MiLABXDataHandler.Database.deleteActivity(context,workbookId,recordId,workgroup_id);
					MiLABXDataHandler.Database.deleteWorkgroupActivity(MiLABXSharedPreferences.getLastWorkgroupId(context), recordId);
				}
				else
				{
					MiLABXDataHandler.Database.deleteActivity(context,workbookId,recordId,workgroup_id);
					
					if(userId > 0)
					{
						MiLABXDataHandler.Database.deleteUserActivity(context,userId, recordId,workgroup_id);
					}
				
				}					
				
				return true;
			}

			/**
			 * With saveLocal, the workbook gets the local-save bookkeeping of saveLocal. Otherwise
			 * only the zip archive is rewritten.
			 */
			public boolean prepareToUpload(Context con, boolean saveLocal)
			{
				
				
				if(saveLocal)
					return saveLocal((int)MiLABXDataHandler.Database.getCurrentLoggedInUserId(), con);
				else
					return saveToDisk(con);
				
			}

		}

		/**
		 * Experiment settings attached to a workbook: sampling type, rate, duration and trigger
		 * values, the selected sensors and measurements, optional videos and an .mib path. Only
		 * the numeric fields, sensors and measurements travel in a parcel.
		 */
		public static class WorkbookSetup implements Parcelable
		{		
			/**
			 * Each sensor is identified by id, measurement and unit. Its display name is localized
			 * in the language currently selected, using the sensor parameters known to the logger.
			 */
			public void addNewSensor(int sensor_id,int measurement_id, int sensor_unit)
			{
				WorkbookSensor new_sensor = new WorkbookSensor();
				new_sensor.sensor_id = sensor_id;
				new_sensor.measurement_id =  measurement_id;
				new_sensor.sensor_unit =  sensor_unit;
				
				
				Context c = MiLABXApplication.sharedInstance();
				
				c= Language.set(c, Language.sSelectedLanguage,true);
				
				

				new_sensor.display_name = AppUtils.localizeString(c.getPackageName(),c, LoggerEventHandler.sharedInstance().getSensorParameters( EnumSensors.toEnum(sensor_id)).getSensorName());
				this.sensors.add(new_sensor);
			}
			
			public void addNewMeasurement(int workbookMeasurementId)
			{

				this.workbookMeasurements.add(workbookMeasurementId);
			}

			/**
			 * Removes the first sensor whose id, measurement and unit all match. Later duplicates
			 * stay.
			 */
			public void removeSensor(int sensor_id,int measurement_id, int sensor_unit)
			{
				WorkbookSensor target = null;
				for(WorkbookSensor s : this.sensors)
				{
					if(s.sensor_unit == sensor_unit && sensor_id==s.sensor_id && measurement_id == s.measurement_id )
					{
						target = s;
						break;
					}
				}
				
				if(target != null)
					this.sensors.remove(target);
			}
			
			public boolean isSelected(int sensor_id,int measurement_id, int sensor_unit)
			{
				for(WorkbookSensor s : this.sensors)
				{
					if (s.sensor_id==sensor_id && s.measurement_id == measurement_id && s.sensor_unit == sensor_unit)
						return true;
				}

				return false;				
			}
			
			public byte view_types;
			/**
			 * A new setup starts with automatic sampling, the rate currently set in the experiment
			 * preferences, and a duration of 60.
			 */
			public int sampling_type =ExperimentSharedPreferences.AUTOSAMPLING_TYPE;
			public int xaxis_sensor_index = 0;
			public int sampling_rate = ExperimentSharedPreferences.sharedInstance().getRate().ordinal();
			public int duration = 60;
			

			public int based_on;
			public float start_sampling_value;
			public int start_sampling_trigger= 0;
			public int timing1;
			public int timing2;
			
			
			public float timing_width_or_distance=1f;		
			
			public String mib_file_path = "";
			public List<WorkbookSensor> sensors = new ArrayList<WorkbookSensor>();
			public List<Integer> workbookMeasurements= new ArrayList<Integer>();
			/**
			 * Videos are reached through getVideos or the add and remove methods, which reject
			 * duplicates by title and file name.
			 */
			private final List<WorkbookVideo> videos = new ArrayList<WorkbookVideo>();
			public List<WorkbookVideo> getVideos(){ return videos; }
			
			/**
			 * Returns 1 as soon as any selected measurement's name equals the PhotoGate string
			 * resource, otherwise 0, so it reports presence rather than a count.
			 */
			public int getNumberPhotogateSensors()
			{
				Map<Integer, String>workbookMeasurementsMap=CSensorsInfo.getInstance().getWorkbookMeasurementsIds();
				Context context=LabmatesHandler.getInstance().getApplicationContext();
				
				for(int i=0;i<workbookMeasurements.size();i++)
				{
					String name=workbookMeasurementsMap.get(this.workbookMeasurements.get(i));
					
					if(Objects.equals(name,context.getString(R.string.id_PhotoGate)))
						return 1;		
				}
					
				return 0;
			}
			
			/**
			 * Counts the selected sensors whose sensor info reports that it can trigger. A sensor
			 * selected twice counts twice.
			 */
			public int getNumberTiggerSupportedSensors()
			{
				int numberTiggerSupported=0;
				List<WorkbookSensor> ss = this.sensors;
				
				for(int i = 0 ; i < ss.size(); i++ )
				{
					EnumSensors sens=EnumSensors.toEnum(ss.get(i).sensor_id);
					if(LabmatesHandler.getSensorInfo(sens).canTrigger()) numberTiggerSupported++;
				}
				
				return  numberTiggerSupported;
			}
			
			public boolean containsVideo(WorkbookVideo video)
			{
				for(WorkbookVideo v : videos)				
					if(v.compare(video))
						return true;
								
				return false;
			}
			
			/**
			 * A video that compare finds equal to one already present is not added, and false is
			 * returned.
			 */
			public boolean addVideo(WorkbookVideo video)
			{
				if(containsVideo(video))
					return false;

				return this.videos.add(video);				
			}
			public boolean removeVideo(WorkbookVideo video)
			{
				if( !containsVideo(video) ) 
					return false;

				return this.videos.remove(video);				
			}

			public WorkbookSetup () {}
 			/**
 			 * Reads in the order writeToParcel writes: view type byte, the scalar fields, the
 			 * sensor count and sensors, then the measurement count and ids. Videos and
 			 * mib_file_path are not in the parcel.
 			 */
 			void readFromParcel(Parcel v)
			{
				this.view_types = v.readByte();
				this.sampling_type = v.readInt();
				this.xaxis_sensor_index = v.readInt();
				this.sampling_rate = v.readInt();
				this.duration = v.readInt();
				this.based_on = v.readInt();
				this.start_sampling_value = v.readFloat();
				
				this.start_sampling_trigger = v.readInt();
				
				this.timing1 = v.readInt();
				this.timing2 = v.readInt();
				
				this.timing_width_or_distance = v.readFloat();
				
				int count = v.readInt();
				

				
				for (int i = 0 ; i<count; i++)
				{
					WorkbookSensor sensor = new WorkbookSensor(v);
					this.sensors.add(sensor);
				}			
				
				count = v.readInt();

				for (int i = 0 ; i<count; i++)
				{
					int workbookMeasurementId = v.readInt();
					this.workbookMeasurements.add(workbookMeasurementId);
				}	
				
			}

			/**
			 * Each list is written as its size followed by its items, so the reader knows how many
			 * to read.
			 */
			public void writeToParcel(Parcel parcel, int arg1) 
			{		
				parcel.writeByte(this.view_types);
				parcel.writeInt(this.sampling_type);
				
				parcel.writeInt(this.xaxis_sensor_index);
				parcel.writeInt(this.sampling_rate);
				parcel.writeInt(this.duration);	
				
				parcel.writeInt(this.based_on);
				parcel.writeFloat(this.start_sampling_value);
				
				parcel.writeInt(this.start_sampling_trigger);
				
				parcel.writeInt(this.timing1);
				parcel.writeInt(this.timing2);
				
				parcel.writeFloat(this.timing_width_or_distance);
				parcel.writeInt(this.sensors.size());
				
				for (WorkbookSensor sensor : this.sensors) 
					sensor.writeToParcel(parcel,arg1);
				
				parcel.writeInt(this.workbookMeasurements.size());
				
				for(Integer workbookMeasurementId : this.workbookMeasurements)
					parcel.writeInt(workbookMeasurementId);
			}



			public WorkbookSetup(final Parcel v){ readFromParcel(v); }
			public int		 describeContents(){ return 0; }
			static final Parcelable.Creator<WorkbookSetup> CREATOR = new Parcelable.Creator<WorkbookSetup>()
			{
				public WorkbookSetup createFromParcel(Parcel parcel) 
				{
					return new WorkbookSetup(parcel);
				}	

				public WorkbookSetup[] newArray(int size) 
				{
					return new WorkbookSetup[size];
				}
			};

			/**
			 * Copies the scalar fields, clones each sensor, copies the measurement ids, and
			 * re-adds the same video objects through addVideo. mib_file_path keeps its empty
			 * default.
			 */
			@Override
			public WorkbookSetup clone() 
			{
				WorkbookSetup mi = new WorkbookSetup();
				
				mi.view_types = this.view_types;
				mi.sampling_type = this.sampling_type;
				mi.xaxis_sensor_index = this.xaxis_sensor_index;
				mi.sampling_rate = this.sampling_rate;
				mi.duration = this.duration;
				mi.based_on = this.based_on;
				mi.start_sampling_value = this.start_sampling_value;
				
				mi.start_sampling_trigger = this.start_sampling_trigger;
				
				mi.timing1 = this.timing1;
				mi.timing2 = this.timing2;
				
				mi.timing_width_or_distance = this.timing_width_or_distance;
				
				for(WorkbookSensor sensor : this.sensors)
					mi.sensors.add(sensor.clone());
				
				mi.workbookMeasurements.addAll(workbookMeasurements);
				
				for(int i = 0;  i < this.videos.size() ;i++)
					mi.addVideo(this.videos.get(i));

				return mi;
			}

			/**
			 * Compares the sensor count, the scalar settings with exact ==, sensors pairwise,
			 * measurements by index over this setup's list, and then the video count and the
			 * videos pairwise.
			 */
			public boolean compare(WorkbookSetup setup)
			{
				
				
				if (this.sensors.size() != setup.sensors.size())
					return false;
				
				
				boolean result = setup.sampling_type == sampling_type &&
								 setup.xaxis_sensor_index ==  xaxis_sensor_index &&
								 setup.sampling_rate == sampling_rate &&
								 setup.view_types == view_types &&
								 setup.duration == duration &&
								 setup.based_on == based_on &&
								 setup.start_sampling_value == start_sampling_value &&							
								 setup.start_sampling_trigger == start_sampling_trigger &&
								 setup.timing1 == timing1 &&
								 setup.timing2 == timing2 &&
								 setup.timing_width_or_distance == timing_width_or_distance;

				
				for(int i = 0 ; i < this.sensors.size() ; i++)
				{
					result = result && this.sensors.get(i).compare(setup.sensors.get(i));
					if(result == false)
						return false;
				}


				// Measurement ids are boxed, so equals is used to compare their values.
				for(int i = 0 ; i < this.workbookMeasurements.size() ; i++)
				{
					result = result && this.workbookMeasurements.get(i).equals(setup.workbookMeasurements.get(i));
					if(result == false)
						return false;
				}
				
				if(setup.videos.size() != this.videos.size())
					return false;
				
 				for (int i = 0 ; i < this.videos.size(); i++)
				{
					result = result && setup.videos.get(i).compare(this.videos.get(i));
					if(result == false)
						return false;
					
				}

				return result;
			}
		}

		/**
		 * One selected sensor channel in a setup. Its fields are parceled in declaration order,
		 * with display_name between plot_color and channel.
		 */
		public static class WorkbookSensor implements Parcelable 
		{
			public int group_index ;
			public int sensor_id ;
			public int measurement_id ;
			public int sensor_unit ;
			public int plot_color ;
			public String display_name = "";	
			public int channel;
			public int subchannel;

			public WorkbookSensor () {}
			void readFromParcel(Parcel v)
			{
				group_index = v.readInt();
				sensor_id = v.readInt();
				measurement_id = v.readInt();
				sensor_unit = v.readInt();
				plot_color = v.readInt();
				display_name = v.readString();
				
				channel=v.readInt();
		        subchannel=v.readInt();
				
			}

			public void writeToParcel(Parcel parcel, int arg1) 
			{		
				parcel.writeInt(this.group_index);
				parcel.writeInt(this.sensor_id);
				parcel.writeInt(this.measurement_id);
				parcel.writeInt(this.sensor_unit);
				parcel.writeInt(this.plot_color);
				parcel.writeString(this.display_name);	
				
				parcel.writeInt(channel);
				parcel.writeInt(subchannel);
			}

			public WorkbookSensor(final Parcel v){ readFromParcel(v); }
			public int		 describeContents(){ return 0; }
			static final Parcelable.Creator<WorkbookSensor> CREATOR = new Parcelable.Creator<WorkbookSensor>()
			{
				public WorkbookSensor createFromParcel(Parcel parcel) 
				{
					return new WorkbookSensor(parcel);
				}	

				public WorkbookSensor[] newArray(int size) 
				{
					return new WorkbookSensor[size];
				}
			};
			
			public WorkbookSensor clone()
			{
				WorkbookSensor mi =  new WorkbookSensor();
				mi.group_index = this.group_index;
				mi.sensor_id = this.sensor_id;
				mi.measurement_id = this.measurement_id;
				mi.sensor_unit = this.sensor_unit;
				mi.plot_color = this.plot_color;
				mi.display_name = this.display_name;
				mi.channel=this.channel;
				mi.subchannel=this.subchannel;
				
				return mi;
			}

			/**
			 * Field-by-field equality used by WorkbookSetup.compare. display_name is compared with
			 * ==, which tests String identity.
			 */
			boolean compare(WorkbookSensor what)
			{
				return what.group_index == group_index && 
						what.sensor_id == sensor_id &&
						what.measurement_id == measurement_id &&
						what.sensor_unit == sensor_unit &&
						what.plot_color ==  plot_color &&
						what.display_name == display_name &&
						what.channel==channel && what.subchannel==subchannel;
			}

		}



		/**
		 * The workbook's document: a format tag, file path, display name and content Uri. The Uri
		 * is parceled as its string form and parsed back.
		 */
		public static class eBook implements Parcelable 
		{
			public String format = "";
			public String content_path = "";
			public String name = "";
			/**
			 * An empty Uri stands for "no content Uri", so writeToParcel never has to handle null.
			 */
			public Uri uri = Uri.parse("");

			eBook(){}

			eBook(final Uri u,final String cPath,final String name,final String f)
			{
				this.format = f;
				this.content_path = cPath;
				this.name = name;
				this.uri = u;
			}
			
			eBook (final Parcel v)
			{
				readFromParcel(v);
			}

			/**
			 * Reads format, path, name and Uri text in the order writeToParcel writes them.
			 */
			void readFromParcel(Parcel v)
			{
				this.format = v.readString();
				this.content_path = v.readString();
				this.name = v.readString();
				this.uri = Uri.parse(v.readString());
			}

			public void writeToParcel(Parcel parcel, int arg1) 
			{		
				parcel.writeString(this.format);
				parcel.writeString(this.content_path);
				parcel.writeString(this.name);			
				parcel.writeString(this.uri.toString());				
			}

			public int		 describeContents(){ return 0; }

			static final Parcelable.Creator<eBook> CREATOR = new Parcelable.Creator<eBook>()
			{
				public eBook createFromParcel(Parcel parcel) 
				{
					return new eBook(parcel);
				}	

				public eBook[] newArray(int size) 
				{
					return new eBook[size];
				}
			};

			/**
			 * Copies the three strings and shares the same Uri instance.
			 */
			public eBook clone()
			{
				eBook book = new eBook();
				book.format = this.format;
				book.content_path = this.content_path;
				book.name =  this.name;
				book.uri =  this.uri;
 				return book;
			}

			public boolean compare(eBook book)
			{
				return book.format ==  this.format && 
						book.content_path == this.content_path && 
						book.name == this.name && 
						book.uri == this.uri;		
				}
			}

		/**
		 * A video attached to a setup. title and file come from the setup JSON, and path is the
		 * local file found at load time. error, position and isPlaying are playback state that
		 * clone does not copy.
		 */
		public static class WorkbookVideo
		{
			public String title = "";
			public String file = "";
			public String path = "";
			public boolean error=false;
			public int position=0;
			public boolean isPlaying=false;
			
			public WorkbookVideo clone()
			{
				WorkbookVideo video = new WorkbookVideo();
				video.title=this.title;
				video.file=this.file;
				video.path=this.path;
				return video;
			}
			
			/**
			 * Returns false for null. Otherwise the titles must be equal and this video's file
			 * must equal the name extracted from the other video's file, so the test is not
			 * symmetric.
			 */
			public boolean compare(WorkbookVideo video)
			{
				if(video == null)
					return false;
				
				boolean result= title.compareTo(video.title)==0  && file.compareTo(StringUtils.extractFileName(video.file))==0; 
				
				return result;
			}
		}
	
}
