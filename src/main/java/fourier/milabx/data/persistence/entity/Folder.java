/*
 * Maps a row of the Folders table, which sits between Experiment and Branch: owner_id holds the
 * parent experiment's _id, and Branch rows point back at this row's _id. Deleting an experiment
 * removes its folders, and through Branch's own cascade, their branches too. Fields are private,
 * so Room goes through the getter and setter pairs. The active flag is kept only in memory.
 */
package fourier.milabx.data.persistence.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * The cascade means deleting an Experiment row deletes every Folder whose owner_id equals its _id.
 * With foreign keys enforced, a folder must be inserted after its experiment.
 */
@Entity(tableName = Folder.TABLE_NAME,
        indices = {@Index(value = Folder.COLUMN_ID, unique = true)},
        foreignKeys = @ForeignKey(
                entity = Experiment.class,
                parentColumns = Experiment.COLUMN_ID,
                childColumns = Folder.COLUMN_OWNER_ID,
                onDelete = ForeignKey.CASCADE
        )
)
public class Folder
{
    public static final String TABLE_NAME               = "Folders";

    public static final String COLUMN_ID            = "_id";
    public static final String COLUMN_OWNER_ID      = "owner_id";
    // "index" is an SQL keyword. Room quotes names in the SQL it generates, but hand-written
    // queries must quote this column, for example `index`.
    public static final String COLUMN_INDEX         = "index";
    public static final String COLUMN_NICK          = "nick";
    public static final String COLUMN_DURATION      = "duration";
    public static final String COLUMN_SAMPLE_RATE   = "sample_rate";
    public static final String COLUMN_SAMPLE_TYPE   = "sample_type";
    public static final String COLUMN_HAS_VIDEO     = "has_video";
    public static final String COLUMN_PREDICTION_ON = "prediction_on";
    public static final String COLUMN_X_AXIS_PLOT_LABEL = "x_axis_plot_label";
    public static final String COLUMN_X_AXIS_PLOT_UNIT = "x_axis_plot_unit";
    public static final String COLUMN_NOTES = "notes";
    public static final String COLUMN_SAMPLING_RATE_UNIT = "sampling_rate_unit";

    // As with the other entities, an mId of 0 on insert lets SQLite assign the next rowid.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = COLUMN_ID)
    private long mId;

    // Must match an existing Experiment _id when inserted. Branch rows then use this row's mId as
    // their owner_id.
    @ColumnInfo(name = COLUMN_OWNER_ID, index = true)
    private long mOwnerId; // id of experiment

    @ColumnInfo(name = COLUMN_INDEX, index = true)
    private int mIndex;

    @ColumnInfo(name = COLUMN_NICK)
    private String mNick;

    // Stored as REAL, while the sample rate and its unit below are INTEGER columns.
    @ColumnInfo(name = COLUMN_DURATION, index = true)
    private float mDuration;

    @ColumnInfo(name = COLUMN_SAMPLE_RATE, index = true)
    private int mSampleRate;

    @ColumnInfo(name = COLUMN_SAMPLE_TYPE, index = true)
    private int mSampleType;

    // Room persists these booleans as INTEGER 0 or 1.
    @ColumnInfo(name = COLUMN_HAS_VIDEO, index = true)
    private boolean mHasVideo;

    @ColumnInfo(name = COLUMN_PREDICTION_ON, index = true)
    private boolean mPredictionOn;

    // Every column from here on carries its own non-unique index, as most columns above do.
    @ColumnInfo(name = COLUMN_X_AXIS_PLOT_LABEL, index = true)
    private String mXAxisLabel;

    @ColumnInfo(name = COLUMN_X_AXIS_PLOT_UNIT, index = true)
    private String mXAxisUnit;

    @ColumnInfo(name = COLUMN_NOTES, index = true)
    private String mNotes;

    @ColumnInfo(name = COLUMN_SAMPLING_RATE_UNIT, index = true)
    private int mSampleRateUnit;

    // Never stored, so a Folder read from the database has isActive false until setActive is
    // called.
    @Ignore
    private boolean mIsActive;

    /*********** GETTERS ***********/

    public long getId() {
        return mId;
    }

    // Room calls these getters to read private fields when it writes a row.
    public long getOwnerId() {
        return mOwnerId;
    }

    public int getIndex() {
        return mIndex;
    }

    public String getNick() {
        return mNick;
    }

    public float getDuration() {
        return mDuration;
    }

    public int getSampleRate() { return mSampleRate; }

    public int getSampleType() { return mSampleType; }

    public boolean getHasVideo() { return mHasVideo; }

    public boolean getPredictionOn() { return mPredictionOn; }

    public String getXAxisLabel() { return mXAxisLabel; }

    public String getXAxisUnit() { return mXAxisUnit; }

    public String getNotes() { return mNotes; }

    public int getSampleRateUnit() { return mSampleRateUnit; }

    /*********** SETTERS ********/

    public void setId(long id) {
        // Room relies on these setters to populate private fields when it builds a Folder from a
        // query result.
        this.mId = id;
    }

    public void setOwnerId(long ownerId) {
        this.mOwnerId = ownerId;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public void setNick(String nick) {
        this.mNick = nick;
    }
    public void setDuration(float duration) {
        this.mDuration = duration;
    }

    public void setSampleRate(int sampleRate) { this.mSampleRate = sampleRate; }

    public void setSampleType(int sampleType) { this.mSampleType = sampleType; }

    public void setHasVideo(boolean hasVideo) { this.mHasVideo = hasVideo; }

    public void setPredictionOn(boolean predictionOn) { this.mPredictionOn = predictionOn; }

    public void setXAxisLabel(String label) { mXAxisLabel = label; }

    public void setXAxisUnit(String units) { mXAxisUnit = units; }

    public void setNotes(String notes) { mNotes = notes; }

    public void setSampleRateUnit(int sampleRateUnit) { mSampleRateUnit = sampleRateUnit; }

    // Reports only the in-memory flag set through setActive.
    public boolean isActive() { return mIsActive; }

    public void setActive(boolean active) { mIsActive = active; }
}
