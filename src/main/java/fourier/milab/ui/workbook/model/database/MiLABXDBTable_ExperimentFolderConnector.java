/*
 * Keeps a link table between experiment IDs and folder IDs, one row per pair with its own _ID and
 * a creation stamp. createRecord and deleteRecord both look the pair up first through
 * isConnectionExists. Adding a pair that is already linked therefore updates that row instead of
 * duplicating it, and deleting a pair that is not linked leaves the table alone.
 * getExperimentFolders reads back one experiment's folder IDs, newest link first by the stamp, and
 * deleteConnections drops all links of one experiment.
 */
package fourier.milab.ui.workbook.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.BaseColumns;

public class MiLABXDBTable_ExperimentFolderConnector extends MiLABXDBTable {
    public static final String COLUMN_FOLDER_ID = "_COLUMN_FOLDER_ID";
    public static final String COLUMN_EXPERIMENT_ID = "_COLUMN_EXPERIMENT_ID";
    public static final String COLUMN_CREATION_DATE_LONG_VALUE = "_CREATION_DATE_LONG";
    /**
     * The field is static, so all instances share it. The first insert in the process sets it to
     * the current millisecond, and each later insert adds one, so every new link gets a larger
     * stamp than the links made before it, even within the same millisecond.
     */
    static long mInsertActivityTime = 0l;
    MiLABXDBTable_ExperimentFolderConnector(){
        this.TABLE_NAME = "EXPERIMENT_FOLDER_CONNECTOR";
        // _ID is declared first, and isConnectionExists relies on that when it reads column 0 of
        // its select-all query.
        this.TABLE_CREATE = "create table IF NOT EXISTS "+this.TABLE_NAME+"(" +
                BaseColumns._ID+" INTEGER primary key AUTOINCREMENT"+","+
                COLUMN_EXPERIMENT_ID+" INT not null"+","+
                COLUMN_CREATION_DATE_LONG_VALUE +" INT not null"+","+
                COLUMN_FOLDER_ID+" INT not null"+");";
    }
    /**
     * The cursor holds only the folder ID column, ordered newest link first, and the caller must
     * close it. An experiment with no links gives an empty cursor.
     */
    Cursor getExperimentFolders(long experiment_ID){

        String[] selectionArgs = {String.valueOf(experiment_ID)};
        String where = COLUMN_EXPERIMENT_ID+" = ?";

        String[] columns = {COLUMN_FOLDER_ID};
        String sortOrder = COLUMN_CREATION_DATE_LONG_VALUE+" DESC";
        return db.query(TABLE_NAME,
                columns,
                where,
                selectionArgs,
                null,
                null,
                sortOrder);
    }
    synchronized long createRecord(int experiment_ID,int folder_ID) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_EXPERIMENT_ID,experiment_ID);
        values.put(COLUMN_FOLDER_ID,folder_ID);
        // The update writes back the same two IDs and leaves out the stamp, so adding a link again
        // keeps its original place in the ordering.
        int recID = isConnectionExists(experiment_ID,folder_ID);
        if(recID > 0){
            String where = BaseColumns._ID+" = ?";
            String[] selectionArgs = {Integer.toString(recID)};
            db.update(TABLE_NAME,
                    values,
                    where,
                    selectionArgs);
            return recID;
        }else {
            // For example, if the clock reads 5000 at the first insert, that link gets 5000 and
            // the next two get 5001 and 5002.
            if(mInsertActivityTime == 0){
                mInsertActivityTime = System.currentTimeMillis();
            }else{
                mInsertActivityTime = mInsertActivityTime + 1;
            }
            values.put(COLUMN_CREATION_DATE_LONG_VALUE,mInsertActivityTime);
            // insert returns the new _ID, or -1 when SQLite rejects the row.
            return (int) db.insert(TABLE_NAME, null, values);
        }
    }
    synchronized long deleteRecord(int experiment_ID,int folder_ID ){
        long rows = 0;
        // If the pair is not linked, this returns 0 without running a delete. Otherwise it deletes
        // by the pair and returns the number of rows removed, or 0 on SQLException.
        int recID = isConnectionExists(experiment_ID,folder_ID);
        if(recID > 0){
            try {
                rows = db.delete(TABLE_NAME, COLUMN_EXPERIMENT_ID + "=? AND " + COLUMN_FOLDER_ID + "=?", new String[]{"" + experiment_ID, "" + folder_ID});
            } catch (SQLException ex) {
                return 0;
            }
            return rows;
        }else {
            return rows;
        }
    }
    synchronized int isConnectionExists(int experiment_ID,int folder_ID){
        String where = COLUMN_EXPERIMENT_ID +" = ? AND " + COLUMN_FOLDER_ID +" = ?" ;
        String[] selectionArgs = {String.valueOf(experiment_ID),String.valueOf(folder_ID)};
        // Passing null columns selects every column, so column 0 is _ID. The method returns the
        // first match's _ID, or -1 when nothing matches, and closes the cursor in both cases.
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
     * Deletes every folder link of one experiment.
     */
    synchronized void deleteConnections(int experiment_ID) {
        db.delete(TABLE_NAME, COLUMN_EXPERIMENT_ID+ "=?", new String[]{""+experiment_ID});
    }
}
