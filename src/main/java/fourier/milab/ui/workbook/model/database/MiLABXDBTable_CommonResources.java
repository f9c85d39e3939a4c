/*
 * Keeps a COMMON_RESOURCES table that maps a resource name to a modification timestamp.
 * createRecords looks the name up first and returns an existing id instead of inserting a
 * duplicate. The timestamp is read and changed by row id, and rows can be fetched all at once or
 * by name as open cursors.
 */
package fourier.milab.ui.workbook.model.database;

import android.content.ContentValues;
import android.database.Cursor;

class MiLABXDBTable_CommonResources extends MiLABXDBTable {

    private static final String COLUMN_ID = "_id";

    private static final String COLUMN_RESOURCE_NAME = "name";
    private static final String COLUMN_MODIFIED_DATE = "mod_date";

    MiLABXDBTable_CommonResources(){
        TABLE_NAME = "COMMON_RESOURCES";
        TABLE_CREATE = "create table IF NOT EXISTS " + TABLE_NAME + "("
                + COLUMN_ID + " INTEGER primary key AUTOINCREMENT,"
                + COLUMN_RESOURCE_NAME + " text not null,"
                + COLUMN_MODIFIED_DATE + " BIGINT"
                + ");";
    }

    /**
     * When the name already exists, the given timestamp is ignored and the existing id is
     * returned. Use setCommonResourceModDate to change the timestamp. Otherwise the result is the
     * new row id, or -1 if the insert fails.
     */
    synchronized long createRecords(String resource_name, long resource_date_modified){

        int _common_model_id = getResourceId(resource_name);
        if(_common_model_id > 0) return _common_model_id; //already exist

        ContentValues values = new ContentValues();
        values.put(COLUMN_RESOURCE_NAME, resource_name);
        values.put(COLUMN_MODIFIED_DATE, resource_date_modified);

        return db.insert(TABLE_NAME, null, values);
    }

    /**
     * Returns 0 when the cursor is null or no row has this id. Here the local _id holds the date,
     * not an id.
     */
    synchronized long getResourceModDate(int _common_resource_id){
        String[] _date_mod = new String[]{ String.valueOf(_common_resource_id) };
        String[] columns = new String[]{COLUMN_MODIFIED_DATE};
        Cursor cursor = db.query(TABLE_NAME, columns,
                COLUMN_ID + " = ?", _date_mod, null, null, null);

        if(cursor == null) {return 0;}

        cursor.moveToFirst();
        long _id = 0;
        if (!cursor.isAfterLast())
            _id = cursor.getLong(0);
        cursor.close();
        return _id;
    }

    /**
     * Returns true only when exactly one row was updated, so an id that does not exist gives
     * false.
     */
    synchronized boolean setCommonResourceModDate(int _common_resource_id, long resource_date_modified){

        ContentValues values = new ContentValues();
        values.put(COLUMN_MODIFIED_DATE, resource_date_modified);

        String[] date_id_list = new String[]{Integer.toString(_common_resource_id)};
        return db.update(TABLE_NAME, values, COLUMN_ID + " = ?",
                date_id_list) == 1;
    }

    /**
     * The returned cursor stays open, and the caller must close it.
     */
    @Override
    Cursor ALL_RECORDS(){
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        return cursor;
    }


    /**
     * Like ALL_RECORDS, this returns an open cursor that the caller closes. It is not
     * synchronized, unlike the other lookups.
     */
    Cursor getRecord(String resource_name){
        String[] resource_name_ID = new String[]{resource_name};
        String selection = COLUMN_RESOURCE_NAME + " = ?";
        Cursor cursor = db.query(TABLE_NAME, null, selection, resource_name_ID,
                null, null, null);
        return cursor;
    }

    /**
     * Returns -1 when the name is absent or the cursor is null, and otherwise the first matching
     * _id.
     */
    synchronized int getResourceId(String resource_name){

        int _id = -1;
        String[] resource_name_list = new String[]{resource_name};
        String[] columns = new String[]{COLUMN_ID};
        String selection = COLUMN_RESOURCE_NAME + " = ?";

        Cursor cursor = db.query(TABLE_NAME,
                columns, selection, resource_name_list, null, null, null);

        if(cursor == null) {return _id;}

        cursor.moveToFirst();
        if (!cursor.isAfterLast())
            _id = cursor.getInt(0);
        cursor.close();
        return _id;
    }
}
