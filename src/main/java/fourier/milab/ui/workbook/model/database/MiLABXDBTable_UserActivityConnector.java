/*
 * Links users to activities, one row for each (activity, user) pair, holding a modified date, an
 * enabled flag and a long creation value used for ordering. createRecord upserts by that pair
 * through isConnectionExists. A new row gets its creation value from a static counter that is
 * seeded from the clock on the first insert and then steps by one, so getAllUserActivities can
 * list a user's activities newest first. Rows can be removed one pair at a time with deleteRecord,
 * or all of one user's rows with deleteConnections.
 */
package fourier.milab.ui.workbook.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

class MiLABXDBTable_UserActivityConnector extends MiLABXDBTable
{
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ACTIVITY_ID = "ACTIVITY_ID";
    private static final String COLUMN_CREATION_DATE_LONG_VALUE = "_CREATION_DATE_LONG";
    private static final String COLUMN_USER_ID = "USER_ID";
    private static final String COLUMN_MODIFIED_DATE = "MODIFIED_DATE";
    private static final String COLUMN_ENABLED = "ENABLED";

    /**
     * Shared by every instance of this class for the life of the process; 0 means not yet seeded.
     * For example, if the first insert happens at clock 1000 it gets 1000, and the next gets 1001
     * however much later it runs.
     */
    private static long mInsertActivityTime = 0;

    MiLABXDBTable_UserActivityConnector()
    {
        TABLE_NAME = "USER_TOPICS_CONNECTOR";

        TABLE_CREATE = "create table " +
                "IF NOT EXISTS " +
                TABLE_NAME + "(" +
                COLUMN_ID + " INTEGER primary key AUTOINCREMENT,"+
                COLUMN_ACTIVITY_ID + " INT not null," +
                COLUMN_CREATION_DATE_LONG_VALUE + " INT not null," +
                COLUMN_USER_ID + " INT not null," +
                COLUMN_MODIFIED_DATE + " DATETIME not null," +
                COLUMN_ENABLED + " TINYINT not null" +
                ");";
    }

    /**
     * Returns every row with all columns in no set order; the caller owns the cursor and must
     * close it.
     */
    @Override
    Cursor ALL_RECORDS()
    {
        Cursor cursor = db.query(TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null);

        return cursor;
    }

    /**
     * Returns a cursor holding only the activity ids for the user, ordered by creation value from
     * highest to lowest. If activity 7 was inserted before 9, the cursor yields 9 and then 7. The
     * caller must close it.
     */
    Cursor getAllUserActivities(long userId)
    {
        String[] args = { String.valueOf(userId)  };
        String[] columns = { COLUMN_ACTIVITY_ID  };

        Cursor cursor = db.query(TABLE_NAME,
                columns,
                COLUMN_USER_ID + " = ?",
                args,
                null,
                null,
                COLUMN_CREATION_DATE_LONG_VALUE + " DESC");

        return cursor;
    }

    /**
     * The creation value goes into values only on the insert path, so an update keeps the row's
     * original position in getAllUserActivities. The boolean enabled flag is bound to SQLite as 1
     * or 0.
     */
    synchronized long createRecord(int activity_id, int user_id, String modified_date, boolean enabled)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ACTIVITY_ID, activity_id);
        values.put(COLUMN_USER_ID, user_id);
        values.put(COLUMN_MODIFIED_DATE, modified_date);
        values.put(COLUMN_ENABLED, enabled);

        int existed_record_id = isConnectionExists(activity_id, user_id);

        if(existed_record_id > 0)
        {
            String[] args = { Integer.toString(existed_record_id) };
            db.update(TABLE_NAME, values, COLUMN_ID + " = ?", args);

            return existed_record_id;
        }
        else
        {
            // Keep creation times unique by stepping one millisecond per insert
            if(mInsertActivityTime == 0)
            {
                mInsertActivityTime = System.currentTimeMillis();
            }
            else
            {
                mInsertActivityTime = mInsertActivityTime + 1;
            }

            values.put(COLUMN_CREATION_DATE_LONG_VALUE, mInsertActivityTime);

            return (int)db.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * Deletes only after confirming that the pair exists, and it removes every row matching the
     * pair. Returns the number of rows deleted, or 0 when nothing matched or an SQLException was
     * thrown.
     */
    synchronized long deleteRecord(long user_id, int activity_id)
    {
        long rowAffected = 0;

        int existed_record_id = isConnectionExists(activity_id, (int)user_id);

        if(existed_record_id > 0)
        {
            try
            {
                rowAffected = db.delete(TABLE_NAME, COLUMN_USER_ID + "=? AND " + COLUMN_ACTIVITY_ID + "=?", new String[] { user_id + "", activity_id + "" });
            }
            catch(SQLException ex)
            {
                return 0;
            }
        }

        return rowAffected;
    }

    /**
     * Returns the _id of the first row with this activity and user, or -1. Column 0 is _id because
     * the projection is null, so all columns come back in table order.
     */
    synchronized int isConnectionExists(int activity_id, int user_id)
    {
        String[] args = { String.valueOf(activity_id), String.valueOf(user_id) };

        Cursor cursor = db.query(TABLE_NAME,
                null,
                COLUMN_ACTIVITY_ID + " = ? AND " + COLUMN_USER_ID + " = ?",
                args,
                null,
                null,
                null);

        if(cursor == null)
            return -1;

        cursor.moveToFirst();

        int topic_id = -1;

        if(!cursor.isAfterLast())
        {
            topic_id = cursor.getInt(0);
        }

        cursor.close();

        return topic_id;
    }

    /**
     * Reads the ordering value that was assigned on insert for the row with this local _id.
     */
    synchronized long getActivityCreationTimeInLongValue(int _id)
    {
        return LONG_CELL_VALUE(COLUMN_CREATION_DATE_LONG_VALUE, COLUMN_ID, _id);
    }


    /**
     * Removes every connection row of the user; the count of deleted rows is not returned.
     */
    synchronized void deleteConnections(int user_id) {
        String selection = COLUMN_USER_ID + "=?";
        String[] selectionargs = new String[] { user_id + "" };
        db.delete(TABLE_NAME, selection, selectionargs);
    }
}
