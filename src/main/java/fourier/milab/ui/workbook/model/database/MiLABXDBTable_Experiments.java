/*
 * Stores experiments as rows holding a name and an optional nick. createRecord treats the name as
 * the key: through isNameExists it updates the row that already has that name, and otherwise it
 * inserts one, so repeated calls with one name leave a single row. The lookups return the first
 * matching _ID or -1. updateExperimentName renames a row by finding it under its old name first.
 * getLatestExperimentCursor returns the row with the highest _ID.
 */
package fourier.milab.ui.workbook.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class MiLABXDBTable_Experiments extends MiLABXDBTable {
    public static final String COLUMN_NAME = "_NAME";
    public static final String COLUMN_NICK = "_NICK";
    MiLABXDBTable_Experiments(){
        this.TABLE_NAME = "EXPERIMENTS";
        this.TABLE_CREATE = "create table IF NOT EXISTS "+this.TABLE_NAME+"(" +
                BaseColumns._ID+" INTEGER primary key AUTOINCREMENT"+","+
                COLUMN_NAME+" STRING not null" +","+
                COLUMN_NICK +" STRING" +
                ");";
    }
    /**
     * Returns the _ID of the first row with exactly this name as a long, or -1 when none matches.
     * The cursor is closed before returning.
     */
    synchronized long getRecordId(String experime_name){
        String where = COLUMN_NAME +" = ?";
        String[] selectionArgs = {experime_name};
        String[] columns = {BaseColumns._ID};
        Cursor experimentCursor = db.query(TABLE_NAME,
                columns,
                where,
                selectionArgs,
                null,
                null,
                null);
        if(experimentCursor == null)
            return -1;
        long recID = -1;
        experimentCursor.moveToFirst();
        if (!experimentCursor.isAfterLast()) {
            recID = experimentCursor.getLong(0);
        }
        experimentCursor.close();
        return recID;
    }
    synchronized long createRecord(String experiment_name,String experiment_nick) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME,experiment_name);
        values.put(COLUMN_NICK,experiment_nick);
        // For example, creating "Pendulum" with nick "A" and then again with nick "B" finds the
        // first row, changes its nick to "B" and returns the same _ID.
        int recID = isNameExists(experiment_name);
        if(recID > 0){
            String where = BaseColumns._ID+" = ?";
            String[] selectionArgs = {Integer.toString(recID)};
            db.update(TABLE_NAME,
                    values,
                    where,
                    selectionArgs);
            return recID;
        }else {
            // insert returns the new _ID, or -1 when SQLite rejects the row, for example when the
            // name is null.
            return (int) db.insert(TABLE_NAME, null, values);
        }
    }
    /**
     * Deletes only when ID, name and nick all match. A null name becomes the text "null"; a null
     * nick matches a stored NULL. Exceptions are swallowed.
     */
    synchronized void deleteAllRecordsFor(int experiment_ID,String experiment_name,String experiment_nick) {
        try {
            // With a null nick the clause becomes "_NICK IS NULL AND ?=''" with "" bound to it.
            // That keeps the argument count at three, and the extra test is always true.
            db.delete(TABLE_NAME, BaseColumns._ID + "=? AND " +
                                    COLUMN_NAME + "=? AND " +
                                    COLUMN_NICK + (experiment_nick == null ? " IS NULL AND ?=''" : "=?")
                            , new String[]{""+experiment_ID,
                                            ""+experiment_name,
                                            experiment_nick == null ? "" : experiment_nick
                            });
        }catch (Exception ex){

        }
    }
    /**
     * Renames the first row whose name equals old_experiment_name and returns its _ID. When the
     * old name is absent it changes nothing and returns -1.
     */
    synchronized long updateExperimentName(String old_experiment_name, String new_experiment_name){
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME,new_experiment_name);
        int recID = isExperimentNameExists(COLUMN_NAME,old_experiment_name);
        if(recID > 0){
            String where = BaseColumns._ID+" = ?";
            String[] selectionArgs = {Integer.toString(recID)};
            db.update(TABLE_NAME,
                    values,
                    where,
                    selectionArgs);
            return recID;
        }else {
            return recID;
        }
    }
    /**
     * The first argument is joined into the SQL text as a column name, so it must be one of this
     * table's columns; only the second argument is bound as a value. The method returns column 0
     * (_ID, first in the schema) of the first match, or -1.
     */
    synchronized int isExperimentNameExists(String attachment_type, String nameString){
        String where = attachment_type +" = ?";
        String[] selectionArgs = {nameString};
        Cursor experimentCursor = db.query(TABLE_NAME,
                null,
                where,
                selectionArgs,
                null,
                null,
                null);
        if(experimentCursor == null)
            return -1;
        int recID = -1;
        experimentCursor.moveToFirst();
        if (!experimentCursor.isAfterLast()) {
            recID = experimentCursor.getInt(0);
        }
        experimentCursor.close();
        return recID;
    }
    /**
     * The same lookup, fixed to the name column. createRecord uses its result to choose between
     * update and insert.
     */
    synchronized int isNameExists(String name){
        String where = COLUMN_NAME +" = ?";
        String[] selectionArgs = {name};
        Cursor experimentCursor = db.query(TABLE_NAME,
                null,
                where,
                selectionArgs,
                null,
                null,
                null);
        if(experimentCursor == null)
            return -1;
        int recID = -1;
        experimentCursor.moveToFirst();
        if (!experimentCursor.isAfterLast()) {
            recID = experimentCursor.getInt(0);
        }
        experimentCursor.close();
        return recID;
    }
    /**
     * AUTOINCREMENT ids only grow, so sorting by _ID descending with a limit of 1 gives the most
     * recently inserted experiment. The cursor holds _ID and name, is empty for an empty table,
     * and must be closed by the caller.
     */
    synchronized Cursor getLatestExperimentCursor(){
        String[] columns = {BaseColumns._ID,COLUMN_NAME};
        String sortOrder =  BaseColumns._ID+" DESC";
        String limit = "1";

        return db.query(TABLE_NAME, columns, null,null, null,null,
                sortOrder, limit);
    }
}
