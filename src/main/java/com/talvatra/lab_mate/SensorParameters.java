package com.talvatra.lab_mate;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class contains the information describing one sensor.
 */
public class SensorParameters implements Serializable, Comparable<SensorParameters> {

	private static final long serialVersionUID = 1L;

	@Override
	public int compareTo(SensorParameters aSensor) {
		// Ordering compares the localized display strings looked up from the resource names, not
		// the resource names themselves, so sort order follows the current locale; the application
		// context must be available when sorting.
		String str1 = LabmatesHandler.getStringByResourceName(SensorName, LabmatesHandler.getInstance().getApplicationContext().getResources(), LabmatesHandler.getInstance().getApplicationContext().getPackageName());
		String str2 = LabmatesHandler.getStringByResourceName( aSensor.SensorName, LabmatesHandler.getInstance().getApplicationContext().getResources(), LabmatesHandler.getInstance().getApplicationContext().getPackageName() );
		// Throws if either lookup returns null; there is no null handling here.
		return str1.compareTo(str2);
	}


	/**
	 * This function returns a (shallow) clone of the current object
	 */
	public SensorParameters createClone()
	{
		// Every collection and list is passed by reference, so the clone shares them with this
		// object; mutating a list through the clone changes the original. Color, unit index and
		// nick are not copied and start at their defaults.
		final SensorParameters sclone =  new SensorParameters(SensorName, mMeasurements, mSubChannels, mPairsArray, GlobalLabId, mSensorType,
				mCanSetZero, mUseLoggerCalibration,
				mCanTrigger, IsReverseTrigger, mMinRate, mMaxRate, mRangeIds, mRangeNames, mLabMateSensorId,mGroupsWithSensors,mSubstitutesSensors,
				mUsesOld2New8vAdapter,
				mUsesOld2New5vAdapter, mUsesISEAdapter, mUsesDtISEAdapter,mUsesDtForceAdapter, mUsesDtMagneticAdapter, mButterWorthFilterFreq, mAutoScaleThreshold, mIsUse2ByteOffset, mIsVirtual);
		return sclone;
	}

	public EnumExperimentRate getMinRate(){
		return mMinRate;
	}

	public EnumExperimentRate getMaxRate() {
		return mMaxRate;
	}

	/**
	 * @return null - if there are fewer than two ranges.
	 * 		otherwise, one string per range.
	 */
	public String [] getSensorRangesNames()
	{
		// A sensor with zero or one range id is treated as having no selectable ranges.
		if (mRangeIds != null &&
				mRangeIds.size() >= 2){
			String [] resArr = new String[mRangeIds.size()];
			for (int i = 0; i < mRangeIds.size(); i ++){
				// Each entry is taken from the sensor registered for that range id, asking it for
				// its range string at the same position i, so the range id list and each sensor's
				// range names must line up by index.
				final SensorParameters sensor = CSensorsInfo.getSensorInfo(mRangeIds.get(i));
				resArr[i] = sensor.getRangeString(i);
			}

			return resArr;
		}
		else{
			return null;
		}
	}


	/**
	 * This function returns a string that describes the current measurement range.
	 */
	public String getRangeString(int aRangeNum){
		// Falls back to the min/max text when no name exists at this index, including the
		// null-entry case.
		if (aRangeNum >= mRangeNames.size() ||
				mRangeNames.get(aRangeNum) == null)
		{
			return getRangeStringByMinMax();
		}
		return getRangeStringByRangeName( aRangeNum );
	}

	/**
	 * This function takes the name of the range from min max values.
	 */
	public String getRangeStringByMinMax() {
		if (getMeasurement(0) != null &&
				getMeasurement(0).getViewAtIndex(0) != null){
			// Builds e.g. "0.0 - 100.0 V" from the first view of the first measurement; bounds
			// equal to -/+Double.MAX_VALUE are shown as the infinity sign.
			return (getMeasurement(0).getViewAtIndex(0).getMinimum() == -Double.MAX_VALUE ? CSensorsInfo.sInfinitySign :
					getMeasurement(0).getViewAtIndex(0).getMinimum()) +"" +
					" - " + (getMeasurement(0).getViewAtIndex(0).getMaximum()==Double.MAX_VALUE ? CSensorsInfo.sInfinitySign :
					getMeasurement(0).getViewAtIndex(0).getMaximum()) + " "
					+ getMeasurement(0).getViewAtIndex(0).getMeasuredUnitsName();

		} else {
			// Empty when there is no first measurement or it has no first view.
			return "";
		}
	}

	/**
	 * This function returns a string that describes the current measurement range.
	 */
	public String getRangeStringByRangeName(int aRangeNum){
			// Out-of-range index or a null entry yields an empty string rather than an exception;
			// a negative index still throws.
			if (aRangeNum >= mRangeNames.size() ||
					mRangeNames.get(aRangeNum) == null)
			{
				return "";
			}
			else{
				return mRangeNames.get(aRangeNum);
			}
	}

	public short getGlobalLabId(){
		return GlobalLabId;
	}


	/**
	 * If true, the sensor can start an experiment.
	 */
	public boolean canTrigger() {
		return mCanTrigger;
	}

	/**
	 * If true - the sensor has a "reverse trigger" option.
	 */
	public boolean isReversedTrigger(){
		return IsReverseTrigger;
	}

	/**
	 * The resource name of the sensor's name.
	 */
    public String getSensorName() {
        return SensorName;
    }

	public void setSensorName(String aSensorName){
		SensorName = aSensorName;
	}

	public boolean getCanSetZero(){
		return mCanSetZero;
	}

	/**
	 * This function returns the type of the calibration for this sensor.
	 */
	public EnumCalibrationType getCalibrationType( int aMeasurementNum ){
		// Only a null list or null entry is mapped to e_none; an out-of-range index still throws.
		try {
			return mMeasurements.get(aMeasurementNum).getCalibrationType();
		} catch (NullPointerException e) {
			return EnumCalibrationType.e_none;
		}
	}

	/**
	 * This function returns the type of the calibration for this measurement in this sensor.
	 * If the measurement has none - take the sensor's calibration type.
	 */
	public EnumCalibrationType getCalibrationType( int aMeasurementNum , int aMeasurementRange){
		try {
			final EnumCalibrationType calibrationType = mMeasurements.get(aMeasurementNum).getViewAtIndex(aMeasurementRange).getCalibrationType();
			// e_none at the view level means "not set", so the measurement-level type is used
			// instead.
			return ( calibrationType == EnumCalibrationType.e_none )?
							getCalibrationType(aMeasurementNum) : calibrationType;
		} catch (NullPointerException e) {
			return EnumCalibrationType.e_none;
		}
	}

	/**
	 * This function returns the current sensor's number according to EnumSensors
	 */
	public EnumSensors getSensorID()
    {
    	return EnumSensors.toEnum(mLabMateSensorId);
    }

	public ArrayList<Integer> getGroupsWithSensors(){
		return mGroupsWithSensors;
	}

	public ArrayList<Integer> getSubstitutesSensors(){
		return mSubstitutesSensors;
	}

    public short getSensorType()
    {
    	return CSensorsInfo.getSensorType(mSensorType);
    }

    public int getMeasurementsCount()
    {
    	return mMeasurements.size();
    }

	/**
	 * This function returns the index of the current range in the current sensor.
	 * returns 0-n where n is the number of possible range-ids for a sensor.
	 * Note that for all sensors that are not part of a group - this will 0.
	 */
	public int getSensorRangeIndex(){
		return RangeIndex;
	}

	/**
	 * This function returns a certain SensorMeasurementParameters objects.
	 * It will return NULL if one is not found at this index.
	 */
	public SensorMeasurementParameters getMeasurement(int MeasurementNumber){

		try {
			// Both a null list and an out-of-range index yield null, so callers must check the
			// result.
			return mMeasurements.get(MeasurementNumber);
		} catch (NullPointerException e) {
			return null;
		}catch (IndexOutOfBoundsException e){
			return null;
		}
	}

	public EnumSensors getSensorIdAtRangeIndex(int aRangeIndex){
		// A negative index is not guarded and will throw.
		if (mRangeIds != null &&
				mRangeIds.size() > aRangeIndex){
			return EnumSensors.toEnum(mRangeIds.get(aRangeIndex));
		}
		else{
			return EnumSensors.EMPTY;
		}
	}










	/******************* Internal functions *************************/
    /**
     * @return True if this sensor needs to use the logger calibration values
     */
    boolean isUsingLoggerCalibrationValues() {
		return mUseLoggerCalibration;
	}

    /**
     * @return True if this sensor needs to use the old-to-new 5V adapter
     */
    boolean isUsingOld2New5VAdapter() {
		return mUsesOld2New5vAdapter;
	}

	/**
	 * @return True if this sensor needs to use the old-to-new 8V adapter
	 */
	boolean isUsingOld2New8VAdapter() {
		return mUsesOld2New8vAdapter;
	}

    /**
     * @return True if this sensor needs to use the ISE adapter
     */
    boolean isUsingISEAdapter() {
		return mUsesISEAdapter;
	}

	boolean isUsingDtISEAdapter() {
		return mUsesDtISEAdapter;
	}

	boolean isUsingDtForceAdapter() {
		return mUsesDtForceAdapter;
	}

	boolean isUsingDtMagneticAdapter() {
		return mUsesDtMagneticAdapter;
	}

	/**
	 * Return the frequency for the Butterworth filter.
     */
	double getBWFilterFreq(){
		return mButterWorthFilterFreq;
	}

	public double getAutoScaleThreshold(){
		return mAutoScaleThreshold;
	}

	
	/******************* Private Variables *************************/
	private ArrayList<Range> Ranges;

	private String SensorName;

	/**
	 * List of measurements - one measurement for single measurement sensors.
	 * Use getter getMeasurements !
	 */
	private final ArrayList<SensorMeasurementParameters> mMeasurements;
	/**
	 * List of all possible sensor subchannels
	 */
	private final ArrayList<SensorSubChannelParameters> mSubChannels;
    /**
     * List of pairs
     */
	private final ArrayList<SensorPairsParameters> mPairsArray;

	private int color  = Color.BLACK;

	private int unit_index;

	private String nick = "";

	private final short GlobalLabId;
	private final String mSensorType;
	private final boolean mCanSetZero;

	private final boolean mUseLoggerCalibration;
	private final boolean mCanTrigger;
	private final boolean IsReverseTrigger;
	private final EnumExperimentRate mMinRate;
	private final EnumExperimentRate mMaxRate;
	private final int mLabMateSensorId;
	private final ArrayList<Integer> mGroupsWithSensors;
	private final ArrayList<Integer> mSubstitutesSensors;
	private final boolean mUsesOld2New8vAdapter;
	private final boolean mUsesOld2New5vAdapter;
	private final boolean mUsesISEAdapter;
	private final boolean mUsesDtISEAdapter;
	private final boolean mUsesDtForceAdapter;
	private final boolean mUsesDtMagneticAdapter;
	private final double mButterWorthFilterFreq;
	private final double mAutoScaleThreshold;
	private final ArrayList<Integer> mRangeIds; //The list of range ids if using a sensor with different ranges.
	private final ArrayList<String> mRangeNames; //The list of names for each of the sensor's different ranges
	/**
	 * Fixed at construction from mRangeIds.
	 */
	private final int RangeIndex; //The range index of this sensor. This will be 0 for all sensors that are not part of a group. If the sensor is part of a group - it will be the index of this sensor in the group.
	private final boolean mIsUse2ByteOffset;
	private final boolean mIsVirtual;

	/******************* Getters and setters *************************/



	public int getSubChannel()
	{
		// Only serial sensors have subchannels; all other types report subchannel 0.
		if (this.getSensorType() ==  EnumSensorType.serial.getVal())
		{
			// The parent sensor id is assumed to be this id with the low byte cleared.
			final int maskedSensor = this.getSensorID().getVal() & 0xff00;
			int curSensor = maskedSensor;
			final SensorParameters mainSensorInfo = CSensorsInfo.getSensorInfo( curSensor );

			//If the parent sensor is not found, look for the parent by decrementing the id and checking the sensor's subchannels
			if (mainSensorInfo == null) {
				// If no parent exists at the masked id, ids 160, 320, 480 and 640 below this one
				// are tried, taking the first sensor that has subchannels.
				for (int i = 1; i < 5; i++) {
					curSensor = this.getSensorID().getVal() - 160 * i;
					final SensorParameters temp = CSensorsInfo.getSensorInfo(curSensor);
					if (temp != null && !temp.getSubChannels().isEmpty()) {
						curSensor = this.getSensorID().getVal() - 160 * i;
						break;
					}

				}
			}

			// If neither search found a registered sensor, getSensorInfo returns null here and
			// this throws.
			for (int i=0; i < CSensorsInfo.getSensorInfo(curSensor).getSubChannels().size(); i++)
			{
				if (CSensorsInfo.getSensorInfo(curSensor).getSubChannels().get(i).getSensorId() == this.getSensorID().getVal())
				{
					return CSensorsInfo.getSensorInfo(curSensor).getSubChannels().get(i).getSubChannelNumber();
				}
			}
		}

		// Also returned when the parent has no subchannel entry matching this sensor id.
		return 0;
	}
	
	public ArrayList<SensorSubChannelParameters> getSubChannels()
	{
		return mSubChannels;
	}



	/**
	 * @return the number of measurements
	 */
	final int getNumberOfMeasurements() {
		return mMeasurements.size();
	}


	/**
	 * @return the mRangeIds
	 */
	public ArrayList<Integer> getRangeIds() {
		return mRangeIds;
	}

	public ArrayList<SensorMeasurementParameters> getMeasurements() {
		return mMeasurements;
	}
	/**
	 * @return the mRangeNames
	 */
	public ArrayList<String> getRangeNames() {
		return mRangeNames;
	}

	public boolean isUse2byteOffset() {
		return mIsUse2ByteOffset;
	}

	public boolean isVirtual() {
		return mIsVirtual;
	}


	/**
	 * @return the mPairsArray
	 */
	public ArrayList<SensorPairsParameters> getPairs() {
		return mPairsArray;
	}

	//Constructor
	SensorParameters(String aSensorName, ArrayList<SensorMeasurementParameters> aMeasurements,
			   ArrayList<SensorSubChannelParameters> aSubChannels,
			   ArrayList<SensorPairsParameters> aPairsArray, short aGlobalLabId, String  aSensorType, boolean aCanSetZero,
			   boolean aUseLoggerCalibration, boolean aCanTrigger, boolean aIsReverseTrigger,
			   EnumExperimentRate aMinRate, EnumExperimentRate aMaxRate, ArrayList<Integer> aRangeIds,
			   ArrayList<String>aRangeNames, int aLabMateSensorID, ArrayList<Integer> aGroupsWithSensors,
			   ArrayList<Integer> aSubstitutesSensors,
			   boolean aUsesOld2New8vAdapter, boolean aUsesOld2New5vAdapter,
			   boolean aUsesISEAdapter, boolean aUsesDtISEAdapter,boolean aUsesDtForceAdapter, boolean aUsesDtMagneticAdapter, double aButterWorthFilterFreq,
			   double aAutoScaleThreshold, boolean aIsUse2byteOffset,
			   boolean aIsVirtual)
	{
		SensorName = aSensorName;
		mMeasurements = aMeasurements;
		mSubChannels = aSubChannels;
		mPairsArray = aPairsArray;
		GlobalLabId = aGlobalLabId;
		mSensorType =  aSensorType;
		mCanSetZero =  aCanSetZero;
		mUseLoggerCalibration = aUseLoggerCalibration;
		mCanTrigger = aCanTrigger;
		IsReverseTrigger = aIsReverseTrigger;
		mMinRate = aMinRate;
		mMaxRate = aMaxRate;
		mLabMateSensorId = aLabMateSensorID;
		mGroupsWithSensors = aGroupsWithSensors;
		mSubstitutesSensors = aSubstitutesSensors;
		mUsesOld2New8vAdapter = aUsesOld2New8vAdapter;
		mUsesOld2New5vAdapter = aUsesOld2New5vAdapter;
		mUsesISEAdapter = aUsesISEAdapter;
		mUsesDtISEAdapter = aUsesDtISEAdapter;
		mUsesDtForceAdapter = aUsesDtForceAdapter;
		mUsesDtMagneticAdapter = aUsesDtMagneticAdapter;
		mButterWorthFilterFreq = aButterWorthFilterFreq;
		mAutoScaleThreshold = aAutoScaleThreshold;
		mRangeIds = aRangeIds;
		mRangeNames = aRangeNames;
		// Must run after mRangeIds and mLabMateSensorId are assigned, since getRangeIndex reads
		// both.
		RangeIndex= getRangeIndex();
		mIsUse2ByteOffset = aIsUse2byteOffset;
		mIsVirtual = aIsVirtual;

	}

	private int getRangeIndex(){
		if (mRangeIds != null){
			for (int i = 0; i < mRangeIds.size(); i++){
				// Integer is compared to int, so the list element is unboxed; a null element would
				// throw.
				if (mRangeIds.get(i) == mLabMateSensorId){
					return i;
				}
			}
		}
		// Zero both when there are no range ids and when this sensor's id is not among them.
		return 0;
	}
	public void setColor( int aColor ) {
		color = aColor;
	}

	public int getColor(){
		return color;
	}

	public void setUnit_index( int index ) {
		unit_index = index;
	}

	public int getUnit_index(){
		return unit_index;
	}

	public void setNick( String nick ) {
		this.nick = nick;
	}

	public String getNick(){
		return nick;
	}

}
