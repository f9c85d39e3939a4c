/*
 * Holds research write-ups, one row per project, with text fields such as question, hypothesis,
 * protocol and conclusions, and integer fields such as treatment, control and repetition counts.
 * Unlike the other tables here, it takes ContentValues built by the caller and keyed by the public
 * COLUMN_ constants. It addresses rows only by _ID and calls insert, update, delete and query
 * directly, with no existence check first. UPGRADE_TABLE creates the table when upgrading from a
 * version below 29.
 */
package fourier.milab.ui.workbook.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class MiLABXDBTable_Research extends MiLABXDBTable {

    static final String RESEARCH_TABLE_NAME = "RESEARCH";

    // Column names
    public static final String COLUMN_SCHOOL_NAME = "_SCHOOL_NAME";
    public static final String COLUMN_CLASS_NAME = "_CLASS_NAME";
    public static final String COLUMN_STUDENTS_NAME = "_STUDENTS_NAME";
    public static final String COLUMN_RESEARCH_QUESTION = "_RESEARCH_QUESTION";
    public static final String COLUMN_SCIENTIFIC_BACKGROUND = "_SCIENTIFIC_BACKGROUND";
    public static final String COLUMN_HYPOTHESIS = "_HYPOTHESIS";
    public static final String COLUMN_RESEARCH_TITLE = "_RESEARCH_TITLE";
    public static final String COLUMN_RESEARCH_VARIABLES = "_RESEARCH_VARIABLES";
    public static final String COLUMN_NUM_OF_TREATMENTS = "_NUM_OF_TREATMENTS";
    public static final String COLUMN_TREATMENTS_DETAILS = "_TREATMENTS_DETAILS";
    public static final String COLUMN_CONTROLS_COUNTS = "_CONTROLS_COUNTS";
    public static final String COLUMN_CONTROLS_DETAILS = "_CONTROLS_DETAILS";
    public static final String COLUMN_DURATION_UNIT = "_DURATION_UNIT";
    public static final String COLUMN_DURATION_OF_EXPERIMENT = "_DURATION_OF_EXPERIMENT";
    public static final String COLUMN_SAMPLE_RATE = "_SAMPLE_RATE";
    public static final String COLUMN_DURATION_DETAILS = "_DURATION_DETAILS";
    public static final String COLUMN_REPETITIONS_COUNT = "_REPETITIONS_COUNT";
    public static final String COLUMN_DEVICE_USED = "_DEVICE_USED";
    public static final String COLUMN_MATERIALS = "_MATERIALS";
    public static final String COLUMN_PROTOCOL = "_PROTOCOL";
    public static final String COLUMN_ATTACHED_EXPERIMENTS = "_ATTACHED_EXPERIMENTS";
    public static final String COLUMN_CONCLUSIONS = "_CONCLUSIONS";

    // Constructor
    MiLABXDBTable_Research() {
        this.TABLE_NAME = RESEARCH_TABLE_NAME;
        // Only the students' names and the research title are not null, so an insert whose
        // ContentValues lacks either is rejected. Other columns may be left out and stay NULL. The
        // attached experiments are kept in one string column.
        this.TABLE_CREATE = "create table IF NOT EXISTS " + this.TABLE_NAME + "(" +
                BaseColumns._ID + " INTEGER primary key AUTOINCREMENT" + "," +
                COLUMN_SCHOOL_NAME + " STRING" + "," +
                COLUMN_CLASS_NAME + " STRING" + "," +
                COLUMN_STUDENTS_NAME + " STRING not null" + "," +
                COLUMN_RESEARCH_QUESTION + " STRING" + "," +
                COLUMN_SCIENTIFIC_BACKGROUND + " STRING" + "," +
                COLUMN_HYPOTHESIS + " STRING" + "," +
                COLUMN_RESEARCH_TITLE + " STRING not null" + "," +
                COLUMN_RESEARCH_VARIABLES + " STRING" + "," +
                COLUMN_NUM_OF_TREATMENTS + " INTEGER" + "," +
                COLUMN_TREATMENTS_DETAILS + " STRING" + "," +
                COLUMN_CONTROLS_COUNTS + " INTEGER" + "," +
                COLUMN_CONTROLS_DETAILS + " STRING" + "," +
                COLUMN_DURATION_UNIT + " INTEGER" + "," +
                COLUMN_DURATION_OF_EXPERIMENT + " STRING" + "," +
                COLUMN_SAMPLE_RATE + " STRING" + "," +
                COLUMN_DURATION_DETAILS + " STRING" + "," +
                COLUMN_REPETITIONS_COUNT + " INTEGER" + "," +
                COLUMN_DEVICE_USED + " INTEGER" + "," +
                COLUMN_MATERIALS + " STRING" + "," +
                COLUMN_PROTOCOL + " STRING" + "," +
                COLUMN_ATTACHED_EXPERIMENTS + " STRING" + "," +
                COLUMN_CONCLUSIONS + " STRING" +
                ");";
    }

    // Method to handle database upgrades
    @Override
    synchronized void UPGRADE_TABLE(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases already at version 29 or later are left unchanged. Older ones get the table
        // through the inherited CREATE_TABLE.
        if (oldVersion < 29) {
            CREATE_TABLE(db);
        }
    }

    // Method to create a new research record
    public synchronized long createRecord(ContentValues values) {
        // The values go in unchanged, so their keys must be the COLUMN_ constants. Returns the new
        // _ID, or -1 when SQLite rejects the row, for example when the title is missing.
        return db.insert(TABLE_NAME, null, values);
    }

    // Method to update a research record
    public synchronized int updateRecord(int recordId, ContentValues values) {
        // Only the columns present in values change. Returns the number of rows changed: 1 when
        // recordId exists and 0 otherwise.
        return db.update(TABLE_NAME, values, BaseColumns._ID + " = ?", new String[]{String.valueOf(recordId)});
    }

    // Method to delete a research record
    public synchronized int deleteRecord(int recordId) {
        // Returns the number of rows deleted, 0 or 1, since _ID is the primary key.
        return db.delete(TABLE_NAME, BaseColumns._ID + " = ?", new String[]{String.valueOf(recordId)});
    }

    // Method to retrieve a research record by ID
    public synchronized Cursor getResearch(int recordId) {
        // The cursor holds all columns and at most one row. The caller must move it to the first
        // row before reading and must close it.
        return db.query(TABLE_NAME, null, BaseColumns._ID + " = ?", new String[]{String.valueOf(recordId)}, null, null, null);
    }

    // Method to retrieve all research records
    public synchronized Cursor getAllResearch() {
        // AUTOINCREMENT ids only grow, so descending _ID lists the newest record first. With no
        // records the cursor is empty, and the caller must close it.
        return db.query(TABLE_NAME, null, null, null, null, null, BaseColumns._ID + " DESC");
    }
}
