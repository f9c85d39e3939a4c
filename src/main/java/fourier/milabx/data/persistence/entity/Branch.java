/*
 * Maps one row of the Branches table to an object whose private fields Room reads and writes
 * through the matching getters and setters. Each row belongs to a Folder row through owner_id. The
 * foreign key cascades, so deleting a folder deletes its branches, and Folder in turn cascades
 * from Experiment. Every persisted column except the primary key also gets its own index. The
 * active flag exists only in memory and is never stored.
 */
package fourier.milabx.data.persistence.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * The parent column is named through Experiment.COLUMN_ID, whose value "_id" is also Folder's key
 * column, so the constraint points at Folder._id. With foreign keys enforced, inserting a branch
 * whose owner_id matches no folder fails.
 */
@Entity(tableName = Branch.TABLE_NAME,
        indices = {@Index(value = Branch.COLUMN_ID, unique = true)},
        foreignKeys = @ForeignKey(
                entity = Folder.class,
                parentColumns = Experiment.COLUMN_ID,
                childColumns = Branch.COLUMN_OWNER_ID,
                onDelete = ForeignKey.CASCADE
        )
)
public class Branch
{
    // The annotations and any hand-written SQL refer to this constant. Changing it renames the
    // table in the schema, which an existing database only picks up through a migration.
    public static final String TABLE_NAME = "Branches";

    // These strings are the persisted column names and the annotations below use them. Editing one
    // changes the schema, not just the Java side.
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_LABMATE_ID = "labmate_id";
    public static final String COLUMN_OWNER_ID = "owner_id";
    public static final String COLUMN_MEASUREMENT = "measurement";

    public static final String COLUMN_VIEW = "view";
    public static final String COLUMN_CHANNEL = "channel";
    public static final String COLUMN_NICK = "nick";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_BASE_UNIT_PREFIX = "base_unit_prefix";
    public static final String COLUMN_BASE_UNIT_PREFIX_VALUE = "base_unit_prefix_value";
    public static final String COLUMN_DEFAULT_UNIT_PREFIX = "default_unit_prefix";
    public static final String COLUMN_DEFAULT_UNIT_PREFIX_VALUE = "default_unit_prefix_value";
    public static final String COLUMN_BRANCH_UNIT = "branch_unit";
    // The stored name is "data_origen", not the constant's name, so queries must go through the
    // constant rather than spell the column from the field name.
    public static final String COLUMN_BRANCH_ORIGEN = "data_origen";
    public static final String COLUMN_GLOBAL_ID = "global_id";
    // The stored spelling "legend_reccord_enabled" is the real column name and must be kept
    // exactly, or lookups against existing tables fail.
    public static final String COLUMN_LEGEND__RECORD_ENABLED = "legend_reccord_enabled";
    public static final String COLUMN_BRANCH_RATE = "branch_rate";
    public static final String COLUMN_BRANCH_PREDICTION_POINTS = "prediction_points";

    // With autoGenerate on a primitive long, an id of 0 means unassigned, so a fresh Branch with
    // mId 0 gets the next rowid on insert (for example 1 in an empty table).
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = COLUMN_ID)
    private long mId;

    // Each index = true makes a separate non-unique index named after the table and column, such
    // as index_Branches_labmate_id. This adds write cost for every one of these columns.
    @ColumnInfo(name = COLUMN_LABMATE_ID, index = true)
    private int mLabmateId;

    // Must equal the _id of an existing Folder row before insert, because the foreign key above
    // checks it.
    @ColumnInfo(name = COLUMN_OWNER_ID, index = true)
    private long mOwnerId; // id of folder

    @ColumnInfo(name = COLUMN_MEASUREMENT, index = true)
    private int mMeasurementIndex;

    @ColumnInfo(name = COLUMN_VIEW, index = true)
    private int mViewIndex;

    @ColumnInfo(name = COLUMN_CHANNEL, index = true)
    private int mChannel;

    @ColumnInfo(name = COLUMN_NICK, index = true)
    private String mNickName;

    @ColumnInfo(name = COLUMN_NAME, index = true)
    private String mName;

    @ColumnInfo(name = COLUMN_COLOR, index = true)
    private int mColor;

    @ColumnInfo(name = COLUMN_BASE_UNIT_PREFIX, index = true)
    private float mBaseUnitPrefix;

    @ColumnInfo(name = COLUMN_BASE_UNIT_PREFIX_VALUE, index = true)
    private float mBaseUnitPrefixValue;

    @ColumnInfo(name = COLUMN_DEFAULT_UNIT_PREFIX, index = true)
    private int mDefaultUnitPrefix;

    @ColumnInfo(name = COLUMN_DEFAULT_UNIT_PREFIX_VALUE, index = true)
    private float mDefaultUnitPrefixValue;

    @ColumnInfo(name = COLUMN_BRANCH_UNIT, index = true)
    private String mBranchUnit;

    @ColumnInfo(name = COLUMN_BRANCH_ORIGEN, index = true)
    private int mBranchOrigen;

    @ColumnInfo(name = COLUMN_GLOBAL_ID, index = true)
    private int mGlobalId;

    // Room stores a boolean as INTEGER 0 or 1.
    @ColumnInfo(name = COLUMN_LEGEND__RECORD_ENABLED, index = true)
    private boolean mLegendRecordEnabled;

    @ColumnInfo(name = COLUMN_BRANCH_RATE, index = true)
    private int mBranchRate;

    @ColumnInfo(name = COLUMN_BRANCH_PREDICTION_POINTS, index = true)
    private String mBranchPredictionPoints;

    // Not a column, so any Branch loaded from the database starts with isActive false until
    // setActive is called.
    @Ignore
    private boolean mIsActive;


    // Room needs a setter for each private persisted field to fill objects read from queries,
    // matching them to fields by name.
    public void setOwnerId(long ownerId) { this.mOwnerId = ownerId; }

    public void setId(long id) { this.mId = id; }

    public void setLabmateId(int labmateId) {
        this.mLabmateId = labmateId;
    }

    public void setMeasurementIndex(int measurementIndex) {
        this.mMeasurementIndex = measurementIndex;
    }

    public void setViewIndex(int viewIndex) {
        this.mViewIndex = viewIndex;
    }

    public void setChannel(int channel) {
        this.mChannel = channel;
    }

    public void setNickName(String nickName) {
        this.mNickName = nickName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public void setBaseUnitPrefix(float baseUnitPrefix) {
        this.mBaseUnitPrefix = baseUnitPrefix;
    }

    public void setBaseUnitPrefixValue(float baseUnitPrefixValue) {
        this.mBaseUnitPrefixValue = baseUnitPrefixValue;
    }

    public void setDefaultUnitPrefix(int defaultUnitPrefix) {
        this.mDefaultUnitPrefix = defaultUnitPrefix;
    }

    public void setDefaultUnitPrefixValue(float defaultUnitPrefixValue) {
        this.mDefaultUnitPrefixValue = defaultUnitPrefixValue;
    }

    public void setBranchUnit(String branchUnit) {
        this.mBranchUnit = branchUnit;
    }

    public void setBranchOrigen(int branchOrigen) {
        this.mBranchOrigen = branchOrigen;
    }

    public void setGlobalId(int globalId) {
        this.mGlobalId = globalId;
    }

    public void setLegendRecordEnabled(boolean legendRecordEnabled) {
        this.mLegendRecordEnabled = legendRecordEnabled;
    }

    public void setBranchRate(int branchRate) {
        this.mBranchRate = branchRate;
    }

    public void setBranchPredictionPoints(String branchPredictionPoints) {
        this.mBranchPredictionPoints = branchPredictionPoints;
    }

    // Room uses the getters to read field values when it binds an insert or update.
    public long getOwnerId() { return mOwnerId; }

    public long getId() {
        return mId;
    }

    public int getLabmateId() {
        return mLabmateId;
    }

    public int getMeasurementIndex() {
        return mMeasurementIndex;
    }

    public int getViewIndex() {
        return mViewIndex;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getName() {
        return mName;
    }

    public int getChannel() {
        return mChannel;
    }

    public int getColor() {
        return mColor;
    }

    public float getBaseUnitPrefix() {
        return mBaseUnitPrefix;
    }

    public float getBaseUnitPrefixValue() {
        return mBaseUnitPrefixValue;
    }

    public int getDefaultUnitPrefix() {
        return mDefaultUnitPrefix;
    }

    public float getDefaultUnitPrefixValue() {
        return mDefaultUnitPrefixValue;
    }

    public String getBranchUnit() {
        return mBranchUnit;
    }

    public int getBranchOrigen() {
        return mBranchOrigen;
    }

    public int getGlobalId() {
        return mGlobalId;
    }

    public boolean getLegendRecordEnabled() {
        return mLegendRecordEnabled;
    }

    public int getBranchRate() {
        return mBranchRate;
    }

    public String getBranchPredictionPoints() {
        return mBranchPredictionPoints;
    }

    // Reflects only what setActive last set on this instance, never stored data.
    public boolean isActive() { return mIsActive; }

    public void setActive(boolean active) { mIsActive = active; }
}
