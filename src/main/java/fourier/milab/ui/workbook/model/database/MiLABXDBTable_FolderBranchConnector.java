/*
 * Keeps a link table between folder IDs and branch IDs, built like the experiment-folder
 * connector. createRecord adds a pair or updates the row already holding it, deleteRecord removes
 * a pair only if it is linked, and deleteConnections clears all links of one folder. Each new row
 * is stamped from a static counter, and getFolderBranches returns a folder's branch IDs oldest
 * first by that stamp. Pair lookups go through isConnectionExists, which returns the row's _ID or
 * -1.
 */
package fourier.milab.ui.workbook.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.BaseColumns;

public class MiLABXDBTable_FolderBranchConnector extends MiLABXDBTable {
    static final String COLUMN_FOLDER_ID = "_COLUMN_FOLDER_ID";
    static final String COLUMN_BRANCH_ID = "_COLUMN_BRANCH_ID";
    static final String COLUMN_CREATION_DATE_LONG_VALUE = "_CREATION_DATE_LONG";
    /**
     * The field is static and shared by all instances. It starts at the current millisecond on the
     * first insert and adds one per later insert, so each new link's stamp is larger than those of
     * links made before it in this process.
     */
    static long mInsertActivityTime = 0l;
    MiLABXDBTable_FolderBranchConnector(){
        this.TABLE_NAME = "FOLDER_BRANCH_CONNECTOR";
        this.TABLE_CREATE = "create table IF NOT EXISTS "+this.TABLE_NAME+"(" +
                BaseColumns._ID+" INTEGER primary key AUTOINCREMENT"+","+
                COLUMN_BRANCH_ID+" INT not null"+","+
                COLUMN_FOLDER_ID+" INT not null"+","+
                COLUMN_CREATION_DATE_LONG_VALUE +" INT not null"+
                ");";
    }
    /**
     * The sort is ascending, so branches come back in the order they were linked, unlike the
     * newest-first order of experiment folders. The caller must close the cursor, which is empty
     * when the folder has no links.
     */
    Cursor getFolderBranches(long folder_ID){
        String[] selectionArgs = {String.valueOf(folder_ID)};
        String where = COLUMN_FOLDER_ID + " = ?";
        String[] columns = {COLUMN_BRANCH_ID};
        String sortOrder = COLUMN_CREATION_DATE_LONG_VALUE+" ASC";
        return db.query(TABLE_NAME,
                columns,
                where,
                selectionArgs,
                null,
                null,
                sortOrder);
    }
    synchronized long createRecord(int folder_ID,int branch_ID) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_BRANCH_ID,branch_ID);
        values.put(COLUMN_FOLDER_ID,folder_ID);
        // The arguments go in the same (folder, branch) order as isConnectionExists takes them. An
        // existing pair keeps its stamp, because the update does not include it.
        int recID = isConnectionExists(folder_ID,branch_ID);
        if(recID > 0){
            String where = BaseColumns._ID+" = ?";
            String[] selectionArgs = {Integer.toString(recID)};
            db.update(TABLE_NAME,
                    values,
                    where,
                    selectionArgs);
            return recID;
        }else {
            if( mInsertActivityTime == 0) {
                mInsertActivityTime = System.currentTimeMillis();
            }else {
                mInsertActivityTime = mInsertActivityTime + 1;
            }
            values.put(COLUMN_CREATION_DATE_LONG_VALUE,mInsertActivityTime);
            // Returns the new _ID, or -1 when SQLite rejects the row.
            return (int) db.insert(TABLE_NAME, null, values);
        }
    }
    synchronized long deleteRecord(int folder_ID,int branch_ID ){
        long rows = 0;
        // Returns 0 without deleting when the pair is not linked. Otherwise it returns the number
        // of rows removed, or 0 on SQLException.
        int recID = isConnectionExists(folder_ID,branch_ID);
        if(recID > 0){
            try {
                rows = db.delete(TABLE_NAME, COLUMN_FOLDER_ID + "=? AND " + COLUMN_BRANCH_ID + "=?", new String[]{"" + folder_ID, "" + branch_ID});
            } catch (SQLException ex) {
                return 0;
            }
            return rows;
        }else {
            return rows;
        }
    }
    synchronized int isConnectionExists(int folder_ID,int branch_ID){


        String[] selectionArgs = {String.valueOf(folder_ID),String.valueOf(branch_ID)};

        String where = COLUMN_FOLDER_ID +" = ? AND " + COLUMN_BRANCH_ID +" = ?" ;
        // Selecting all columns puts _ID at index 0, which is what getInt(0) reads. The method
        // returns -1 when no row matches.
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
     * Deletes every branch link of one folder.
     */
    synchronized void deleteConnections(int folder_ID) {
        db.delete(TABLE_NAME, COLUMN_FOLDER_ID+ "=?", new String[]{""+folder_ID});
    }
}
