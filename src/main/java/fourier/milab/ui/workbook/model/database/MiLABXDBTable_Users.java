/*
 * Keeps local user accounts: name, password, server user id, save-login flag, meters state, last
 * update time, reviewer flag and upload size limit. Most getters and setters address a row by its
 * local _id through base-class helpers; one overload instead finds the server user id by name and
 * password. createRecords upserts an account keyed by name and password through getUserId, and it
 * resets meters state and last update on every call. getAllAccounts and getAllAccountsIds walk the
 * base ALL_RECORDS cursor to collect names or server ids.
 */
package fourier.milab.ui.workbook.model.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

class MiLABXDBTable_Users extends MiLABXDBTable {

    static final String COLUMN_ID = "_id";
    static final String COLUMN_USER_NAME = "_COLUMN_USER_NAME";
    static final String COLUMN_USER_SAVE_LOGIN = "_COLUMN_USER_SAVE_LOGIN";
    static final String COLUMN_USER_PASSWORD = "_COLUMN_USER_PASSWORD";
    static final String COLUMN_USER_ID = "_COLUMN_USER_ID";
    static final String COLUMN_USER_METERS_STATE = "_COLUMN_USER_METERS_STATE";
    static final String COLUMN_USER_LAST_UPDATE = "_COLUMN_USER_LAST_UPDATE";
    static final String COLUMN_USER_REVIEWER = "_COLUMN_USER_REVIEWER";
    static final String COLUMN_USER_UPLOAD_FILE_MAX_SIZE = "_COLUMN_USER_UPLOAD_FILE_MAX_SIZE";

    MiLABXDBTable_Users()
    {
        TABLE_NAME = "USERS";

        // Reviewer and upload size are the only nullable columns; inserting a row without any of
        // the other columns fails the not null constraint.
        TABLE_CREATE = "create table " +
                "IF NOT EXISTS " +
                TABLE_NAME + "(" +
                COLUMN_ID + " INTEGER primary key AUTOINCREMENT," +
                COLUMN_USER_NAME + " text not null," +
                COLUMN_USER_PASSWORD + " text not null," +
                COLUMN_USER_ID + " INTEGER not null," +
                COLUMN_USER_SAVE_LOGIN + " INTEGER not null," +
                COLUMN_USER_METERS_STATE + " text not null," +
                COLUMN_USER_LAST_UPDATE + " INTEGER not null," +
                COLUMN_USER_REVIEWER + " INT," +
                COLUMN_USER_UPLOAD_FILE_MAX_SIZE + " INT" +
                ");";
    }

    synchronized String get_COLUMN_USER_NAME(int id)
    {
        return STRING_CELL_VALUE(COLUMN_USER_NAME, COLUMN_ID, id);
    }

    synchronized int get_COLUMN_USER_SAVE_LOGIN(int id)
    {
        return INT_CELL_VALUE(COLUMN_USER_SAVE_LOGIN, COLUMN_ID, id);
    }

    synchronized String get_COLUMN_USER_PASSWORD(int id)
    {
        return STRING_CELL_VALUE(COLUMN_USER_PASSWORD, COLUMN_ID, id);
    }

    synchronized int get_COLUMN_USER_ID(int id)
    {
        return INT_CELL_VALUE(COLUMN_USER_ID, COLUMN_ID, id);
    }

    /**
     * Matches on the name and password columns together instead of the _id.
     */
    synchronized int get_COLUMN_USER_ID(String name, String password)
    {
        return INT_CELL_VALUE(COLUMN_USER_ID, COLUMN_USER_NAME, name, COLUMN_USER_PASSWORD, password);
    }

    synchronized int get_COLUMN_USER_REVIEWER(int id)
    {
        return INT_CELL_VALUE(COLUMN_USER_REVIEWER, COLUMN_ID, id);
    }

    /**
     * Although the return type is long, the value is read through the int helper, so it is limited
     * to the int range.
     */
    synchronized long get_COLUMN_USER_UPLOAD_FILE_MAX_SIZE(int id)
    {
        return INT_CELL_VALUE(COLUMN_USER_UPLOAD_FILE_MAX_SIZE, COLUMN_ID, id);
    }

    synchronized String get_COLUMN_USER_METERS_STATE(int id)
    {
        return STRING_CELL_VALUE(COLUMN_USER_METERS_STATE, COLUMN_ID, id);
    }

    /**
     * Read as a long, unlike the other numeric columns, which suits a timestamp-sized value.
     */
    synchronized long get_COLUMN_USER_LAST_UPDATE(int id)
    {
        return LONG_CELL_VALUE(COLUMN_USER_LAST_UPDATE, COLUMN_ID, id);
    }


    synchronized void set_COLUMN_USER_NAME(int id, String value)
    {
        SET_STRING_CELL_VALUE(COLUMN_USER_NAME, id, value);
    }

    synchronized void set_COLUMN_USER_SAVE_LOGIN(int id, int value)
    {
        SET_INT_CELL_VALUE(COLUMN_USER_SAVE_LOGIN, id, value);
    }

    synchronized void set_COLUMN_USER_PASSWORD(int id, String value)
    {
        SET_STRING_CELL_VALUE(COLUMN_USER_PASSWORD, id, value);
    }

    synchronized void set_COLUMN_USER_ID(int id, int value)
    {
        SET_INT_CELL_VALUE(COLUMN_USER_ID, id, value);
    }

    synchronized void set_COLUMN_USER_REVIEWER(int id, int value)
    {
        SET_INT_CELL_VALUE(COLUMN_USER_REVIEWER, id, value);
    }

    synchronized void set_COLUMN_USER_UPLOAD_FILE_MAX_SIZE(int id, int value)
    {
        SET_INT_CELL_VALUE(COLUMN_USER_UPLOAD_FILE_MAX_SIZE, id, value);
    }

    synchronized void set_COLUMN_USER_METERS_STATE(int id, String value)
    {
        SET_STRING_CELL_VALUE(COLUMN_USER_METERS_STATE, id, value);
    }

    synchronized void set_COLUMN_USER_LAST_UPDATE(int id, long value)
    {
        SET_LONG_CELL_VALUE(COLUMN_USER_LAST_UPDATE, id, value);
    }

    synchronized void delete_USER(int id)
    {
    }


    /**
     * Upserts keyed by name and password together. The same name with a different password does
     * not match, so it creates a new row. For example, if name and password already match _id 3,
     * row 3 is overwritten and 3 is returned. Otherwise the insert result is returned, which is
     * the new row id or -1 on failure.
     */
    synchronized long createRecords(String user_name, String password, int save_login, int user_id, int user_reviewer, int upload_file_max_size )
    {
        long user_idx = getUserId(user_name, password);

        ContentValues values = new ContentValues();

        values.put(COLUMN_USER_NAME, user_name);
        values.put(COLUMN_USER_PASSWORD, password);
        values.put(COLUMN_USER_SAVE_LOGIN, save_login);
        // Both the update and the insert path clear meters state to an empty string and reset last
        // update to 0, so calling this for an existing account discards those saved values.
        values.put(COLUMN_USER_METERS_STATE, "");
        values.put(COLUMN_USER_LAST_UPDATE, 0);
        values.put(COLUMN_USER_ID, user_id);
        values.put(COLUMN_USER_REVIEWER, user_reviewer);
        values.put(COLUMN_USER_UPLOAD_FILE_MAX_SIZE, upload_file_max_size);

        if(user_idx > 0)
        {
            // The _id is written directly into the filter text, which is why the update below
            // passes null selection arguments.
            String strFilter = "_id = " + user_idx;
            String[] args = { String.valueOf(user_idx) };

            db.update(TABLE_NAME, values, strFilter, null);

            return user_idx;
        }
        else
        {
            return db.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * Overwrites the name and password of row _idx with the fixed strings "UserName" and
     * "Password" and leaves every other column unchanged.
     */
    synchronized void updateAccount(long _idx)
    {
        ContentValues values = new ContentValues();

        values.put(COLUMN_USER_NAME, "UserName");
        values.put(COLUMN_USER_PASSWORD, "Password");

        String strFilter = "_id = ?";

        String[] args = { String.valueOf(_idx) };

        db.update(TABLE_NAME, values, strFilter, args);
    }

    /**
     * Collects the user name of every row in cursor order and skips null names. Returns an empty
     * list when ALL_RECORDS gives no cursor.
     */
    synchronized List<String> getAllAccounts()
    {
        List<String> items = new ArrayList<>();

        Cursor cursor = ALL_RECORDS();

        if(cursor == null) {
            return items;
        }

        cursor.moveToFirst();

        while(!cursor.isAfterLast())
        {
            // The column position is looked up by name because this method does not set the
            // projection of the cursor.
            String tmp = cursor.getString(cursor.getColumnIndex(COLUMN_USER_NAME));

            if(tmp != null) {
                items.add(tmp);
            }

            cursor.moveToNext();
        }

        return items;
    }

    /**
     * Collects the server user id of every row in cursor order, returning an empty list when there
     * is no cursor.
     */
    synchronized List<Integer> getAllAccountsIds()
    {
        List<Integer> items = new ArrayList<>();

        Cursor cursor = ALL_RECORDS();

        if(cursor == null)
            return items;

        cursor.moveToFirst();

        while(!cursor.isAfterLast())
        {
            Integer tmp = cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID));

            if(tmp != null) {
                items.add(tmp);
            }

            cursor.moveToNext();
        }

        return items;
    }

    /**
     * Returns the local _id of the account with this name and password, or -1. Rows are sorted by
     * _id in descending order, so the newest match wins: if rows 2 and 6 both match, the result is
     * 6.
     */
    synchronized int getUserId(String name, String password)
    {
        int idx = -1;

        String[] args = { name, password };
        String[] columns = { MiLABXDBTable_Users.COLUMN_ID };

        Cursor cursor = db.query(TABLE_NAME,
                columns,
                MiLABXDBTable_Users.COLUMN_USER_NAME + " = ? AND " + MiLABXDBTable_Users.COLUMN_USER_PASSWORD + " = ?",
                args,
                null,
                null,
                MiLABXDBTable_Users.COLUMN_ID + " DESC");

        if(cursor != null)
        {
            cursor.moveToFirst();

            if(!cursor.isAfterLast()) {
                idx = cursor.getInt(0);
            }

            cursor.close();
        }

        return idx;
    }

    /**
     * Matches on the name alone and ignores the password. With no ORDER BY, which of several
     * same-name rows is returned depends on SQLite's scan order. Returns -1 when nothing matches.
     */
    synchronized int getUserId(String name)
    {
        int idx = -1;

        String[] args = { name };
        String[] columns = { MiLABXDBTable_Users.COLUMN_ID };

        Cursor cursor = db.query(TABLE_NAME,
                columns,
                MiLABXDBTable_Users.COLUMN_USER_NAME + " = ?",
                args,
                null,
                null,
                null);

        if(cursor != null)
        {
            cursor.moveToFirst();

            if(!cursor.isAfterLast()) {
                idx = cursor.getInt(0);
            }

            cursor.close();
        }

        return idx;
    }
}
