/*
 * Numeric short identifiers for fields, grouped by prefix into file header, data folder, data set,
 * data array and location fields, plus the file format version constant. Fields of an interface
 * are implicitly public, static and final, so the modifiers written here add nothing.
 */
package fourier.milabx.data.persistence;

public interface IMibFileFields {

    //  Static constants
    static final short IDF_FILE_VERSION = 0;
    static final short IDF_FILE_DISPLAY_NAME = 1;

    static final short IDF_DATAFOLDER = 10;
    static final short IDF_DATAFOLDER_MILAB = 11;
    static final short IDF_DATAFOLDER_MILAB_HAS_VIDEO = 12;

    /**
     * IDF_DATASET is 8, while its sub-fields use the 800s; the numbers are not in declaration
     * order (811 comes before 810) and leave gaps such as 803 and 805.
     */
    static final short IDF_DATASET = 8;
    static final short IDF_DATASET_NAME = 800;
    static final short IDF_DATASET_RATE = 801;
    static final short IDF_DATASET_SENSOR_TYPE = 802;
    static final short IDF_DATASET_UNIT = 804;
    static final short IDF_DATASET_DATAARRAY_X = 806;
    static final short IDF_DATASET_DATAARRAY_Y = 807;
    static final short IDF_DATASET_MIN_VAL = 808;
    static final short IDF_DATASET_MAX_VAL = 809;
    static final short IDF_DATASET_GLOBAL_LAB_ID = 811;
    static final short IDF_DATASET_UNIT_NAME = 810;
    static final short IDF_DATASET_Legend_RECORD_ENABLED = 812;
    static final short IDF_MILAB_DATASET_RATE_CODE = 813;
    static final short IDF_DATASET_FATHER_SYNC =815;
    static final short IDF_DATASET_DATAARRAY_SYNCED_DATA =816;

    static final short IDF_DATASET_DATAARRAY_MIDPOINT = 823;
    static final short IDF_DATASET_DATAARRAY_MIDPOINT_KEY = 824;
    static final short IDF_DATASET_START_INDEX = 825;
    static final short IDF_X_AXIS_PLOT_INDEX = 826;

    static final short IDF_DATA_ORIGEN = 1009;

    /**
     * These share the 1000 range with the location and notes ids, so every number from 1000
     * through 1010 is taken.
     */
    static final short IDF_DATAARRAY_LENGTH = 1000;
    static final short IDF_DATAARRAY_DATA = 1001;

    static final short IDF_LOCATION_DATA = 1010;
    static final short IDF_LOCATION_DATA_LATITUDE = 1002;
    static final short IDF_LOCATION_DATA_LONGITUDE = 1003;
    static final short IDF_LOCATION_DATA_ELEVETION = 1004;
    static final short IDF_LOCATION_DATA_VELOCITY = 1005;
    static final short IDF_LOCATION_DATA_DIRECTION = 1006;
    static final short IDF_LOCATION_DATA_TIME = 1007;
    static final short IDF_NOTES_TEXT = 1008;

    /**
     * This is the version value itself, 4; IDF_FILE_VERSION (0) is the identifier of the field
     * that holds it.
     */
    static final short CURRENT_FILE_VERSION = 4;
}
