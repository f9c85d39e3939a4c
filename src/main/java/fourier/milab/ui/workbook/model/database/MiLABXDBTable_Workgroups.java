/*
 * Stores workgroups in a WORKGROUPS SQLite table, one row per workgroup ID string together with
 * its update text. createRecord first calls isGroupExists, so a repeated ID updates the existing
 * row instead of adding another; deleteRecord removes rows by that ID. Cell getters and setters
 * use the base table helpers, keyed by the row's _id. The db handle and TABLE_NAME come from
 * MiLABXDBTable, and all data methods synchronize on the table object.
 */
package fourier.milab.ui.workbook.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

class MiLABXDBTable_Workgroups extends MiLABXDBTable
{
    static final String COLUMN_ID                           = "_id";

    // ID of the workgroup
    static final String COLUMN_WORKGROUP_ID                 = "_WORKGROUP_ID";

    // the updates of the workgroup
    static final String COLUMN_WORKGROUP_UPDATE             = "_UPDATE";


    MiLABXDBTable_Workgroups ()
    {
        TABLE_NAME = "WORKGROUPS";
        // IF NOT EXISTS lets this statement run against an existing database without failing;
        // AUTOINCREMENT ids start at 1, so a positive id always means a real row.
        TABLE_CREATE =  "create table IF NOT EXISTS " + TABLE_NAME + "(" +
                COLUMN_ID                   +      " INTEGER primary key AUTOINCREMENT,"   +
                COLUMN_WORKGROUP_ID         +      " String not null,"                     +
                COLUMN_WORKGROUP_UPDATE     +      " STRING not null"                      + ");" ;

    }


    synchronized String  get_COLUMN_WORKGROUP_ID (int iRecordID)
            {  return STRING_CELL_VALUE (COLUMN_WORKGROUP_ID, COLUMN_ID, iRecordID);   }

    synchronized String get_COLUMN_WORKGROUP_UPDATE (int iRecordID)
            {  return STRING_CELL_VALUE (COLUMN_WORKGROUP_UPDATE, COLUMN_ID, iRecordID);   }


    synchronized void set_COLUMN_WORKGROUP_ID (int iRecordID, String value)
            {  SET_STRING_CELL_VALUE (COLUMN_WORKGROUP_ID, iRecordID, value);   }

    synchronized void set_COLUMN_WORKGROUP_UPDATE (int iRecordID, String value)
            {  SET_STRING_CELL_VALUE (COLUMN_WORKGROUP_UPDATE, iRecordID, value);   }


    synchronized long createRecord (String strWorkgroupID, String strUpdates)
    {
        ContentValues values = new ContentValues();
        values.put (COLUMN_WORKGROUP_ID, strWorkgroupID);
        values.put (COLUMN_WORKGROUP_UPDATE, strUpdates);

        // update if exists, create new if not exist
        int iGroupID = isGroupExists (strWorkgroupID);

        // if workgroup already exists - then simply update the record
        if (iGroupID > 0)
        {
            String where = COLUMN_ID + " = ?";
            String[] whereArgs = new String[] {Integer.toString(iGroupID)};
            db.update(TABLE_NAME, values, where, whereArgs);

            return iGroupID;
        }

        // if workgroup not exists - then create new record
        return (int) (db.insert (TABLE_NAME, null , values));
    }



    synchronized int isGroupExists (String strServerWorkgroupID)
    {

        String where = COLUMN_WORKGROUP_ID + " = ?";
        String[] whereArgs = new String[] {strServerWorkgroupID};

        // check if workgroup exists
        Cursor cursor = db.query (TABLE_NAME, null, where, whereArgs, null, null, null);
        if (cursor == null)
            return -1;

        cursor.moveToFirst();

        // take the record id of the workgroup from the database (-1 if not found)
        int iGroupID = -1;
        // With a null projection all columns come back in table order, so column 0 is _id; if the
        // same ID is on several rows, only the first row's _id is used.
        if (!cursor.isAfterLast())
            iGroupID = cursor.getInt (0);

        cursor.close();
        return iGroupID;
    }



    synchronized long deleteRecord (String strServerWorkgroupID)
    {
        int rc = 0;
        try
        {
            // Every row with this workgroup ID is removed and their count returned; an
            // SQLException returns 0, the same as no match.
            rc =  db.delete (TABLE_NAME, COLUMN_WORKGROUP_ID + "=?", new String[] {strServerWorkgroupID + ""});
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return 0;
        }
        return rc;
    }


}
