/*
 * Defines the BRANCHES SQLite table, one row per branch with its name, display settings, units,
 * rate, prediction points, blood-pressure readings, an index range and an FFT marker. The
 * constructor gives the table name and create statement to the inherited MiLABXDBTable fields, and
 * UPGRADE_TABLE adds the FFT column to databases older than schema version 28. The getters and
 * setters pass a column name and a row _id to inherited cell helpers. createRecord builds a
 * composed name and uses isNameExists to either update the matching row or insert a new one. The
 * two delete methods remove a row by _id alone, or only when every column matches exactly. Every
 * method is synchronized on the instance.
 */
package fourier.milab.ui.workbook.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class MiLABXDBTable_Branches extends MiLABXDBTable {

    /**
     * Used both to set TABLE_NAME in the constructor and to guard the schema upgrade.
     */
    static final String BRANCH_TABLE_NAME = "BRANCHES";

    static final String COLUMN_GLOBAL_ID = "_GLOBAL_ID";
    static final String COLUMN_NAME = "_NAME";
    static final String COLUMN_NICK = "_NICK";
    static final String COLUMN_MEASUREMENT = "_MEASUREMENT";
    static final String COLUMN_VIEW = "_VIEW";
    static final String COLUMN_CHANNEL = "_CHANNEL";
    static final String COLUMN_SUB_CHANNEL = "_SUB_CHANNEL";
    static final String COLUMN_COLOR = "_COLOR";
    static final String COLUMN_LABMATE_ID = "_LABMATE_ID";
    static final String COLUMN_OWNER_ID = "_OWNER_ID";
    static final String COLUMN_BASE_UNIT_PREFIX = "_BASE_UNIT_PREFIX";
    static final String COLUMN_BASE_UNIT_PREFIX_VALUE = "_BASE_UNIT_PREFIX_VALUE";
    static final String COLUMN_DEFAULT_UNIT_PREFIX = "_DEFAULT_UNIT_PREFIX";
    /**
     * The constant name and the stored column text differ, so SQL must always use this constant
     * rather than a hand-written column name.
     */
    static final String COLUMN_DEFAULT_UNIT_PREFIX_VALUE = "_DEFAULT_BASE_UNIT_PREFIX_VALUE";
    static final String COLUMN_BRANCH_UNIT = "_BRANCH_UNIT";
    static final String COLUMN_BRANCH_ORIGEN = "_DATA_ORIGEN";
    static final String COLUMN_LEGEND_RECORD_ENABLED = "_LEGEND_RECORD_ENABLED";
    static final String COLUMN_BRANCH_RATE = "_BRANCH_RATE";
    static final String COLUMN_BRANCH_PREDICTION_POINTS = "_PREDICTION_POINTS";

    static final String COLUMN_SYSTOLIC_VALUE = "_SYSTOLIC_VALUE";
    static final String COLUMN_DIASTOLIC_VALUE = "_DIASTOLIC_VALUE";
    static final String COLUMN_MAP_VALUE = "_MAP_VALUE";
    static final String COLUMN_BPM_VALUE = "_BPM_VALUE";
    static final String COLUMN_START_INDEX = "_START_INDEX";
    static final String COLUMN_END_INDEX = "_END_INDEX";
    /**
     * This exact text is repeated literally in UPGRADE_TABLE's ALTER statement, so renaming the
     * column means changing both places.
     */
    static final String COLUMN_BRANCH_IS_FFT = "_COLUMN_BRANCH_IS_FFT";

    MiLABXDBTable_Branches(){
        TABLE_NAME = BRANCH_TABLE_NAME;
        // _id is declared first, and isNameExists reads column 0 of an all-column query to get it.
        // Only the nick, start index, end index and FFT columns accept NULL. If createRecord is
        // given a null String for name, unit or prediction points, the not-null constraint rejects
        // the insert or update.
        TABLE_CREATE = "create table IF NOT EXISTS " + TABLE_NAME + "("
                + "_id INTEGER primary key AUTOINCREMENT,"
                + COLUMN_NAME + " STRING not null,"
                + COLUMN_NICK + " STRING,"
                + COLUMN_MEASUREMENT + " INT not null,"
                + COLUMN_VIEW + " INT not null,"
                + COLUMN_CHANNEL + " INT not null,"
                + COLUMN_SUB_CHANNEL + " INT not null,"
                + COLUMN_COLOR + " INT not null,"
                + COLUMN_LABMATE_ID + " INT not null,"
                + COLUMN_OWNER_ID + " INT not null,"
                + COLUMN_BASE_UNIT_PREFIX + " INT not null,"
                + COLUMN_BASE_UNIT_PREFIX_VALUE + " FLOAT not null,"
                + COLUMN_DEFAULT_UNIT_PREFIX + " INT not null,"
                + COLUMN_DEFAULT_UNIT_PREFIX_VALUE + " FLOAT not null,"
                + COLUMN_BRANCH_UNIT + " STRING not null,"
                + COLUMN_BRANCH_ORIGEN + " INT not null,"
                + COLUMN_GLOBAL_ID + " INT not null,"
                + COLUMN_LEGEND_RECORD_ENABLED + " INT not null,"
                + COLUMN_BRANCH_RATE + " INT not null,"
                + COLUMN_BRANCH_PREDICTION_POINTS + " STRING not null,"
                + COLUMN_SYSTOLIC_VALUE + " INT not null,"
                + COLUMN_DIASTOLIC_VALUE + " INT not null,"
                + COLUMN_MAP_VALUE + " INT not null,"
                + COLUMN_BPM_VALUE + " INT not null,"
                + COLUMN_START_INDEX + " INT,"
                + COLUMN_END_INDEX + " INT,"
                + COLUMN_BRANCH_IS_FFT + " STRING"
                + ");";
    }

    //CELL VALUES READ
    synchronized String get_COLUMN_BRANCH_NAME(int id){return STRING_CELL_VALUE(COLUMN_NAME, "_id", id );}
    /**
     * Each getter reads one column from the row whose _id equals id through the inherited helpers.
     * Those helpers also decide what comes back for an absent row.
     */
    synchronized String get_COLUMN_BRANCH_NICK(int id){return STRING_CELL_VALUE(COLUMN_NICK, "_id", id );}
    synchronized int get_COLUMN_BRANCH_MEASUREMENT(int id){return INT_CELL_VALUE(COLUMN_MEASUREMENT, "_id", id );}
    synchronized int get_COLUMN_BRANCH_VIEW(int id){return INT_CELL_VALUE(COLUMN_VIEW, "_id", id );}
    synchronized int get_COLUMN_BRANCH_CHANNEL(int id){return INT_CELL_VALUE(COLUMN_CHANNEL, "_id", id );}
    synchronized int get_COLUMN_BRANCH_SUB_CHANNEL(int id){return INT_CELL_VALUE(COLUMN_SUB_CHANNEL, "_id", id );}
    synchronized int get_COLUMN_BRANCH_COLOR(int id){return INT_CELL_VALUE(COLUMN_COLOR, "_id", id );}
    synchronized int get_COLUMN_BRANCH_LABMATE_ID(int id){return INT_CELL_VALUE(COLUMN_LABMATE_ID, "_id", id );}
    synchronized int get_COLUMN_BRANCH_OWNER_ID(int id){return INT_CELL_VALUE(COLUMN_OWNER_ID, "_id", id );}
    synchronized int get_COLUMN_BRANCH_BASE_UNIT_PREFIX(int id){return INT_CELL_VALUE(COLUMN_BASE_UNIT_PREFIX, "_id", id );}
    /**
     * FLOAT_CELL_VALUE takes the row id first and the column second, with no key-column argument,
     * unlike the string and int helpers.
     */
    synchronized float get_COLUMN_BRANCH_BASE_UNIT_PREFIX_VALUE(int id){return FLOAT_CELL_VALUE(id, COLUMN_BASE_UNIT_PREFIX_VALUE );}
    synchronized int get_COLUMN_BRANCH_DEFAULT_UNIT_PREFIX(int id){return INT_CELL_VALUE(COLUMN_DEFAULT_UNIT_PREFIX, "_id", id );}
    synchronized float get_COLUMN_BRANCH_DEFAULT_UNIT_PREFIX_VALUE(int id){return FLOAT_CELL_VALUE(id, COLUMN_DEFAULT_UNIT_PREFIX_VALUE );}
    synchronized String get_COLUMN_BRANCH_UNIT(int id){return STRING_CELL_VALUE(COLUMN_BRANCH_UNIT, "_id", id );}
    synchronized int get_COLUMN_BRANCH_ORIGEN(int id){return INT_CELL_VALUE(COLUMN_BRANCH_ORIGEN, "_id", id );}
    synchronized int get_COLUMN_BRANCH_GLOBAL_ID(int id){return INT_CELL_VALUE(COLUMN_GLOBAL_ID, "_id", id );}
    synchronized int get_COLUMN_BRANCH_LEGEND_RECORD_ENABLED(int id){return INT_CELL_VALUE(COLUMN_LEGEND_RECORD_ENABLED, "_id", id );}
    synchronized int get_COLUMN_BRANCH_RATE(int id){return INT_CELL_VALUE(COLUMN_BRANCH_RATE, "_id", id );}
    synchronized String get_COLUMN_BRANCH_PREDICTION_POINTS(int id){return STRING_CELL_VALUE(COLUMN_BRANCH_PREDICTION_POINTS, "_id", id );}
    synchronized int get_COLUMN_SYSTOLIC_VALUE(int id){return INT_CELL_VALUE(COLUMN_SYSTOLIC_VALUE, "_id", id );}
    synchronized int get_COLUMN_DIASTOLIC_VALUE(int id){return INT_CELL_VALUE(COLUMN_DIASTOLIC_VALUE, "_id", id );}
    synchronized int get_COLUMN_MAP_VALUE(int id){return INT_CELL_VALUE(COLUMN_MAP_VALUE, "_id", id );}
    synchronized int get_COLUMN_BPM_VALUE(int id){return INT_CELL_VALUE(COLUMN_BPM_VALUE, "_id", id );}
    /**
     * The start and end index columns can be NULL, and what is returned for a NULL cell depends on
     * INT_CELL_VALUE.
     */
    synchronized int get_START_INDEX(int id){return INT_CELL_VALUE(COLUMN_START_INDEX, "_id", id );}
    synchronized int get_END_INDEX(int id){return INT_CELL_VALUE(COLUMN_END_INDEX, "_id", id );}
    synchronized String get_COLUMN_BRANCH_IS_FFT(int id){return STRING_CELL_VALUE(COLUMN_BRANCH_IS_FFT, "_id", id );}

    //CELL VALUES WRITE
    synchronized void set_COLUMN_BRANCH_NAME(int _id, String STR){SET_STRING_CELL_VALUE(COLUMN_NAME, _id, STR );}
    /**
     * Each setter writes one cell in the row with the given _id. This class has no setter for the
     * start index, end index or FFT columns, so those are written only through createRecord here.
     */
    synchronized void set_COLUMN_BRANCH_NICK(int _id, String STR){SET_STRING_CELL_VALUE(COLUMN_NICK, _id, STR );}
    synchronized void set_COLUMN_BRANCH_MEASUREMENT(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_MEASUREMENT, _id, INT );}
    synchronized void set_COLUMN_BRANCH_VIEW(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_VIEW, _id, INT );}
    synchronized void set_COLUMN_BRANCH_CHANNEL(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_CHANNEL, _id, INT );}
    synchronized void set_COLUMN_BRANCH_SUB_CHANNEL(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_SUB_CHANNEL, _id, INT );}
    synchronized void set_COLUMN_BRANCH_COLOR(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_COLOR, _id, INT );}
    synchronized void set_COLUMN_BRANCH_LABMATE_ID(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_LABMATE_ID, _id, INT );}
    synchronized void set_COLUMN_BRANCH_OWNER_ID(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_OWNER_ID, _id, INT );}
    synchronized void set_COLUMN_BRANCH_BASE_UNIT_PREFIX(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_BASE_UNIT_PREFIX, _id, INT );}
    synchronized void set_COLUMN_BRANCH_BASE_UNIT_PREFIX_VALUE(int _id, float FLOAT){SET_FLOAT_CELL_VALUE(COLUMN_BASE_UNIT_PREFIX_VALUE, _id, FLOAT );}
    synchronized void set_COLUMN_BRANCH_DEFAULT_UNIT_PREFIX(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_DEFAULT_UNIT_PREFIX, _id, INT );}
    synchronized void set_COLUMN_BRANCH_DEFAULT_UNIT_PREFIX_VALUE(int _id, float FLOAT){SET_FLOAT_CELL_VALUE(COLUMN_DEFAULT_UNIT_PREFIX_VALUE, _id, FLOAT );}
    synchronized void set_COLUMN_BRANCH_UNIT(int _id, String STR){SET_STRING_CELL_VALUE(COLUMN_BRANCH_UNIT, _id, STR );}
    synchronized void set_COLUMN_BRANCH_ORIGEN(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_BRANCH_ORIGEN, _id, INT );}
    synchronized void set_COLUMN_BRANCH_GLOBAL_ID(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_GLOBAL_ID, _id, INT );}
    synchronized void set_COLUMN_BRANCH_LEGEND_RECORD_ENABLED(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_LEGEND_RECORD_ENABLED, _id, INT );}
    synchronized void set_COLUMN_BRANCH_RATE(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_BRANCH_RATE, _id, INT );}
    synchronized void set_COLUMN_BRANCH_PREDICTION_POINTS(int _id, String STR){SET_STRING_CELL_VALUE(COLUMN_BRANCH_PREDICTION_POINTS, _id, STR );}

    synchronized void set_COLUMN_SYSTOLIC_VALUE(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_SYSTOLIC_VALUE, _id, INT );}
    synchronized void set_COLUMN_DIASTOLIC_VALUE(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_DIASTOLIC_VALUE, _id, INT );}
    synchronized void set_COLUMN_MAP_VALUE(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_MAP_VALUE, _id, INT );}
    synchronized void set_COLUMN_BPM_VALUE(int _id, int INT){SET_INT_CELL_VALUE(COLUMN_BPM_VALUE, _id, INT );}


    //UPGRADE TABLE TO VERSION 28
    //CREATE NEW COLUMN "COLUMN_BRANCH_IS_FFT" AND DEFAULT VALUE IS EMPTY STRING
    @Override
    synchronized void UPGRADE_TABLE(SQLiteDatabase db, int old_version, int new_version) {
        // Databases created at version 28 or later already get the column from TABLE_CREATE, and
        // adding it again would fail as a duplicate column. The version check prevents that. For
        // example, an upgrade from 27 to 29 runs the ALTER once, while an upgrade from 28 to 29
        // skips it.
        if(old_version < 28 && TABLE_NAME.equals(BRANCH_TABLE_NAME)) {
            // The DEFAULT clause fills rows that existed before the upgrade with an empty string.
            // Rows created fresh from TABLE_CREATE have no default and stay NULL unless a value is
            // supplied.
            String sql_command = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + "_COLUMN_BRANCH_IS_FFT STRING DEFAULT ''";
            db.execSQL(sql_command);
        }
    }


    /**
     * prefix, local_id, group_id and branch_name are not stored in columns of their own. They only
     * shape the composed name, which acts as the lookup key. The method returns the existing _id
     * on update, or otherwise the result of the insert.
     */
    synchronized long createRecord(String prefix, int local_id, int group_id, String branch_name, String branch_nick,
                                   int measurement, int view, int channel, int sub_channel, int color, int lab_mate_id,
                                   int _owner_id, int base_unit_prefix, float base_unit_prefix_value,
                                   int default_unit_prefix, float default_unit_prefix_value, String branch_unit, int branch_origen, int global_id,
                                   int recording_legend_enabled, int rate, String prediction_points, int systolic_value, int diastolic_value,
                                   int map_value, int bpm_value, int start_index, int end_index, String fft_value) {

        ContentValues values = new ContentValues();

        // Example: prefix "EXP", local_id 3, group_id 7, branch_name "Temp", measurement 1 and
        // view 2 compose "EXP#3#_7#Temp_1_2". Because of string concatenation, a null prefix or
        // branch name appears as the text "null".
        String local_name = prefix + "#" + local_id + "#_" + group_id + "#" + branch_name + "_" + measurement + "_" + view;
        values.put(COLUMN_NAME, local_name);
        values.put(COLUMN_NICK, branch_nick);
        values.put(COLUMN_MEASUREMENT, measurement);
        values.put(COLUMN_VIEW, view);
        values.put(COLUMN_CHANNEL, channel);
        values.put(COLUMN_SUB_CHANNEL, sub_channel);
        values.put(COLUMN_COLOR, color);
        values.put(COLUMN_LABMATE_ID, lab_mate_id);
        values.put(COLUMN_OWNER_ID, _owner_id);
        values.put(COLUMN_BASE_UNIT_PREFIX,  base_unit_prefix);
        values.put(COLUMN_BASE_UNIT_PREFIX_VALUE,  base_unit_prefix_value);
        values.put(COLUMN_DEFAULT_UNIT_PREFIX,  default_unit_prefix);
        values.put(COLUMN_DEFAULT_UNIT_PREFIX_VALUE,  default_unit_prefix_value);
        values.put(COLUMN_BRANCH_UNIT, branch_unit);
        values.put(COLUMN_BRANCH_ORIGEN, branch_origen);
        values.put(COLUMN_GLOBAL_ID, global_id);
        values.put(COLUMN_LEGEND_RECORD_ENABLED, recording_legend_enabled);
        values.put(COLUMN_BRANCH_RATE, rate);
        values.put(COLUMN_BRANCH_PREDICTION_POINTS, prediction_points);
        values.put(COLUMN_SYSTOLIC_VALUE, systolic_value);
        values.put(COLUMN_DIASTOLIC_VALUE, diastolic_value);
        values.put(COLUMN_MAP_VALUE, map_value);
        values.put(COLUMN_BPM_VALUE, bpm_value);
        values.put(COLUMN_START_INDEX, start_index);
        values.put(COLUMN_END_INDEX, end_index);
        values.put(COLUMN_BRANCH_IS_FFT, fft_value);

        // an existing branch with the same composed name is updated instead of duplicated
        int branch_id_exist = isNameExists(local_name);
        // isNameExists returns -1 when nothing matches, and AUTOINCREMENT ids start at 1, so any
        // positive value is a real row.
        if(branch_id_exist > 0) {
            String[] date_id_list = new String[]{Integer.toString(branch_id_exist)};
            // The update overwrites every column of the existing row with the new values,
            // including the unchanged composed name.
            db.update(TABLE_NAME, values, "_id = ?", date_id_list);
            return branch_id_exist;
        } else {
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, for
            // example on a not-null violation.
            return (int) db.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * Returns the _id of a row whose stored composed name equals _name, or -1 when there is none
     * or the cursor is null. The name column is not unique, so if several rows match, the first
     * row the cursor yields wins.
     */
    synchronized int isNameExists(String _name){

        int _id = -1;
        String selection =  COLUMN_NAME + " = ?";
        String[] name_list = new String[]{_name};

        Cursor cursor = db.query(TABLE_NAME,
                null, selection, name_list, null, null, null);

        if(cursor == null) {return _id;}

        cursor.moveToFirst();
        // An empty result leaves the cursor after the last row, so _id stays -1.
        if (!cursor.isAfterLast())
            _id = cursor.getInt(0);
        cursor.close();

        return _id;
    }

    //Delete Records
    synchronized long deleteRecord(int _id_index){
        // Returns the number of deleted rows. The result is 0 when no row has that _id or when an
        // SQLException is caught.
        long OUTPUT = 0;
        try{
            // The id is bound as its decimal text. For example, 42 becomes "42", which SQLite
            // compares against the integer _id.
            OUTPUT = db.delete(TABLE_NAME, "_id=?", new String[]{""+_id_index});
        } catch(SQLException e){

        }
        return OUTPUT;
    }
    /**
     * Deletes the row only when it has this _id and every other column equals the matching
     * argument. If one value differs, nothing is removed. Each argument is bound as text through
     * string concatenation, so a null String becomes the text "null", except that a null nick
     * matches a NULL nick cell. Floats are bound in Java's float-to-string form, for example 1.0
     * becomes "1.0". Every exception is swallowed, so failure is silent.
     */
    synchronized void deleteAllRecordsFor(int id, String name, String nick, int measurement, int view,
                                           int channel, int sub_channel, int color, int lab_mate_id,
                                           int _owner_id, int base_unit_prefix, float base_unit_prefix_value,
                                           int default_unit_prefix, float default_unit_prefix_value, String branch_unit,
                                           int branch_origen, int global_id, int recording_legend_enabled,
                                           int rate, String prediction_points, int systolic_value, int diastolic_value,
                                           int map_value, int bpm_value, int start_index, int end_index, String fft_value){
        // COLUMN_NAME holds the composed name written by createRecord, so a caller must pass that
        // composed string, not the bare branch name, for the row to match. The where clause has 27
        // placeholders, and the argument array must list values in exactly the same order. Adding
        // a column means inserting both the clause and its argument at the same position.
        try{
            // When nick is null, the clause "IS NULL AND ?=''" still uses one placeholder, bound
            // to "", and ''='' is always true. This keeps the argument count equal to the
            // placeholder count.
            db.delete(TABLE_NAME,
                    "_id=? AND " +
                            COLUMN_NAME + "=? AND " +
                            COLUMN_NICK + (nick == null ? " IS NULL AND ?='' AND " : "=? AND ") +
                            COLUMN_MEASUREMENT + "=? AND " +
                            COLUMN_VIEW + "=? AND " +
                            COLUMN_CHANNEL + "=? AND " +
                            COLUMN_SUB_CHANNEL + "=? AND " +
                            COLUMN_COLOR + "=? AND " +
                            COLUMN_LABMATE_ID + "=? AND " +
                            COLUMN_OWNER_ID + "=? AND " +
                            COLUMN_BASE_UNIT_PREFIX + "=? AND " +
                            COLUMN_BASE_UNIT_PREFIX_VALUE + "=? AND " +
                            COLUMN_DEFAULT_UNIT_PREFIX + "=? AND " +
                            COLUMN_DEFAULT_UNIT_PREFIX_VALUE + "=? AND " +
                            COLUMN_BRANCH_UNIT + "=? AND " +
                            COLUMN_BRANCH_ORIGEN + "=? AND " +
                            COLUMN_GLOBAL_ID + "=? AND " +
                            COLUMN_LEGEND_RECORD_ENABLED + "=? AND " +
                            COLUMN_BRANCH_RATE + "=? AND " +
                            COLUMN_BRANCH_PREDICTION_POINTS + "=? AND " +
                            COLUMN_SYSTOLIC_VALUE + "=? AND " +
                            COLUMN_DIASTOLIC_VALUE + "=? AND " +
                            COLUMN_MAP_VALUE + "=? AND " +
                            COLUMN_BPM_VALUE + "=? AND " +
                            COLUMN_START_INDEX + "=? AND " +
                            COLUMN_END_INDEX + "=? AND " +
                            COLUMN_BRANCH_IS_FFT + "=?",
                    new String[]{    ""+id,""+name,nick == null ? "" : nick,""+measurement,"" + view,""+channel,""+sub_channel,""+color,
                            ""+lab_mate_id,""+_owner_id,""+base_unit_prefix,""+base_unit_prefix_value,
                            ""+default_unit_prefix,""+default_unit_prefix_value, ""+branch_unit, ""+branch_origen,
                            ""+global_id,""+recording_legend_enabled,""+rate,""+prediction_points,""+systolic_value,
                            ""+diastolic_value,""+map_value,""+bpm_value,""+start_index,""+end_index,""+fft_value});
        }catch(Exception e){

        }
    }
}
