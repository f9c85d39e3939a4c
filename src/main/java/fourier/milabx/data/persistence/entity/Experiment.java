/*
 * Maps a row of the Experiments table, the top-level parent that Folder rows reference through
 * owner_id with cascading delete. Its fields are public, so Room reads and writes them directly,
 * and fromContentValues builds a partial instance from a ContentValues map. The active flag is not
 * persisted.
 */
package fourier.milabx.data.persistence.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;
import android.content.ContentValues;

@Entity(tableName = Experiment.TABLE_NAME,
        indices = {@Index(value = Experiment.COLUMN_ID, unique = true)}
)
public class Experiment
{
    public static final String  TABLE_NAME          = "Experiments";

    public static final String COLUMN_ID            = "_id";
    public static final String COLUMN_NAME      = "name";
    public static final String COLUMN_NICK      = "nick";
    public static final String COLUMN_FILE_PATH = "filepath";

    // An id of 0 is treated as unassigned, so inserting such an object gets a newly generated id.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = COLUMN_ID)
    public long mId;

    @ColumnInfo(name = COLUMN_NAME)
    public String mName;

    @ColumnInfo(name = COLUMN_FILE_PATH, index = true)
    public String mFilepath;

    @ColumnInfo(name = COLUMN_NICK, index = true)
    public String mNick;

    // Excluded from the table, so loaded experiments always start inactive.
    @Ignore
    private boolean mIsActive;


    /********************* SETTERS ********************/
    public void setId(long experimentId) {
        this.mId = experimentId;
    }

    public void setExperimentName(String experimentName) { this.mName = experimentName; }

    public void setExperimentNick(String experimentNick) {
        this.mNick = experimentNick;
    }

    public void setExperimentFilePath(String experimentNick) { this.mFilepath = experimentNick; }

    /********************* GETTERS ********************/
    public long getId() {
        return mId;
    }

    public String getExperimentName() {
        return mName;
    }

    public String getExperimentNick() {
        return mNick;
    }

    public String getExperimentFilePath() { return mFilepath; }

    // Copies only _id and name. Filepath and nick stay null, and a missing _id leaves 0, so an
    // insert generates a new id. If _id is present but getAsLong returns null, unboxing it throws
    // NullPointerException.
    public static Experiment fromContentValues(ContentValues values) {
        final Experiment experiment = new Experiment();
        if (values.containsKey(COLUMN_ID)) {
            experiment.mId = values.getAsLong(COLUMN_ID);
        }
        if (values.containsKey(COLUMN_NAME)) {
            experiment.mName = values.getAsString(COLUMN_NAME);
        }
        return experiment;
    }

    // Set only through setActive, never from stored data.
    public boolean isActive() { return mIsActive; }

    public void setActive(boolean active) { mIsActive = active; }
}
