/*
 * Stores topics in an SQLite table on top of the MiLABXDBTable base, which supplies TABLE_NAME,
 * TABLE_CREATE, the db handle and the single-cell helpers. Each getter and setter reads or writes
 * one column of the row picked by the local _id, through those helpers. createRecord is an upsert
 * keyed by title: isTitleExists finds the _id of the first row with that title, and createRecord
 * then either overwrites that row or inserts a new one. Every public-facing accessor is
 * synchronized on the table instance.
 */
package fourier.milab.ui.workbook.model.database;

import android.content.ContentValues;
import android.database.Cursor;

class MiLABXDBTable_Topics extends MiLABXDBTable
{
    static final String COLUMN_ID = "_id";
    static final String COLUMN_TOPIC_ID_ON_SERVER = "_ID_ON_SERVER";
    static final String COLUMN_TOPIC_TITLE = "_TITLE";
    static final String COLUMN_TOPIC_CREATION_DATE = "_CREATION_DATE";
    static final String COLUMN_TOPIC_ICON_LINK = "_TOPIC_ICON_LINK";
    static final String COLUMN_TOPIC_ICON_NAME = "_TOPIC_ICON_NAME";
    static final String COLUMN_TOPIC_NAV_ICON = "_NAV_ICON";
    static final String COLUMN_TOPIC_NAV_ICON_LINK = "_NAV_ICON_LINK";
    static final String COLUMN_TOPIC_UPDATE = "_UPDATE";

    MiLABXDBTable_Topics()
    {
        TABLE_NAME = "TOPICS";

        // IF NOT EXISTS lets this statement run again on a database that already has the table
        // without failing; _id is listed first, which the cursor.getInt(0) in isTitleExists
        // depends on.
        TABLE_CREATE = "create table " +
                "IF NOT EXISTS " +
                TABLE_NAME + "(" +
                COLUMN_ID + " INTEGER primary key AUTOINCREMENT,"+
                COLUMN_TOPIC_ID_ON_SERVER + " INT not null," +
                COLUMN_TOPIC_TITLE + " INT not null," +
                COLUMN_TOPIC_CREATION_DATE + " DATETIME not null," +
                COLUMN_TOPIC_ICON_LINK + " STRING," +
                COLUMN_TOPIC_ICON_NAME + " STRING not null," +
                COLUMN_TOPIC_NAV_ICON + " STRING not null," +
                COLUMN_TOPIC_NAV_ICON_LINK + " STRING," +
                COLUMN_TOPIC_UPDATE + " STRING not null" + ");";
    }

    /**
     * The id argument here and in every other getter and setter is the local _id row key, not the
     * server id stored in the column.
     */
    synchronized int get_COLUMN_TOPIC_ID_ON_SERVER(int id)
    {
        return INT_CELL_VALUE(COLUMN_TOPIC_ID_ON_SERVER, COLUMN_ID, id);
    }

    synchronized String get_COLUMN_TOPIC_TITLE(int id)
    {
        return STRING_CELL_VALUE(COLUMN_TOPIC_TITLE, COLUMN_ID, id);
    }

    synchronized String get_COLUMN_TOPIC_CREATION_DATE(int id)
    {
        return STRING_CELL_VALUE(COLUMN_TOPIC_CREATION_DATE, COLUMN_ID, id);
    }

    synchronized String get_COLUMN_TOPIC_ICON_LINK(int id)
    {
        return STRING_CELL_VALUE(COLUMN_TOPIC_ICON_LINK, COLUMN_ID, id);
    }

    synchronized String get_COLUMN_TOPIC_ICON_NAME(int id)
    {
        return STRING_CELL_VALUE(COLUMN_TOPIC_ICON_NAME, COLUMN_ID, id);
    }

    synchronized String get_COLUMN_TOPIC_NAV_ICON_LINK(int id)
    {
        return STRING_CELL_VALUE(COLUMN_TOPIC_NAV_ICON_LINK, COLUMN_ID, id);
    }

    synchronized String get_COLUMN_TOPIC_NAV_ICON(int id)
    {
        return STRING_CELL_VALUE(COLUMN_TOPIC_NAV_ICON, COLUMN_ID, id);
    }

    synchronized String get_COLUMN_TOPIC_UPDATE(int id)
    {
        return STRING_CELL_VALUE(COLUMN_TOPIC_UPDATE, COLUMN_ID, id);
    }

    /**
     * Setters take the local _id row key first and the new value second; the base helper decides
     * how the row is matched.
     */
    synchronized void set_COLUMN_TOPIC_ID_ON_SERVER(int id, int topic_id)
    {
        SET_INT_CELL_VALUE(COLUMN_TOPIC_ID_ON_SERVER, id, topic_id);
    }

    synchronized void set_COLUMN_TOPIC_TITLE(int id, String title)
    {
        SET_STRING_CELL_VALUE(COLUMN_TOPIC_TITLE, id, title);
    }

    synchronized void set_COLUMN_TOPIC_CREATION_DATE(int id, String creation_date)
    {
        SET_STRING_CELL_VALUE(COLUMN_TOPIC_CREATION_DATE, id, creation_date);
    }

    synchronized void set_COLUMN_TOPIC_ICON_LINK(int id, String icon_link)
    {
        SET_STRING_CELL_VALUE(COLUMN_TOPIC_ICON_LINK, id, icon_link);
    }

    synchronized void set_COLUMN_TOPIC_ICON_NAME(int id, String icon_name)
    {
        SET_STRING_CELL_VALUE(COLUMN_TOPIC_ICON_NAME, id, icon_name);
    }

    synchronized void set_COLUMN_TOPIC_NAV_ICON_LINK(int id, String icon_link)
    {
        SET_STRING_CELL_VALUE(COLUMN_TOPIC_NAV_ICON_LINK, id, icon_link);
    }

    synchronized void set_COLUMN_TOPIC_NAV_ICON(int id, String icon_name)
    {
        SET_STRING_CELL_VALUE(COLUMN_TOPIC_NAV_ICON, id, icon_name);
    }

    synchronized void set_COLUMN_TOPIC_UPDATE(int id, String update)
    {
        SET_STRING_CELL_VALUE(COLUMN_TOPIC_UPDATE, id, update);
    }

    /**
     * Upserts by title, so two topics with the same title share one row. The argument order puts
     * the nav icon link before the nav icon, which is the reverse of the table's column order. For
     * example, if "Motion" already sits at _id 5, row 5 gets every passed value and 5 is returned;
     * otherwise a new row is inserted and its row id is returned.
     */
    synchronized long createRecord(int _ID_ON_SERVER, String _TITLE, String _CREATION_DATE, String _TOPIC_ICON_LINK, String _TOPIC_ICON_NAME, String _NAV_ICON_LINK, String _NAV_ICON, String _UPDATE)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TOPIC_ID_ON_SERVER, _ID_ON_SERVER);
        values.put(COLUMN_TOPIC_TITLE, _TITLE);
        values.put(COLUMN_TOPIC_CREATION_DATE, _CREATION_DATE);
        values.put(COLUMN_TOPIC_ICON_LINK, _TOPIC_ICON_LINK);
        values.put(COLUMN_TOPIC_ICON_NAME, _TOPIC_ICON_NAME);
        values.put(COLUMN_TOPIC_NAV_ICON_LINK, _NAV_ICON_LINK);
        values.put(COLUMN_TOPIC_NAV_ICON, _NAV_ICON);
        values.put(COLUMN_TOPIC_UPDATE, _UPDATE);

        // A result above zero means a match, since autoincrement ids start at 1 and isTitleExists
        // returns -1 for none.
        int existed_record_id = isTitleExists(_TITLE);

        if(existed_record_id > 0)
        {
            String[] args = { Integer.toString(existed_record_id) };
            // Every column is overwritten with the new values, including the server id.
            db.update(TABLE_NAME, values, COLUMN_ID + " = ?", args);

            return existed_record_id;
        }
        else
        {
            // SQLiteDatabase.insert returns the new row id, or -1 on failure; the value is
            // narrowed to int and then widened back to long.
            return (int)db.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * Returns the _id of the first row whose title equals the argument, or -1 when there is none.
     * Column 0 is _id because the projection is null, so all columns come back in table order.
     */
    synchronized int isTitleExists(String _TITLE)
    {
        String[] args = { _TITLE };

        Cursor cursor = db.query(TABLE_NAME,
                null,
                COLUMN_TOPIC_TITLE + " = ?",
                args,
                null,
                null,
                null);

        if(cursor == null)
            return -1;

        // On an empty result moveToFirst leaves the cursor after the last row, so the check below
        // keeps -1.
        cursor.moveToFirst();

        int topic_id = -1;

        if(!cursor.isAfterLast())
        {
            topic_id = cursor.getInt(0);
        }

        // The cursor is closed on both the match and no-match paths before the id is returned.
        cursor.close();

        return topic_id;
    }
}
