/*
 * Stores one row per folder with its recording settings (duration, sample rate and unit, sample
 * type, video flag and path, notes, plot label and unit) plus an owner ID and an index.
 * createRecord builds the stored name as name + "#" + index and uses it as the key: isNameExists
 * finds an existing row to update, and otherwise a new row is inserted. The get_ methods read
 * single cells by _ID through the inherited STRING_CELL_VALUE and INT_CELL_VALUE helpers. Rows are
 * removed by _ID alone in deleteRecord, or only when every column matches in deleteAllRecordsFor.
 * UPGRADE_TABLE adds the video path column to tables created before it existed.
 */
package fourier.milab.ui.workbook.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class MiLABXDBTable_Folders extends MiLABXDBTable {
    static final String COLUMN_NAME = "_NAME";
    static final String COLUMN_NICK = "_NICK";
    static final String COLUMN_OWNER_ID = "_OWNER_ID";
    static final String COLUMN_INDEX = "_INDEX";
    static final String COLUMN_DURATION = "_DURATION";
    static final String COLUMN_SAMPLE_RATE = "_SAMPLE_RATE";
    static final String COLUMN_X_AXIS_PLOT_LABEL = "_X_PLOT_LABEL";
    static final String COLUMN_SAMPLE_TYPE = "_SAMPLE_TYPE";
    static final String COLUMN_HAS_VIDEO = "_HAS_VIDEO";
    static final String COLUMN_PREDICTION_ON = "_PREDICTION_ON";
    static final String COLUMN_NOTES = "_NOTES";
    static final String COLUMN_X_AXIS_PLOT_UNIT = "_X_PLOT_UNIT";
    static final String COLUMN_VIDEO_PATH = "_VIDEO_PATH";
    static final String COLUMN_SAMPLING_RATE_UNIT = "_SAMPLING_RATE_UNIT";
    MiLABXDBTable_Folders(){
        this.TABLE_NAME = "FOLDERS";
        // Every column except the nick is not null, so a row only goes in when every string
        // argument other than folder_nick is non-null. _ID comes first, which lets isNameExists
        // read it as column 0.
        this.TABLE_CREATE = "create table IF NOT EXISTS "+this.TABLE_NAME+"(" +
                BaseColumns._ID+" INTEGER primary key AUTOINCREMENT"+","+
                COLUMN_NAME+" STRING not null"+","+
                COLUMN_NICK+" STRING" +","+
                COLUMN_OWNER_ID+" INT not null" +","+
                COLUMN_INDEX+" INT not null" +","+
                COLUMN_DURATION+" INT not null" +","+
                COLUMN_SAMPLE_RATE+" INT not null" +","+
                COLUMN_X_AXIS_PLOT_LABEL+" STRING not null" +","+
                COLUMN_SAMPLE_TYPE+" INT not null" +","+
                COLUMN_HAS_VIDEO+" INT not null" +","+
                COLUMN_SAMPLING_RATE_UNIT+" STRING not null" +","+
                COLUMN_PREDICTION_ON+" INT not null" +","+
                COLUMN_X_AXIS_PLOT_UNIT+" STRING not null" +","+
                COLUMN_NOTES+" STRING not null"+","+
                COLUMN_VIDEO_PATH+" STRING not null"+
                ");";
    }
    synchronized long createRecord(
            String folder_name,
            int folder_index,
            String folder_nick,
            int folder_owner_ID,
            int folder_duration,
            int folder_sample_rate,
            String folder_sampling_rate_unit,
            float folder_sample_type,
            int folder_has_video,
            int folder_prediction_on,
            String folder_notes,
            String folder_x_axis_plot_unit,
            String folder_x_axis_plot_label,
            String folder_video_file_path
    ) {
        ContentValues values = new ContentValues();
        // The index is folded into the name, so "Run" with index 2 is stored and looked up as
        // "Run#2". The same base name with a different index makes a separate row, while repeating
        // both name and index reaches the existing row.
        folder_name = folder_name+"#"+folder_index;
        values.put(COLUMN_NAME,folder_name);
        values.put(COLUMN_NICK,folder_nick);
        values.put(COLUMN_OWNER_ID,folder_owner_ID);
        values.put(COLUMN_INDEX,folder_index);
        values.put(COLUMN_DURATION,folder_duration);
        values.put(COLUMN_SAMPLE_RATE,folder_sample_rate);
        values.put(COLUMN_SAMPLE_TYPE,folder_sample_type);
        values.put(COLUMN_HAS_VIDEO,folder_has_video);
        values.put(COLUMN_PREDICTION_ON,folder_prediction_on);
        values.put(COLUMN_X_AXIS_PLOT_LABEL,folder_x_axis_plot_label);
        values.put(COLUMN_X_AXIS_PLOT_UNIT,folder_x_axis_plot_unit);
        values.put(COLUMN_NOTES,folder_notes);
        values.put(COLUMN_VIDEO_PATH,folder_video_file_path);
        values.put(COLUMN_SAMPLING_RATE_UNIT,folder_sampling_rate_unit);
        // The update rewrites every column, including the nick, so a null folder_nick clears a
        // stored nick. The not-null columns still need non-null values here.
        int recID = isNameExists(folder_name);
        if(recID > 0){
            String where = BaseColumns._ID+" = ?";
            String[] selectionArgs = {Integer.toString(recID)};
            db.update(TABLE_NAME,
                    values,
                    where,
                    selectionArgs);
            return recID;
        }else {
            // Returns the new _ID, or -1 when SQLite rejects the row.
            return (int) db.insert(TABLE_NAME, null, values);
        }
    }
    /**
     * Returns the name as createRecord stored it, including the "#index" suffix. Each getter hands
     * the column, the key column _ID and the folder ID to the inherited cell reader.
     */
    synchronized String get_COLUMN_FOLDER_NAME(int folderID){
        return STRING_CELL_VALUE(COLUMN_NAME,BaseColumns._ID,folderID);
    }
    synchronized String get_COLUMN_FOLDER_NICK(int folderID){
        return STRING_CELL_VALUE(COLUMN_NICK,BaseColumns._ID,folderID);
    }
    synchronized int get_COLUMN_FOLDER_OWNER_ID(int folderID){
        return INT_CELL_VALUE(COLUMN_OWNER_ID,BaseColumns._ID,folderID);
    }
    synchronized int get_COLUMN_FOLDER_INDEX(int folderID){
        return INT_CELL_VALUE(COLUMN_INDEX,BaseColumns._ID,folderID);
    }
    synchronized int get_COLUMN_FOLDER_DURATION(int folderID){
        return INT_CELL_VALUE(COLUMN_DURATION,BaseColumns._ID,folderID);
    }
    synchronized int get_COLUMN_FOLDER_SAMPLE_RATE(int folderID){
        return INT_CELL_VALUE(COLUMN_SAMPLE_RATE,BaseColumns._ID,folderID);
    }
    synchronized int get_COLUMN_FOLDER_SAMPLE_TYPE(int folderID){
        return INT_CELL_VALUE(COLUMN_SAMPLE_TYPE,BaseColumns._ID,folderID);
    }
    synchronized int get_COLUMN_FOLDER_HAS_VIDEO(int folderID){
        return INT_CELL_VALUE(COLUMN_HAS_VIDEO,BaseColumns._ID,folderID);
    }
    synchronized int get_COLUMN_FOLDER_PREDICTION_ON(int folderID){
        return INT_CELL_VALUE(COLUMN_PREDICTION_ON,BaseColumns._ID,folderID);
    }
    synchronized String get_COLUMN_FOLDER_X_AXIS_PLOT_LABEL(int folderID){
        return STRING_CELL_VALUE(COLUMN_X_AXIS_PLOT_LABEL,BaseColumns._ID,folderID);
    }
    synchronized String get_COLUMN_FOLDER_X_AXIS_PLOT_UNIT(int folderID){
        return STRING_CELL_VALUE(COLUMN_X_AXIS_PLOT_UNIT,BaseColumns._ID,folderID);
    }
    synchronized String get_COLUMN_FOLDER_NOTES(int folderID){
        return STRING_CELL_VALUE(COLUMN_NOTES,BaseColumns._ID,folderID);
    }
    /**
     * Rows that got this column through UPGRADE_TABLE hold the default "" until rewritten.
     */
    synchronized String get_COLUMN_VIDEO_PATH(int folderID){
        return STRING_CELL_VALUE(COLUMN_VIDEO_PATH,BaseColumns._ID,folderID);
    }
    synchronized String get_COLUMN_FOLDER_SAMPLING_RATE_UNIT(int folderID){
        return STRING_CELL_VALUE(COLUMN_SAMPLING_RATE_UNIT,BaseColumns._ID,folderID);
    }
    @Override
    synchronized void UPGRADE_TABLE(SQLiteDatabase db, int oldversion, int newversion) {
        // This runs on any version increase, not for one version in particular. Once the column
        // exists, SQLite rejects a second ADD COLUMN with the same name, and the exception is
        // printed and ignored, so repeated upgrades leave the table as it is. Rows already in the
        // table get "" as their video path.
        if(newversion > oldversion){
            try {
                db.execSQL("ALTER TABLE " +TABLE_NAME+" ADD COLUMN "+COLUMN_VIDEO_PATH+" STRING DEFAULT \"\"");
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
    /**
     * Deletes only when every column matches its argument; a null nick matches NULL, other nulls
     * become "null" and the float is
     * compared in its string form. Exceptions are swallowed, with no result returned.
     */
    synchronized void deleteAllRecordsFor(int folderID,
                                          String folder_name,
                                          String folder_nick,
                                          int folder_owner_ID,
                                          int folder_index,
                                          int folder_duration,
                                          int folder_sample_rate,
                                          String folder_sampling_rate_unit,
                                          float folder_sample_type,
                                          int folder_has_video,
                                          int folder_prediction_on,
                                          String folder_notes,
                                          String folder_x_axis_plot_unit,
                                          String folder_x_axis_plot_label,
                                          String folder_video_file_path
    ) {
        try {
            // folder_name must be the stored form with its "#index" suffix, because no suffix is
            // added here. The values are listed in clause order, not parameter order (the video
            // path comes before the plot unit and label), so any edit must keep both lists
            // aligned. For a null nick, "" is bound to the "?=''" test so the array always holds
            // fifteen entries.
            db.delete(TABLE_NAME, BaseColumns._ID + "=? AND " +
                            COLUMN_NAME + "=? AND " +
                            COLUMN_NICK + (folder_nick == null ? " IS NULL AND ?='' AND " : "=? AND ") +
                            COLUMN_OWNER_ID + "=? AND " +
                            COLUMN_INDEX + "=? AND " +
                            COLUMN_DURATION + "=? AND " +
                            COLUMN_SAMPLE_RATE + "=? AND " +
                            COLUMN_SAMPLING_RATE_UNIT + "=? AND " +
                            COLUMN_SAMPLE_TYPE + "=? AND " +
                            COLUMN_HAS_VIDEO + "=? AND " +
                            COLUMN_PREDICTION_ON + "=? AND " +
                            COLUMN_NOTES + "=? AND " +
                            COLUMN_VIDEO_PATH + "=? AND " +
                            COLUMN_X_AXIS_PLOT_UNIT + "=? AND " +
                            COLUMN_X_AXIS_PLOT_LABEL + "=?"
                    , new String[]{""+folderID,
                            ""+folder_name,
                            folder_nick == null ? "" : folder_nick,
                            ""+folder_owner_ID,
                            ""+folder_index,
                            ""+folder_duration,
                            ""+folder_sample_rate,
                            ""+folder_sampling_rate_unit,
                            ""+folder_sample_type,
                            ""+folder_has_video,
                            ""+folder_prediction_on,
                            ""+folder_notes,
                            ""+folder_video_file_path,
                            ""+folder_x_axis_plot_unit,
                            ""+folder_x_axis_plot_label
                    });
        }catch (Exception ex){

        }
    }
    /**
     * Matches the name exactly, so callers pass the suffixed form. Returns the first match's _ID
     * from column 0, or -1, and closes the cursor.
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
     * Deletes by _ID only and returns the rows removed, which is 0 or 1 because _ID is the primary
     * key, or 0 on SQLException. Only the FOLDERS row is touched by this method.
     */
    synchronized long deleteRecord(int folderID){
        long rows = 0;
        try {
            rows = db.delete(TABLE_NAME, BaseColumns._ID+ "=?", new String[]{""+folderID});
        }catch (SQLException ex){
            return 0;
        }
        return rows;
    }
}
