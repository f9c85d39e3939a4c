/*
 * Declares short-valued numeric identifiers, grouped by the comments into file, app, data folder,
 * dataset, plot data array, data array, location, notes and measurement fields, plus
 * CURRENT_FILE_VERSION. As interface fields they are implicitly public, static and final, so any
 * class that implements or names the interface can use them. Every value shown is distinct, so a
 * new identifier has to avoid all of the existing numbers.
 */
package fourier.milab.ui.common.data.persistence;

public interface IMibFileFields {

	// Versions
	static final short CURRENT_FILE_VERSION = 4;
	
	//File fields
	static final short IDF_FILE_VERSION = 0;
	static final short IDF_FILE_DISPLAY_NAME = 1;
	
	// App UUID
	static final short IDF_APP_UUID = 2048;
	
	// Datafolder fields
	static final short IDF_DATAFOLDER = 10;
	static final short IDF_DATAFOLDER_MILAB = 11;
	static final short IDF_DATAFOLDER_MILAB_HAS_VIDEO = 12;

	// Dataset fields
	static final short IDF_DATASET = 8;
	/**
	 * Dataset fields are numbered in the 800s with gaps: 803, 805, 814 and 817 to 822 are unused.
	 * The group's own marker is 8.
	 */
	static final short IDF_DATASET_NAME = 800;
	static final short IDF_DATASET_RATE = 801;
	static final short IDF_DATASET_SENSOR_TYPE = 802;
	static final short IDF_DATASET_UNIT = 804;
	
	static final short IDF_DATASET_DATAARRAY_X = 806;
	static final short IDF_DATASET_DATAARRAY_Y = 807;
	static final short IDF_DATASET_MIN_VAL = 808;
	static final short IDF_DATASET_MAX_VAL = 809;
	static final short IDF_DATASET_UNIT_NAME = 810;
	static final short IDF_DATASET_GLOBAL_LAB_ID = 811;
	static final short IDF_DATASET_Legend_RECORD_ENABLED = 812;
	static final short IDF_DATASET_FATHER_SYNC = 815;
	static final short IDF_DATASET_DATAARRAY_SYNCED_DATA = 816;
	/**
	 * These two dataset entries use 1011 and 1012, which fall in the 1000s range used by the data
	 * array and location fields rather than in the 800s.
	 */
	static final short IDF_DATASET_MESUREMENT_INDEX =1011;
	static final short IDF_DATASET_MESUREMENT_UNIT_INDEX =1012;

	// MiLAB dataset
	static final short IDF_MILAB_DATASET_RATE_CODE = 813;
	
	// Plot DataArray fields
	static final short IDF_DATASET_DATAARRAY_MIDPOINT = 823;
	static final short IDF_DATASET_DATAARRAY_MIDPOINT_KEY = 824;
	static final short IDF_DATASET_START_INDEX = 825;
	static final short IDF_X_AXIS_PLOT_INDEX = 826;

	// DataArray
	static final short IDF_DATAARRAY_LENGTH =1000 ;
	static final short IDF_DATAARRAY_DATA = 1001;
	
	static final short IDF_LOCATION_DATA_LATITUDE = 1002;
	static final short IDF_LOCATION_DATA_LONGITUDE =  1003;
	static final short IDF_LOCATION_DATA_ELEVETION =  1004;
	static final short IDF_LOCATION_DATA_VELOCITY =  1005;
	static final short IDF_LOCATION_DATA_DIRECTION = 1006;
	static final short IDF_LOCATION_DATA_TIME= 1007;
	static final short IDF_NOTES_TEXT= 1008;

	static final short IDF_DATA_ORIGEN= 1009;
	static final short IDF_LOCATION_DATA=1010;

	static final short IDF_SHARE_GROUP_NAME =1017;

	/**
	 * These values are declared out of numeric order, running from 1016 down to 1013 with 1017
	 * above. Declaration order has no effect; only the numbers matter.
	 */
	static final short IDF_BMP_VALUE = 1016;
	static final short IDF_MAP_VALUE = 1015;
	static final short IDF_SYSTOLIC_VALUE = 1013;
	static final short IDF_DIASTOLIC_VALUE = 1014;
}
