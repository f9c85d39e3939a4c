/*
 * Links workgroups to activities, one row for each (activity, workgroup id) pair, holding a
 * modified date, an enabled flag and an insertion-order value. createRecord upserts by that pair
 * through isConnectionExists. New rows take their value from a static counter that is seeded from
 * the clock on first use and then steps by one. Rows are removed one pair at a time with
 * deleteRecord, or all of one workgroup's rows with deleteConnections. Workgroup ids are strings
 * throughout, unlike the user connector's ints.
 */
package fourier.milab.ui.workbook.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

class MiLABXDBTable_WorkgroupActivityConnector extends MiLABXDBTable {
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ACTIVITY_ID = "_ACTIVITY_ID";
    private static final String COLUMN_CREATION_DATE_LONG_VALUE = "_CREATION_DATE_LONG";
    private static final String COLUMN_WORKGROUP_ID = "_COLUMN_WORKGROUP_ID";
    private static final String COLUMN_MODIFIED_DATE = "_MODIFIED_DATE";
    private static final String COLUMN_ENABLED = "_ENABLED";

    /**
     * A separate static counter from the one in the user connector class, shared by every instance
     * of this class; 0 means not yet seeded.
     */
    private static long mInsertActivityTime = 0;

    MiLABXDBTable_WorkgroupActivityConnector() {
        TABLE_NAME = "WORKGROUPS_WORKBOOKS_CONNECTOR";

        // IF NOT EXISTS makes the statement rerunnable; _id is listed first, which the
        // cursor.getInt(0) in isConnectionExists depends on.
        TABLE_CREATE = "create table " +
                "IF NOT EXISTS " +
                TABLE_NAME + "(" +
                COLUMN_ID + " INTEGER primary key AUTOINCREMENT," +
                COLUMN_ACTIVITY_ID + " INT not null," +
                COLUMN_CREATION_DATE_LONG_VALUE + " INT not null," +
                COLUMN_WORKGROUP_ID + " STRING not null," +
                COLUMN_MODIFIED_DATE + " DATETIME not null," +
                COLUMN_ENABLED + " TINYINT not null" +
                ");";
    }

    /**
     * Returns every row with all columns; the caller must close the cursor.
     */
    @Override
    Cursor ALL_RECORDS() {
        return db.query(TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Returns only the activity ids for the workgroup, with no ORDER BY, so the rows are not
     * sorted by creation value; the caller closes the cursor.
     */
    Cursor getAllWorkgroupActivities(String workgroupId) {
        String[] columns = {COLUMN_ACTIVITY_ID};
        String[] args = {workgroupId};

        return db.query(TABLE_NAME,
                columns,
                COLUMN_WORKGROUP_ID + " = ?",
                args,
                null,
                null,
                null);
    }

    /**
     * Upserts by activity and workgroup. An update leaves the stored creation value untouched,
     * because that value is added only on the insert path. Returns the existing _id, the new row
     * id, or -1 when the insert fails.
     */
    synchronized long createRecord(int activity_id, String workgroupId, String modified_date, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ACTIVITY_ID, activity_id);
        values.put(COLUMN_WORKGROUP_ID, workgroupId);
        values.put(COLUMN_MODIFIED_DATE, modified_date);
        values.put(COLUMN_ENABLED, enabled);

        int existed_record_id = isConnectionExists(activity_id, workgroupId);

        if (existed_record_id > 0) {
            String[] args = {Integer.toString(existed_record_id)};
            db.update(TABLE_NAME, values, COLUMN_ID + " = ?", args);

            return existed_record_id;
        } else {
            // Keep creation times unique by stepping one millisecond per insert
            if (mInsertActivityTime == 0) {
                mInsertActivityTime = System.currentTimeMillis();
            } else {
                mInsertActivityTime = mInsertActivityTime + 1;
            }

            values.put(COLUMN_CREATION_DATE_LONG_VALUE, mInsertActivityTime);

            return (int) db.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * Deletes only after confirming that the pair exists, and it removes every row matching the
     * pair. On an SQLException the stack trace is printed and 0 is returned.
     */
    synchronized long deleteRecord(String workgroupId, int activity_id) {
        long rowAffected = 0;

        int existed_record_id = isConnectionExists(activity_id, workgroupId);

        if (existed_record_id > 0) {
            try {
                rowAffected = db.delete(TABLE_NAME, COLUMN_WORKGROUP_ID + "=? AND " + COLUMN_ACTIVITY_ID + "=?", new String[]{workgroupId + "", activity_id + ""});
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        return rowAffected;
    }

    /**
     * Returns the _id of the first row with this activity and workgroup, or -1. An empty cursor
     * leaves isAfterLast true, so -1 is kept.
     */
    synchronized int isConnectionExists(int activity_id, String workgroupId) {
        String[] args = {String.valueOf(activity_id), workgroupId};

        Cursor cursor = db.query(TABLE_NAME,
                null,
                COLUMN_ACTIVITY_ID + " = ? AND " + COLUMN_WORKGROUP_ID + " = ?",
                args,
                null,
                null,
                null);

        if (cursor == null)
            return -1;

        cursor.moveToFirst();

        int topic_id = -1;

        if (!cursor.isAfterLast()) {
            topic_id = cursor.getInt(0);
        }

        cursor.close();

        return topic_id;
    }

    /**
     * Reads the insertion-order value of the row with this local _id.
     */
    synchronized long getActivityCreationTimeInLongValue(int _id) {
        return LONG_CELL_VALUE(COLUMN_CREATION_DATE_LONG_VALUE, COLUMN_ID, _id);
    }


    /**
     * Removes every connection row of the workgroup and discards the count of deleted rows.
     */
    synchronized void deleteConnections(String workgroupId) {
        String selection = COLUMN_WORKGROUP_ID + "=?";
        String[] selectionArgs = new String[]{workgroupId};
        db.delete(TABLE_NAME, selection, selectionArgs);
    }
}
