/*
 * Keeps one SQLite table of activity records and gives the rest of the package typed reads and
 * writes of its cells. The constructor supplies the table name and create statement, and
 * createRecord is the upsert entry point: it looks a row up by its server id through isIdExists,
 * then either updates that row while keeping its download flags, icon and thumbnail data and
 * state, or inserts a new row marked as needing every download. The per-column getters and setters
 * address rows by the local _id that createRecord returns or that getRecordId resolves. Query
 * methods return open cursors over subsets of rows, and UPGRADE_TABLE adds the columns that later
 * schema versions introduced. Every method is synchronized on the table object, so calls made
 * through one instance never interleave.
 */
package fourier.milab.ui.workbook.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.talvatra.utils.Utils;

import fourier.milab.ui.MiLABXSharedPreferences;

/**
 * Table wrapper for the activity rows; the database handle, name and create statement, and the
 * cell helpers it calls are all inherited from MiLABXDBTable.
 */
class MiLABXDBTable_Activities extends MiLABXDBTable
{
	
	/**
	 * Name handed to TABLE_NAME in the constructor and checked again in UPGRADE_TABLE before any
	 * ALTER runs.
	 */
	static final String ACTIVITIES_TABLE_NAME = "ACTIVITIES";
	/**
	 * Autoincrement local key. It is declared first in the create statement, so it is column 0
	 * when a query selects all columns, which isIdExists relies on.
	 */
	static final String COLUMN_ID = "_id";
	/**
	 * Id of the activity on the server; createRecord, isIdExists, getRecordId and deleteRecord all
	 * match rows by this value.
	 */
	static final String COLUMN_ACTIVITY_ID_ON_SERVER = "_COLUMN_ACTIVITY_ID_ON_SERVER";
	static final String COLUMN_ACTIVITY_ID_AFTER_UPLOAD = "_COLUMN_ACTIVITY_ID_AFTER_UPLOAD";
	static final String COLUMN_ACTIVITY_TITLE = "_COLUMN_ACTIVITY_TITLE";
	static final String COLUMN_ACTIVITY_CREATION_DATE = "_COLUMN_ACTIVITY_CREATION_DATE";
	static final String COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK = "_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK";
	static final String COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME = "_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME";
	static final String COLUMN_ACTIVITY_RESOURCE_ARCHIVE_SIZE = "_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_SIZE";
	static final String COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER = "_COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER";
	static final String COLUMN_ACTIVITY_DOWNLOAD_ENDED = "_COLUMN_ACTIVITY_DOWNLOAD_ENDED";
	static final String COLUMN_ACTIVITY_ICON_LINK = "_COLUMN_ACTIVITY_ICON_LINK";
	static final String COLUMN_ACTIVITY_ICON_NAME = "_COLUMN_ACTIVITY_ICON_NAME";
	static final String COLUMN_ACTIVITY_NAV_ICON_LINK = "_COLUMN_ACTIVITY_NAV_ICON_LINK";
	static final String COLUMN_ACTIVITY_NAV_ICON_NAME = "_COLUMN_ACTIVITY_NAV_ICON_NAME";
	static final String COLUMN_ACTIVITY_LOCAL_VERSION = "_COLUMN_ACTIVITY_LOCAL_VERSION";
	static final String COLUMN_ACTIVITY_RELEASED_VERSION = "_COLUMN_ACTIVITY_RELEASED_VERSION";
	static final String COLUMN_ACTIVITY_AM_PKG_VERSION = "_COLUMN_ACTIVITY_AM_PKG_VERSION";
	static final String COLUMN_ACTIVITY_TOPIC_ID = "_COLUMN_ACTIVITY_TOPIC_ID";
	static final String COLUMN_ACTIVITY_TYPE = "_COLUMN_ACTIVITY_TYPE";		
	static final String COLUMN_ACTIVITY_STATUS = "_COLUMN_ACTIVITY_STATUS";	
	static final String COLUMN_ACTIVITY_FOR_REVIEW = "_COLUMN_ACTIVITY_FOR_REVIEW";	
	static final String COLUMN_ACTIVITY_STATE = "_COLUMN_ACTIVITY_STATE";
	static final String COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE = "_COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE";	
	static final String COLUMN_ACTIVITY_NEED_DOWNLOAD_ICON_FILE = "_COLUMN_ACTIVITY_NEED_DOWNLOAD_ICON_FILE";
	static final String COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB1_FILE = "_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB1_FILE";
	static final String COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB2_FILE = "_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB2_FILE";
	static final String COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB3_FILE = "_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB3_FILE";
	static final String COLUMN_ACTIVITY_USER_ID = "_COLUMN_ACTIVITY_USER_ID";
	static final String COLUMN_ACTIVITY_USER_NAME = "_COLUMN_ACTIVITY_USER_NAME";
	static final String COLUMN_ACTIVITY_DESCRIPTION = "_COLUMN_ACTIVITY_DESCRIPTION";
	static final String COLUMN_ACTIVITY_AUTHOR = "_COLUMN_ACTIVITY_AUTHOR";
	static final String COLUMN_ACTIVITY_AUTHOR_ID = "_COLUMN_ACTIVITY_AUTHOR_ID";
	static final String COLUMN_ACTIVITY_COUNTRY_ID = "_COLUMN_ACTIVITY_COUNTRY_ID";
	static final String COLUMN_ACTIVITY_LANGUAGE_ID = "_COLUMN_ACTIVITY_LANGUAGE_ID";
	static final String COLUMN_ACTIVITY_THUMB1_LINK = "_COLUMN_ACTIVITY_THUMB1_LINK";
	static final String COLUMN_ACTIVITY_THUMB1 = "_COLUMN_ACTIVITY_THUMB1";
	static final String COLUMN_ACTIVITY_THUMB2_LINK = "_COLUMN_ACTIVITY_THUMB2_LINK";
	static final String COLUMN_ACTIVITY_THUMB2 = "_COLUMN_ACTIVITY_THUMB2";
	static final String COLUMN_ACTIVITY_THUMB3_LINK = "_COLUMN_ACTIVITY_THUMB3_LINK";
	static final String COLUMN_ACTIVITY_THUMB3 = "_COLUMN_ACTIVITY_THUMB3";					// Activity price field in a shop						
	/**
	 * Holds the same column name as COLUMN_ACTIVITY_THUMB3, so the price and the third thumbnail
	 * name share one cell; get_COLUMN_ACTIVITY_PRICE reads it through the THUMB3 constant.
	 */
	static final String COLUMN_ACTIVITY_PRICE = "_COLUMN_ACTIVITY_THUMB3";
	static final String COLUMN_ACTIVITY_WORKGROUD_ID = "_COLUMN_ACTIVITY_WORKGROUD_ID";
	static final String COLUMN_ACTIVITY_SENSORS = "_COLUMN_ACTIVITY_SENSORS";
	static final String COLUMN_ACTIVITY_SOURCE_ID = "_COLUMN_ACTIVITY_SOURCE_ID";
	static final String COLUMN_ACTIVITY_WORKBOOK_MEASUREMENTS = "_COLUMN_ACTIVITY_WORKBOOK_MEASUREMENTS";
	static final String COLUMN_ACTIVITY_GRADE_LEVELS = "_COLUMN_ACTIVITY_GRADE_LEVELS";
	
	/**
	 * Sets only the name and the create statement; the statement runs elsewhere, and IF NOT EXISTS
	 * lets it run again without error once the table exists.
	 */
	MiLABXDBTable_Activities()
	{
		TABLE_NAME = ACTIVITIES_TABLE_NAME;
		// Column order here fixes the index each column gets in SELECT * cursors. New columns
		// belong at the end, and UPGRADE_TABLE must add them for databases built from an older
		// statement.
		TABLE_CREATE = "create table IF NOT EXISTS " + TABLE_NAME +
					"(" +
					COLUMN_ID + " INTEGER primary key AUTOINCREMENT," +
					COLUMN_ACTIVITY_ID_ON_SERVER + " STRING," +
					COLUMN_ACTIVITY_ID_AFTER_UPLOAD + " STRING," +
					COLUMN_ACTIVITY_TITLE + " INT not null," +
					COLUMN_ACTIVITY_CREATION_DATE + " DATETIME not null," +
					COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK + " STRING," + 
					COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME + " STRING not null," +	
					COLUMN_ACTIVITY_RESOURCE_ARCHIVE_SIZE + " INT," +
					COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER + " INTEGER,"	+
					COLUMN_ACTIVITY_DOWNLOAD_ENDED + " TINYINT," + 
					COLUMN_ACTIVITY_ICON_LINK + " STRING," +	
					COLUMN_ACTIVITY_ICON_NAME + " STRING," +
					COLUMN_ACTIVITY_NAV_ICON_LINK + " STRING," +	
					COLUMN_ACTIVITY_NAV_ICON_NAME + " STRING," +
					COLUMN_ACTIVITY_LOCAL_VERSION + " STRING not null," +
					COLUMN_ACTIVITY_RELEASED_VERSION + " STRING not null," +
					COLUMN_ACTIVITY_AM_PKG_VERSION + " STRING," +
					COLUMN_ACTIVITY_TOPIC_ID + " INT," +	
					COLUMN_ACTIVITY_TYPE + " INT," +
					COLUMN_ACTIVITY_STATUS + " INT," +
					COLUMN_ACTIVITY_FOR_REVIEW + " INT," + 
					COLUMN_ACTIVITY_STATE + " INT," +
					COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE + " INT," +
					COLUMN_ACTIVITY_NEED_DOWNLOAD_ICON_FILE + " INT," +
					COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB1_FILE + " INT," +
					COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB2_FILE + " INT," +	
					COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB3_FILE + " INT,"	+
					COLUMN_ACTIVITY_USER_ID + " STRING," +	
					COLUMN_ACTIVITY_USER_NAME + " STRING," +
					COLUMN_ACTIVITY_DESCRIPTION + " STRING," +
					COLUMN_ACTIVITY_THUMB3 + " STRING," + //store activity price
					COLUMN_ACTIVITY_AUTHOR + " STRING," +
					COLUMN_ACTIVITY_AUTHOR_ID + " STRING," +
					COLUMN_ACTIVITY_COUNTRY_ID + " STRING," +
					COLUMN_ACTIVITY_LANGUAGE_ID + " STRING," +
					COLUMN_ACTIVITY_THUMB1_LINK + " STRING," +
					COLUMN_ACTIVITY_THUMB1 + " STRING," +
					COLUMN_ACTIVITY_THUMB2_LINK + " STRING," +
					COLUMN_ACTIVITY_THUMB2 + " STRING," +
					COLUMN_ACTIVITY_THUMB3_LINK + " STRING," +	
					COLUMN_ACTIVITY_WORKGROUD_ID + " STRING,"	+
					COLUMN_ACTIVITY_SENSORS + " STRING,"	+
					COLUMN_ACTIVITY_SOURCE_ID + " STRING,"	+
					COLUMN_ACTIVITY_WORKBOOK_MEASUREMENTS + " STRING,"	+
					COLUMN_ACTIVITY_GRADE_LEVELS + " STRING"	+
					");";
	}
	
	/**
	 * Upserts by server id and returns the local _id of the row written. For example, the first
	 * call with server id "abc" finds no row, so isIdExists gives -1 and a new row is inserted
	 * with every need-download flag set to 1; a later call with "abc" finds that row (say _id 7),
	 * updates it in place and returns 7. On the insert path the result is whatever
	 * SQLiteDatabase.insert returns, which is -1 if the insert fails.
	 */
	synchronized long createRecord(
			String user_id, 
			String user_name, 
			String author,
			String author_id,
			String activity_id_on_server,
			String activity_id_after_upload,
			String activity_title,
			String activity_resource_archive_link,
			String activity_resource_archive_name,
			int	activity_resource_archive_size,			
			String activity_icon_link,
			String activity_icon_name,
			String downloaded_thumb1_link,
			String downloaded_thumb1_name, 
			String downloaded_thumb2_link, 
			String downloaded_thumb2_name, 
			String downloaded_thumb3_link, 
			String downloaded_thumb3_name,
			String downloaded_navigator_icon_link,
			String downloaded_navigator_icon_name, 
			String released_workbook_version,
			String am_required_pkg_version,
			String activity_author_country_id,
			String activity_topic_id,
			String activity_description,
			String activity_author_language_id,
			int activity_type,
			int activity_status,
			int activity_state,
			int activity_for_review,
			String activity_creation_date,
			String activity_price,
			String activity_workgroup_id,
			String activity_sensors,
			String activity_source_id,
			String activity_workbook_measurements,
			String activity_grade_levels)
	{
		// Columns put here are written on both paths; the icon, thumbnail, flag and state columns
		// are filled in only after the branch below is chosen.
		ContentValues row = new ContentValues();
		row.put(COLUMN_ACTIVITY_USER_ID, user_id);
		row.put(COLUMN_ACTIVITY_USER_NAME, user_name);
		row.put(COLUMN_ACTIVITY_AUTHOR, author);
		row.put(COLUMN_ACTIVITY_AUTHOR_ID, author_id);		
		row.put(COLUMN_ACTIVITY_ID_ON_SERVER, activity_id_on_server);
		row.put(COLUMN_ACTIVITY_ID_AFTER_UPLOAD, activity_id_after_upload);
		row.put(COLUMN_ACTIVITY_TITLE, activity_title);	
		row.put(COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK, activity_resource_archive_link);
		row.put(COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME, activity_resource_archive_name);
		row.put(COLUMN_ACTIVITY_RESOURCE_ARCHIVE_SIZE, activity_resource_archive_size);
		row.put(COLUMN_ACTIVITY_NAV_ICON_LINK, downloaded_navigator_icon_link);
		row.put(COLUMN_ACTIVITY_NAV_ICON_NAME, downloaded_navigator_icon_name);
		row.put(COLUMN_ACTIVITY_RELEASED_VERSION, released_workbook_version);
		row.put(COLUMN_ACTIVITY_AM_PKG_VERSION, am_required_pkg_version);	
		row.put(COLUMN_ACTIVITY_DESCRIPTION, activity_description);	
		row.put(COLUMN_ACTIVITY_COUNTRY_ID, activity_author_country_id);	
		row.put(COLUMN_ACTIVITY_LANGUAGE_ID, activity_author_language_id);	
		row.put(COLUMN_ACTIVITY_TYPE, activity_type);
		row.put(COLUMN_ACTIVITY_STATUS, activity_status);
		row.put(COLUMN_ACTIVITY_TOPIC_ID, activity_topic_id);
		row.put(COLUMN_ACTIVITY_FOR_REVIEW, activity_for_review);
		row.put(COLUMN_ACTIVITY_WORKGROUD_ID, activity_workgroup_id);
		row.put(COLUMN_ACTIVITY_CREATION_DATE, activity_creation_date);
		row.put(COLUMN_ACTIVITY_THUMB3, activity_price);
		row.put(COLUMN_ACTIVITY_SENSORS,  activity_sensors);
		row.put(COLUMN_ACTIVITY_SOURCE_ID,  activity_source_id);
		row.put(COLUMN_ACTIVITY_WORKBOOK_MEASUREMENTS,  activity_workbook_measurements);
		row.put(COLUMN_ACTIVITY_GRADE_LEVELS,  activity_grade_levels);
		
		// Returns the first matching _id or -1, and a real _id is at least 1 under AUTOINCREMENT,
		// so the test below splits existing rows from new ones.
		int nActivityIdInDb = isIdExists(activity_id_on_server);
		
		if (nActivityIdInDb > 0)
		{
			// Existing rows keep the flags, icon and thumbnail names and links, and state already
			// stored for them, so the values passed in for these are ignored. This keeps progress
			// made by earlier downloads across repeated syncs of the same activity.
			row.put(COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE, get_COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE(nActivityIdInDb));	
			row.put(COLUMN_ACTIVITY_NEED_DOWNLOAD_ICON_FILE, get_COLUMN_ACTIVITY_NEED_DOWNLOAD_ICON_FILE(nActivityIdInDb));
			row.put(COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB1_FILE, get_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB1_FILE(nActivityIdInDb));
			row.put(COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB2_FILE, get_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB2_FILE(nActivityIdInDb));
			row.put(COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB3_FILE, get_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB3_FILE(nActivityIdInDb));		
			row.put(COLUMN_ACTIVITY_ICON_LINK, get_COLUMN_ACTIVITY_ICON_LINK(nActivityIdInDb));
			row.put(COLUMN_ACTIVITY_ICON_NAME, get_COLUMN_ACTIVITY_ICON_NAME(nActivityIdInDb));
			row.put(COLUMN_ACTIVITY_THUMB1_LINK, get_COLUMN_ACTIVITY_THUMB1_LINK(nActivityIdInDb));
			row.put(COLUMN_ACTIVITY_THUMB1, get_COLUMN_ACTIVITY_THUMB1(nActivityIdInDb));
			row.put(COLUMN_ACTIVITY_THUMB2_LINK, get_COLUMN_ACTIVITY_THUMB2_LINK(nActivityIdInDb));
			row.put(COLUMN_ACTIVITY_THUMB2, get_COLUMN_ACTIVITY_THUMB2(nActivityIdInDb));
			row.put(COLUMN_ACTIVITY_THUMB3_LINK, get_COLUMN_ACTIVITY_THUMB3_LINK(nActivityIdInDb));
			// This key is also the one the price was put under above, so the value stored in the
			// row is the one written back here.
			row.put(COLUMN_ACTIVITY_THUMB3, get_COLUMN_ACTIVITY_THUMB3(nActivityIdInDb));
			row.put(COLUMN_ACTIVITY_STATE, get_COLUMN_ACTIVITY_STATE(nActivityIdInDb));
			
			// Local version, the download-server modified date and the download-ended flag are not
			// in the row, so the update leaves those cells as they are.
			String [] whereArgs =
			{
				Integer.toString(nActivityIdInDb)
			};
			
			db.update(TABLE_NAME,
						 row,
						 COLUMN_ID + " = ?",
						 whereArgs);
						 
			return nActivityIdInDb;
		}
		else
		{
			// A new row takes the icon and thumbnail values from the arguments and starts with
			// every need-download flag at 1, so getDownloadedActivitiesFromDb does not list it
			// until its data flag is set to 0.
			row.put(COLUMN_ACTIVITY_ICON_LINK, activity_icon_link);
			row.put(COLUMN_ACTIVITY_ICON_NAME, activity_icon_name);
			row.put(COLUMN_ACTIVITY_THUMB1_LINK, downloaded_thumb1_link);
			row.put(COLUMN_ACTIVITY_THUMB1, downloaded_thumb1_name);
			row.put(COLUMN_ACTIVITY_THUMB2_LINK, downloaded_thumb2_link);
			row.put(COLUMN_ACTIVITY_THUMB2, downloaded_thumb2_name);
			row.put(COLUMN_ACTIVITY_THUMB3_LINK, downloaded_thumb3_link);
			row.put(COLUMN_ACTIVITY_THUMB3, downloaded_thumb3_name);
			row.put(COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE, 1);	
			row.put(COLUMN_ACTIVITY_NEED_DOWNLOAD_ICON_FILE, 1);
			row.put(COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB1_FILE, 1);
			row.put(COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB2_FILE, 1);
			row.put(COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB3_FILE, 1);
			row.put(COLUMN_ACTIVITY_STATE, activity_state);
			// Local version starts empty and the modified date starts at 0, whereas
			// clearLocalActivityVersion later writes "0" rather than an empty string.
			row.put(COLUMN_ACTIVITY_LOCAL_VERSION, "");
			row.put(COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER, (long)0);
		
			// The long row id from insert is cast to int and then widened back to the long return
			// type.
			return (int) db.insert(TABLE_NAME, null, row);
		}
	}
	

	/**
	 * Each getter below reads one cell of the row whose _id equals the argument through an
	 * inherited helper, choosing the string, int or long helper to match the column.
	 */
	synchronized String get_COLUMN_ACTIVITY_ID_ON_SERVER(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_ID_ON_SERVER, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_ID_AFTER_UPLOAD(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_ID_AFTER_UPLOAD, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_TITLE(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_TITLE, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_WORKGROUD_ID(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_WORKGROUD_ID, COLUMN_ID, nActivityID);
	}
	
	
	/**
	 * The cell is read as a long, while createRecord writes it from a string argument.
	 */
	synchronized long get_COLUMN_ACTIVITY_CREATION_DATE(int nActivityID)
	{
		return LONG_CELL_VALUE(COLUMN_ACTIVITY_CREATION_DATE, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_ICON_LINK(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_ICON_LINK, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_ICON_NAME(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_ICON_NAME, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_NAV_ICON_LINK(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_NAV_ICON_LINK, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_NAV_ICON_NAME(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_NAV_ICON_NAME, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_LOCAL_VERSION(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_LOCAL_VERSION, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_RELEASED_VERSION(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_RELEASED_VERSION, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_AM_PKG_VERSION(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_AM_PKG_VERSION, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_USER_ID(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_USER_ID, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_USER_NAME(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_USER_NAME, COLUMN_ID, nActivityID);
	}	
	
	
	synchronized String get_COLUMN_ACTIVITY_COUNTRY_ID(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_COUNTRY_ID, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_LANGUAGE_ID(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_LANGUAGE_ID, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_THUMB1_LINK(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_THUMB1_LINK, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_THUMB1(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_THUMB1, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_THUMB2_LINK(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_THUMB2_LINK, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_THUMB2(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_THUMB2, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_THUMB3_LINK(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_THUMB3_LINK, COLUMN_ID, nActivityID);
	}
	
	
	synchronized String get_COLUMN_ACTIVITY_THUMB3(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_THUMB3, COLUMN_ID, nActivityID);
	}

	synchronized String get_COLUMN_ACTIVITY_DESCRIPTION(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_DESCRIPTION, COLUMN_ID, nActivityID);
	}
	
	/**
	 * Reads the shared THUMB3 column, so this returns the same value as
	 * get_COLUMN_ACTIVITY_THUMB3.
	 */
	synchronized String get_COLUMN_ACTIVITY_PRICE(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_THUMB3, COLUMN_ID, nActivityID);
	}
	
	synchronized String get_COLUMN_ACTIVITY_AUTHOR(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_AUTHOR, COLUMN_ID, nActivityID);
	}
	
	synchronized String get_COLUMN_ACTIVITY_AUTHOR_ID(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_AUTHOR_ID, COLUMN_ID, nActivityID);
	}

	synchronized String get_COLUMN_ACTIVITY_SENSOR(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_SENSORS, COLUMN_ID, nActivityID);
	}

	synchronized String get_COLUMN_ACTIVITY_SOURCE_ID(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_SOURCE_ID, COLUMN_ID, nActivityID);
	}

	synchronized String get_COLUMN_ACTIVITY_WORKBOOK_MEASUREMENTS(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_WORKBOOK_MEASUREMENTS, COLUMN_ID, nActivityID);
	}

	synchronized String get_COLUMN_ACTIVITY_GRADE_LEVELS(int nActivityID)
	{
		return STRING_CELL_VALUE(COLUMN_ACTIVITY_GRADE_LEVELS, COLUMN_ID, nActivityID);
	}

	synchronized int get_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_SIZE(int nActivityID)
	{
		return INT_CELL_VALUE(COLUMN_ACTIVITY_RESOURCE_ARCHIVE_SIZE, COLUMN_ID, nActivityID);
	}
	
	
	synchronized long get_COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER(int nActivityID)
	{
		return LONG_CELL_VALUE(COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER, COLUMN_ID, nActivityID);
	}
	
	
	synchronized int get_COLUMN_ACTIVITY_TOPIC_ID(int nActivityID)
	{
		return INT_CELL_VALUE(COLUMN_ACTIVITY_TOPIC_ID, COLUMN_ID, nActivityID);
	}
	
	
	synchronized int get_COLUMN_ACTIVITY_TYPE(int nActivityID)
	{
		return INT_CELL_VALUE(COLUMN_ACTIVITY_TYPE, COLUMN_ID, nActivityID);
	}
	
	
	synchronized int get_COLUMN_ACTIVITY_STATUS(int nActivityID)
	{
		return INT_CELL_VALUE(COLUMN_ACTIVITY_STATUS, COLUMN_ID, nActivityID);
	}
	
	
	synchronized int get_COLUMN_ACTIVITY_FOR_REVIEW(int nActivityID)
	{
		return INT_CELL_VALUE(COLUMN_ACTIVITY_FOR_REVIEW, COLUMN_ID, nActivityID);
	}
	
	
	synchronized int get_COLUMN_ACTIVITY_STATE(int nActivityID)
	{
		return INT_CELL_VALUE(COLUMN_ACTIVITY_STATE, COLUMN_ID, nActivityID);
	}
	
	
	synchronized int get_COLUMN_ACTIVITY_DOWNLOAD_ENDED(int nActivityID)
	{
		return INT_CELL_VALUE(COLUMN_ACTIVITY_DOWNLOAD_ENDED, COLUMN_ID, nActivityID);
	}
	
	
	/**
	 * The flags read by these five getters are copied forward by createRecord on update, and the
	 * data-file flag decides membership in getDownloadedActivitiesFromDb.
	 */
	synchronized int get_COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE(int nActivityID)
	{
		return INT_CELL_VALUE(COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE, COLUMN_ID, nActivityID);
	}
	
	
	synchronized int get_COLUMN_ACTIVITY_NEED_DOWNLOAD_ICON_FILE(int nActivityID)
	{
		return INT_CELL_VALUE(COLUMN_ACTIVITY_NEED_DOWNLOAD_ICON_FILE, COLUMN_ID, nActivityID);
	}
	
	
	synchronized int get_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB1_FILE(int nActivityID)
	{
		return INT_CELL_VALUE(COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB1_FILE, COLUMN_ID, nActivityID);
	}
	
	
	synchronized int get_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB2_FILE(int nActivityID)
	{
		return INT_CELL_VALUE(COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB2_FILE, COLUMN_ID, nActivityID);
	}
	
	
	synchronized int get_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB3_FILE(int nActivityID)
	{
		return INT_CELL_VALUE(COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB3_FILE, COLUMN_ID, nActivityID);
	}
	
	
	/**
	 * Each setter below writes one cell of the row with the given _id through an inherited helper
	 * and does not touch any other column.
	 */
	synchronized void set_COLUMN_ACTIVITY_WORKGROUD_ID(int nActivityID, String workgroup_id)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_WORKGROUD_ID, nActivityID, workgroup_id);
	}


	synchronized void set_COLUMN_ACTIVITY_ID_ON_SERVER(int nActivityID, String activity_id)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_ID_ON_SERVER, nActivityID, activity_id);
	}

	
	synchronized void set_COLUMN_ACTIVITY_ID_AFTER_UPLOAD(int nActivityID, String activity_id)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_ID_AFTER_UPLOAD, nActivityID, activity_id);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_TITLE(int nActivityID, String activity_title)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_TITLE, nActivityID, activity_title);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_CREATION_DATE(int nActivityID, long ativity_creation_date)
	{
		SET_LONG_CELL_VALUE(COLUMN_ACTIVITY_CREATION_DATE, nActivityID, ativity_creation_date);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK(int nActivityID, String activity_resource_archive_link)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK, nActivityID, activity_resource_archive_link);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME(int nActivityID, String activity_resource_archive_name)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME, nActivityID, activity_resource_archive_name);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_ICON_LINK(int nActivityID, String activity_icon_link)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_ICON_LINK, nActivityID, activity_icon_link);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_ICON_NAME(int nActivityID, String activity_icon_name)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_ICON_NAME, nActivityID, activity_icon_name);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_NAV_ICON_LINK(int nActivityID, String activity_nav_icon_link)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_NAV_ICON_LINK, nActivityID, activity_nav_icon_link);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_NAV_ICON_NAME(int nActivityID, String activity_nav_icon_name)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_NAV_ICON_NAME, nActivityID, activity_nav_icon_name);
	}
	
	
	/**
	 * The local version is also written by updateLocalActivityToReleasedVersion, which copies the
	 * released version in, and by clearLocalActivityVersion, which writes "0".
	 */
	synchronized void set_COLUMN_ACTIVITY_LOCAL_VERSION(int nActivityID, String activity_local_version)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_LOCAL_VERSION, nActivityID, activity_local_version);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_RELEASED_VERSION(int nActivityID, String activity_released_version)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_RELEASED_VERSION, nActivityID, activity_released_version);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_AM_PKG_VERSION(int nActivityID, String activity_am_pkg_version)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_AM_PKG_VERSION, nActivityID, activity_am_pkg_version);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_USER_ID(int nActivityID, String activity_user_id)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_USER_ID, nActivityID, activity_user_id);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_USER_NAME(int nActivityID, String activity_user_name)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_USER_NAME, nActivityID, activity_user_name);
	}	
	
	
	synchronized void set_COLUMN_ACTIVITY_COUNTRY_ID(int nActivityID, String activity_country_id)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_COUNTRY_ID, nActivityID, activity_country_id);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_LANGUAGE_ID(int nActivityID, String activity_language_id)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_LANGUAGE_ID, nActivityID, activity_language_id);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_THUMB1_LINK(int nActivityID, String activity_thumb1_link)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_THUMB1_LINK, nActivityID, activity_thumb1_link);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_THUMB1(int nActivityID, String activity_thumb1)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_THUMB1, nActivityID, activity_thumb1);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_THUMB2_LINK(int nActivityID, String activity_thumb2_link)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_THUMB2_LINK, nActivityID, activity_thumb2_link);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_THUMB2(int nActivityID, String activity_thumb2)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_THUMB2, nActivityID, activity_thumb2);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_THUMB3_LINK(int nActivityID, String activity_thumb3_link)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_THUMB3_LINK, nActivityID, activity_thumb3_link);
	}
	
	
	/**
	 * Writes the shared THUMB3 column, so it also changes what get_COLUMN_ACTIVITY_PRICE returns.
	 */
	synchronized void set_COLUMN_ACTIVITY_THUMB3(int nActivityID, String activity_thumb3)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_THUMB3, nActivityID, activity_thumb3);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_DESCRIPTION(int nActivityID, String activity_desription)
	{
		SET_STRING_CELL_VALUE(COLUMN_ACTIVITY_DESCRIPTION, nActivityID, activity_desription);
	}	
	
	
	synchronized void set_COLUMN_ACTIVITY_RESOURCE_ARCHIVE_SIZE(int nActivityID, int activity_resource_archive_size)
	{
		SET_INT_CELL_VALUE(COLUMN_ACTIVITY_RESOURCE_ARCHIVE_SIZE, nActivityID, activity_resource_archive_size);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER(int nActivityID, long activity_modified_date_on_download_server)
	{
		SET_LONG_CELL_VALUE(COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER, nActivityID, activity_modified_date_on_download_server);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_TOPIC_ID(int nActivityID, int activity_topic_id)
	{
		SET_INT_CELL_VALUE(COLUMN_ACTIVITY_TOPIC_ID, nActivityID, activity_topic_id);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_TYPE(int nActivityID, int activity_type)
	{
		SET_INT_CELL_VALUE(COLUMN_ACTIVITY_TYPE, nActivityID, activity_type);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_STATUS(int nActivityID, int activity_status)
	{
		SET_INT_CELL_VALUE(COLUMN_ACTIVITY_STATUS, nActivityID, activity_status);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_FOR_REVIEW(int nActivityID, int activity_for_review)
	{
		SET_INT_CELL_VALUE(COLUMN_ACTIVITY_FOR_REVIEW, nActivityID, activity_for_review);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_STATE(int nActivityID, int activity_state)
	{
		SET_INT_CELL_VALUE(COLUMN_ACTIVITY_STATE, nActivityID, activity_state);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_DOWNLOAD_ENDED(int nActivityID, int activity_download_ended)
	{
		SET_INT_CELL_VALUE(COLUMN_ACTIVITY_DOWNLOAD_ENDED, nActivityID, activity_download_ended);
	}
	
	
	/**
	 * Setting the data-file flag to 0 is what makes a row appear in getDownloadedActivitiesFromDb.
	 * createRecord keeps whatever value is stored here when the same server id arrives again.
	 */
	synchronized void set_COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE(int nActivityID, int activity_need_download_data_file)
	{
		SET_INT_CELL_VALUE(COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE, nActivityID, activity_need_download_data_file);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_NEED_DOWNLOAD_ICON_FILE(int nActivityID, int activity_need_download_icon_file)
	{
		SET_INT_CELL_VALUE(COLUMN_ACTIVITY_NEED_DOWNLOAD_ICON_FILE, nActivityID, activity_need_download_icon_file);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB1_FILE(int nActivityID, int activity_need_download_thumb1_file)
	{
		SET_INT_CELL_VALUE(COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB1_FILE, nActivityID, activity_need_download_thumb1_file);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB2_FILE(int nActivityID, int activity_need_download_thumb2_file)
	{
		SET_INT_CELL_VALUE(COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB2_FILE, nActivityID, activity_need_download_thumb2_file);
	}
	
	
	synchronized void set_COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB3_FILE(int nActivityID, int activity_need_download_thumb3_file)
	{
		SET_INT_CELL_VALUE(COLUMN_ACTIVITY_NEED_DOWNLOAD_THUMB3_FILE, nActivityID, activity_need_download_thumb3_file);
	}
	
	/**
	 * Upgrade steps are cumulative: each runs when the old version is below its threshold, so
	 * moving from version 23 runs all four in order, while moving from 25 runs only the last two.
	 * It works on the db argument it is given, not on the inherited handle.
	 */
	@Override 
	synchronized void UPGRADE_TABLE(SQLiteDatabase db, int oldVer, int newVer)
	{
		// The name check compares against the constant that the constructor assigns, so each ALTER
		// applies only to this activities table.
		if ((oldVer < 24) && (TABLE_NAME.equals(ACTIVITIES_TABLE_NAME)))
		{
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ACTIVITY_SENSORS + " STRING DEFAULT ''");
		}
		if ((oldVer < 25) && (TABLE_NAME.equals(ACTIVITIES_TABLE_NAME)))
		{
			// Besides adding the source column, this step empties the table and then calls
			// setLastStoreUpdateTime with a time of 0L, so after the upgrade the rows must be
			// rebuilt through createRecord.
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ACTIVITY_SOURCE_ID + " STRING DEFAULT NULL");
			db.delete(TABLE_NAME, null, null);
			MiLABXSharedPreferences.setLastStoreUpdateTime(Utils.getContext(), String.valueOf(-1), 0L);
		}
		if ((oldVer < 26) && (TABLE_NAME.equals(ACTIVITIES_TABLE_NAME)))
		{
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ACTIVITY_WORKBOOK_MEASUREMENTS + " STRING DEFAULT ''");
		}
		if ((oldVer < 27) && (TABLE_NAME.equals(ACTIVITIES_TABLE_NAME)))
		{
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ACTIVITY_GRADE_LEVELS + " STRING DEFAULT ''");
		}

	}
	
	/**
	 * Deletes every row with the given server id and returns how many were removed, or 0 when the
	 * delete throws SQLException. The empty-string concatenation turns a null id into the text
	 * "null" instead of binding a null.
	 */
	synchronized long deleteRecord(String nActivityIdOnServer)
	{
		int result = 0;
		
		try
		{
			result = db.delete(TABLE_NAME, COLUMN_ACTIVITY_ID_ON_SERVER + "=?", new String[] {"" + nActivityIdOnServer});
		}
		catch (SQLException e)
		{
			return 0;
		}
		return result;
		
	}
	
	
	/**
	 * Looks up a row by server id and returns its _id, or -1 when the query gives no cursor or
	 * matches nothing. With duplicates only the first row in cursor order is used. createRecord
	 * depends on the -1 result to choose insert over update.
	 */
	synchronized int  isIdExists(String nActivityIdOnServer)
	{
		String [] whereArgs = 
		{
			nActivityIdOnServer
		};
		
		// A null projection selects every column, so index 0 below is _id because of its position
		// in the create statement.
		Cursor cursor = db.query(TABLE_NAME, 
											null, 
											COLUMN_ACTIVITY_ID_ON_SERVER + " = ?", whereArgs, 
											null, 
											null, 
											null);
		if (cursor == null)
		{
			return -1;
		}

		cursor.moveToFirst();
		
		int col_id = -1;
		
		
		// isAfterLast after moveToFirst is true only for an empty result, which leaves col_id at
		// -1.
		if (!cursor.isAfterLast())
		{
			col_id = cursor.getInt(0);
		}
		
		cursor.close();
		
		return col_id;
	}
	
	
	/**
	 * Returns a cursor holding only the _id of each row with the given topic id; the caller owns
	 * the cursor and must close it.
	 */
	synchronized Cursor getAllTopicActivities(int nTopicId)
	{
		String [] whereArgs = 
						{
							String.valueOf(nTopicId)
						};
		String[] nullArgs = 
						{
							COLUMN_ID
						};			

		return 	   	db.query(TABLE_NAME, 
					 		    nullArgs, 
					 		    COLUMN_ACTIVITY_TOPIC_ID + " = ?", whereArgs, 
							    null, 
							    null, 
							    null);
	}
		

	/**
	 * Copies the released-version cell into the local-version cell of row nID. If the row is
	 * missing or the query gives no cursor, it returns without writing anything.
	 */
	synchronized void updateLocalActivityToReleasedVersion(int nID)
	{
		String [] whereArgs = 
			{
				String.valueOf(nID)
			};
		String[] nullArgs =
			{
				COLUMN_ACTIVITY_RELEASED_VERSION
			};
		
		Cursor cursor = db.query(TABLE_NAME, 
							    nullArgs, 
							    COLUMN_ID + " = ?", whereArgs, 
							    null, 
							    null, 
							    null);
		if (cursor == null)
		{
			return;
		}
		
		cursor.moveToFirst();
		
		String col_rel_version = "";
		
		// On the empty path the cursor is closed before returning; on the found path it stays open
		// until after the update.
		if (!cursor.isAfterLast())
		{
			col_rel_version = cursor.getString(0);
		}
		else
		{
			cursor.close();
			
			return;
		}
	
		ContentValues values = new ContentValues();	
		
		values.put(COLUMN_ACTIVITY_LOCAL_VERSION, col_rel_version);
		
		String [] whereArgs2 =
		{
			Integer.toString(nID)
		};
		
		db.update(TABLE_NAME, 
				  values, 
				  COLUMN_ID + " = ?",
				  whereArgs2);

		cursor.close();
	}
	
	
	/**
	 * Writes "0" into the local version of row nID, without reading the row first; a missing id
	 * simply updates nothing.
	 */
	synchronized void clearLocalActivityVersion(int nID)
	{
		ContentValues values = new ContentValues();	
		String col_rel_version = "0";
		values.put(COLUMN_ACTIVITY_LOCAL_VERSION, col_rel_version);
		
		String [] whereArgs2 =
		{
			Integer.toString(nID)
		};
		
		db.update(TABLE_NAME, 
				  values, 
				  COLUMN_ID + " = ?",
				  whereArgs2);
	}
	
	
	/**
	 * Same lookup as isIdExists, but it selects only _id, so index 0 is _id whatever the column
	 * order; it returns -1 when nothing matches.
	 */
	synchronized int getRecordId(String nActivityIdOnServer)
	{
		String [] whereArgs = 
		{
			nActivityIdOnServer
		};
		
		String[] nullArgs = 
		{
			COLUMN_ID
		};
		
		Cursor cursor = db.query(TABLE_NAME, 
			    					   nullArgs, 
			    					   COLUMN_ACTIVITY_ID_ON_SERVER + " = ?", whereArgs, 
								   null, 
								   null, 
								   null);

		if (cursor == null)
		{
			return -1;
		}
		
		cursor.moveToFirst();
		
		int col_id = -1;
		
		if (!cursor.isAfterLast())
		{
			col_id = cursor.getInt(0);
		}

		cursor.close();
		
		return col_id;
	}
	
	
	/**
	 * Returns all columns of rows whose data-file flag is 0. Rows inserted by createRecord start
	 * at 1, so only rows later set to 0 appear; the caller must close the cursor.
	 */
	synchronized Cursor getDownloadedActivitiesFromDb()
	{
		String [] columns = null;
		String selection = COLUMN_ACTIVITY_NEED_DOWNLOAD_DATA_FILE + " = 0";
		
		return    db.query(TABLE_NAME, 
				 		   columns, 
				 		   selection, null, 
						   null, 
						   null, 
						   null);
	}

	/**
	 * Returns every row with all columns; the caller must close the cursor.
	 */
	synchronized Cursor getAllActivitiesFromDb()
	{
		return    db.query(TABLE_NAME, 
				 		   null, 
				 		   null, null, 
						   null, 
						   null, 
						   null);
	}
	
	/**
	 * Selects rows whose review flag is 0 and whose state is one of three enum ordinals. The match
	 * works only while stored states use those same ordinals, so reordering that enum changes
	 * which rows are returned.
	 */
	synchronized Cursor getApprovedActivitiesFromDb()
	{
		String [] whereArgs = new String[]
		{
			String.valueOf(MiLABXDBHandler.Workbook.EnumWorkbookState.WS_DOWNLOADED.ordinal()), 
			String.valueOf(MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED.ordinal()),
			String.valueOf(MiLABXDBHandler.Workbook.EnumWorkbookState.WS_APPROVED_AND_DOWNLOADED.ordinal())
		};
		String selection = 
			COLUMN_ACTIVITY_FOR_REVIEW + " = 0 " + "AND" + " (" + COLUMN_ACTIVITY_STATE + " IN (?, ?, ?))";
		
		return    db.query(TABLE_NAME, 
				 		   null, 
				 		   selection, whereArgs, 
						   null, 
						   null, 
						   null);
	}

	/**
	 * Deletes the rows matching the clause and returns how many were removed, or -1 when no table
	 * name is set; a null clause removes every row.
	 */
	synchronized int DELETE_TABLE(String whereClause, String[] whereArgs)
	{
		if (TABLE_NAME != null)
		{
			return db.delete(TABLE_NAME, whereClause, whereArgs);
		}
		else
		{
			return -1;
		}		
	}

	/**
	 * These three wrappers follow SQLiteDatabase's transaction pattern: begin, mark it successful,
	 * then end. Ending without setTransactionSuccessful rolls back every change made since the
	 * begin.
	 */
	synchronized void beginTransaction()
	{
		db.beginTransaction();
	}

	synchronized void setTransactionSuccessful()
	{
		db.setTransactionSuccessful();
	}

	synchronized void endTransaction()
	{
		db.endTransaction();
	}

}
