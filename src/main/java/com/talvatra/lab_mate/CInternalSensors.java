/*
 * Collects readings from the device's own sensors and turns them into fixed-size sample packets on
 * a timer. One shared instance is reset by getNewInstance, each sensor in the experiment gets a
 * slot from activateInternalSensorMeasurement, and startInternalSensorsTimer starts the sources
 * and schedules the packet task. Sensor and location callbacks only store the latest values. Each
 * timer run copies those values, or the recorder and heart-rate readings, into buffers ordered by
 * mExperimentResultsOrder and hands them to the registered interface. Reaching the configured
 * sample count ends the experiment and resets the instance.
 */
package com.talvatra.lab_mate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

final class CInternalSensors implements SensorEventListener,LocationListener {


    public  static final short LOCATION_UPDATE_TIME_INTERVAL = 1 * 1000;
    /**
     * Shared instance, created once by initiateInstance and then reused, with its state reset, for
     * every later experiment.
     */
    private static CInternalSensors m_instance;

    /**
     * Slot index of each internal sensor in the current experiment, or -1 when that sensor is not
     * used; startInternalSensorsLogging and the location branch of addInternalSensorDataView read
     * them only as on/off flags.
     */
    private int mAccelerometerBufferPosition = -1;
    private int mMicrophoneBufferPosition = -1;
    private int mLocationBufferPosition = -1;
    private int mSoundBufferPosition = -1;
    private int mHeartRate_Measure_0_BufferPosition = -1;
    private int mHeartRate_Measure_1_BufferPosition = -1;
    private int mCPUTempBufferPosition = -1;

    private boolean mOnlyInternalSensors = false;

    // related to internal sensor data packet timer.
    private int mCurrentSamplesCount = 0;
    /**
     * Sample limit that ends the experiment; 0 means the timer keeps running until
     * stopInternalSensorsTimer is called.
     */
    private int mMaxSamplesCount = 0;
    /**
     * Packet period in milliseconds, derived in startInternalSensorsTimer from the sampling
     * interval and the packet size.
     */
    private int mInternalTimerPeriodMillis = 0;
    /**
     * Non-null while the packet task is scheduled; the null check in startInternalSensorsTimer
     * keeps a second call from scheduling a second task.
     */
    private Timer m_UpdateInternalSensorsTimer = null;
    /**
     * Set by the timer task just before it ends the experiment, so a run that checks it meanwhile
     * returns at once; prepareNewExperiment clears it again.
     */
    private boolean mExpStoppedByInternalSensorTimer = false;

    /**
     * One recorder serves both the microphone amplitude and the sound level readings.
     */
    private CAudioRecorder mMicRecorder = new CAudioRecorder();
    // next free buffer position for an activated internal sensor
    private int mSensorBufferPosition = 0;
    /**
     * Created anew on each start of heart-rate measuring and null until then, which
     * stopInternalHeartRateMeasuring checks.
     */
    private InternalHeartRateV2 mInternalHeartRateSensor;


    /**
     * Sampling interval in seconds, passed to the recorder and the heart-rate sensor; 0.1 until
     * getNewInstance sets it.
     */
    private float mTimeInterval = 0.1f;


    // the total number of internal sensors used exp.
    private int mTotalNumberOfViews = 0;
    /**
     * Samples per sensor in each packet; it also scales the timer period. getNewInstance(float)
     * does not set it, so it stays 0 there.
     */
    private short mNumberOfSamplesPerPacket= 0;

    /**
     * Receives each packet and the end-of-experiment notice; endExperiment clears it, so each
     * registration gets that notice at most once.
     */
    private I_InternalSensorsInterface mInternalSensorsInterface = null;
    /**
     * Sensor order of the experiment; the timer task pairs its n-th entry with the n-th packet
     * buffer and does no work while it is null.
     */
    ArrayList<LabmatesHandler.ExperimentResultSingleData> mExperimentResultsOrder = null;

    SensorManager mSensorManager;

    /**
     * Results of starting the recorder and the heart-rate sensor; when false, the matching
     * readings are written as zeros.
     */
    private boolean mIsMicSensorOk = false;
    private boolean mIsHeartRateSensorOk = false;

    /**
     * Set only by enableMapActivity(true); it stays null if location was never enabled, hence the
     * null check when disabling.
     */
    LocationManager mLocationManager;
    /**
     * Subscribes to the default accelerometer at the fastest rate; returns false when the listener
     * could not be registered.
     */
    boolean registerInternalSensorsListeners()
    {
        return mSensorManager.registerListener(this, mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Unsubscribes only from the accelerometer; location updates are removed separately through
     * enableMapActivity(false).
     */
    void unregisterInternalSensorsListener() {
        mSensorManager.unregisterListener(this,  mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * Resets the shared instance for an experiment not marked internal-only and sets only the
     * sampling interval, so the sensor order and packet size keep the null and 0 that
     * prepareNewExperiment left.
     */
    static CInternalSensors getNewInstance(float aTimeInterval) {
        initiateInstance(false);
        m_instance.mTimeInterval = aTimeInterval;
        return m_instance;
    }


    /**
     * Resets the shared instance for an internal-only experiment and stores the sensor order,
     * packet size and sampling interval that the timer task reads.
     */
    static CInternalSensors getNewInstance(ArrayList<LabmatesHandler.ExperimentResultSingleData> aSensorsOrder,short numberOfSamplesPerPacket, float aTimeInterval) {
        initiateInstance(true);
        m_instance.mExperimentResultsOrder = aSensorsOrder;
        m_instance.mTimeInterval = aTimeInterval;
        m_instance.mNumberOfSamplesPerPacket = numberOfSamplesPerPacket;
        return m_instance;
    }


    /**
     * Must be set before the timer runs for packets to be delivered; endExperiment clears it.
     */
    void setInternalSensorsInterface(I_InternalSensorsInterface aInternalSensorsInterface) {
        mInternalSensorsInterface = aInternalSensorsInterface;
    }


    /**
     * Starts only the sources whose slot was assigned. The recorder starts when microphone or
     * sound is used, with sound enabled only for the sound sensor. Heart rate starts unless
     * Utils.isChrombook reports true; the accelerometer listener and location updates follow. Must
     * run after activateInternalSensorMeasurement, otherwise every slot is -1 and nothing starts.
     */
    void startInternalSensorsLogging() {
        if ((mMicrophoneBufferPosition > -1) || (mSoundBufferPosition > -1)) {
            mIsMicSensorOk = startMicrophoneRecording((mSoundBufferPosition > -1));
        }

        if (!Utils.isChrombook(LabmatesHandler.getInstance().getApplicationContext())) {
            if ((mHeartRate_Measure_0_BufferPosition > -1) || (mHeartRate_Measure_1_BufferPosition > -1)) {
                mIsHeartRateSensorOk = startInternalHeartRateMeasuring();
            }
        }

        if (mAccelerometerBufferPosition > -1) {
            registerInternalSensorsListeners();
        }
        if(mLocationBufferPosition > -1){
            enableMapActivity(true);
        }
    }


    /**
     * With enable true, asks for updates at most every 1000 ms or 2 m of movement. On a device
     * with GPS hardware, missing fine-location permission or a disabled GPS provider returns
     * before either provider is requested. Without GPS hardware, only the network provider is
     * requested. Exceptions from either request are ignored, leaving the instance without fixes.
     * With enable false, all updates to this listener are removed.
     */
    void enableMapActivity(boolean enable) {

        if (enable) {
            mLocationManager = (LocationManager) LabmatesHandler.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if(LabmatesHandler.getInstance().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)){
                if (ActivityCompat.checkSelfPermission(LabmatesHandler.getInstance().getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                boolean is_gps_on =  mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if(!is_gps_on) {
                    return;
                }

                try {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 2, this);
                } catch (Exception ex) {
                }
            }
            try {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 2, this);
            } catch (Exception ex) {

            }

        } else {
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(this);
            }
        }
    }


    /**
     * Stops the recorder, the heart-rate sensor and the accelerometer listener; location updates
     * are not touched here.
     */
    void  stopInternalSensorsLogging() {
        stopMicrophoneRecording();
        stopInternalHeartRateMeasuring();
        unregisterInternalSensorsListener();
    }


    /**
     * Reuses the existing instance after prepareNewExperiment clears its state, or creates the
     * first one, then fetches the SensorManager again.
     */
    private static void initiateInstance(boolean aOnlyInternalSensors) {

        if (m_instance != null) {
            m_instance.prepareNewExperiment();
        }
        else {
            m_instance = new CInternalSensors();
        }
        m_instance.mOnlyInternalSensors = aOnlyInternalSensors;

        m_instance.mSensorManager = (SensorManager)LabmatesHandler.getInstance().getApplicationContext().getSystemService(Context.
                SENSOR_SERVICE);
    }


    /**
     * Returns null until getNewInstance has been called once.
     */
    static synchronized CInternalSensors getInstance() {
        return m_instance;
    }


    /**
     * Notifies the listener and drops it, so later calls do nothing until a new interface is set.
     */
    private void endExperiment() {
        if (mInternalSensorsInterface != null) {
            mInternalSensorsInterface.onInternalSensorsExperimentEnded();
            mInternalSensorsInterface = null;
        }
    }


    /**
     * Stops the started sources, cancels the packet timer and puts every counter, slot and setting
     * back to its initial value; used both before a new experiment and after one ends.
     */
    private void prepareNewExperiment() {
        stopInternalSensorsLogging();
        if (m_UpdateInternalSensorsTimer != null) {
            m_UpdateInternalSensorsTimer.cancel();
            m_UpdateInternalSensorsTimer = null;
        }
        mCurrentSamplesCount = 0;
        mMaxSamplesCount = 0;
        mInternalTimerPeriodMillis = 0;

        mTotalNumberOfViews = 0;
        mAccelerometerBufferPosition = -1;
        mMicrophoneBufferPosition = -1;
        mLocationBufferPosition = -1;
        mSoundBufferPosition = -1;
        mHeartRate_Measure_0_BufferPosition = -1;
        mHeartRate_Measure_1_BufferPosition = -1;
        mCPUTempBufferPosition = -1;

        mSensorBufferPosition = 0;
        mNumberOfSamplesPerPacket = 0;

        mTimeInterval = 0.1f;
        mOnlyInternalSensors = false;
        mExpStoppedByInternalSensorTimer = false;
        mExperimentResultsOrder = null;
    }


    /**
     * Gives the sensor the next free slot and counts it as a view; for example, activating the
     * accelerometer and then sound yields slots 0 and 1 and a view count of 2. Heart rate takes
     * one slot for measurement index 0 and one for index 1; any other index assigns no slot but
     * still counts a view. Returns false without changes for non-internal sensors and for internal
     * ones without a case here.
     */
    boolean activateInternalSensorMeasurement(EnumSensors aSensorId, int aInternalSensorIndex) {
        if (!LabmatesHandler.isInternalSensor(aSensorId)) {
            return false;
        }

        switch (aSensorId) {

            case DEVICE_INTERNAL_ACCELEROMETER: {
                mAccelerometerBufferPosition = mSensorBufferPosition;
                mSensorBufferPosition++;
            }
            break;

            case DEVICE_INTERNAL_MICROPHONE: {
                mMicrophoneBufferPosition = mSensorBufferPosition;
                mSensorBufferPosition++;
            }
            break;

            case DEVICE_INTERNAL_LOCATION: {
                mLocationBufferPosition = mSensorBufferPosition;
                mSensorBufferPosition++;
            }
            break;

            case DEVICE_INTERNAL_SOUND: {
                mSoundBufferPosition = mSensorBufferPosition;
                mSensorBufferPosition++;
            }
            break;

            case DEVICE_INTERNAL_HEART_RATE: {
                if (aInternalSensorIndex == 0) {
                    mHeartRate_Measure_0_BufferPosition = mSensorBufferPosition;
                    mSensorBufferPosition++;
                }
                else if (aInternalSensorIndex == 1) {
                    mHeartRate_Measure_1_BufferPosition = mSensorBufferPosition;
                    mSensorBufferPosition++;
                }
            }
            break;

            case DEVICE_INTERNAL_CPU_TEMPERATURE: {
                mCPUTempBufferPosition = mSensorBufferPosition;
                mSensorBufferPosition++;
            }
            break;

            default: {
                return false;
            }
        }
        mTotalNumberOfViews++;

        return true;
    }

    /**
     * Computes the period as seconds per sample × 1000 × samples per packet; for example, 0.1 s
     * and 10 samples give 1000 ms per packet. Timer.schedule rejects a period of zero or less, so
     * the packet size must be positive by now. Sources start before the task is scheduled, and the
     * first run has no delay.
     */
    public void startInternalSensorsTimer(float aTimeInSeconds, int aMaxSamplesCount) {
        mMaxSamplesCount = aMaxSamplesCount;
        mInternalTimerPeriodMillis = (int)(aTimeInSeconds * 1000 * mNumberOfSamplesPerPacket);

        startInternalSensorsLogging();

        if (m_UpdateInternalSensorsTimer == null) {
            m_UpdateInternalSensorsTimer = new Timer();
            m_UpdateInternalSensorsTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Returns while the stop flag is set, before any buffers are requested.
                    if (mExpStoppedByInternalSensorTimer) {
                     return;
                    }

                    // Buffers are requested with the view count and packet size set up for this
                    // experiment.
                    ArrayList<float[]> internalSensorBuffers = CBlackBoxProtocol.getDataBuffersForPacket(mTotalNumberOfViews,mNumberOfSamplesPerPacket);
                    if (mExperimentResultsOrder == null) {
                        Log.d("___BUILT_IN___", "mExperimentResultsOrder == null");
                        return;
                    }

                    Log.d("___BUILT_IN___", "Got`- update");
                    int index = 0;
                    // index advances for every entry, including ones that hit the default case, so
                    // buffer n always belongs to entry n.
                    for (LabmatesHandler.ExperimentResultSingleData result : mExperimentResultsOrder) {
                        EnumSensors sensor_id = result.getSensorId();

                        switch (sensor_id) {


                            case DEVICE_INTERNAL_ACCELEROMETER: {
                                Log.d("___BUILT_IN___", "Got`- update  --- DEVICE_INTERNAL_ACCELEROMETER");
                                addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_ACCELEROMETER,mNumberOfSamplesPerPacket,internalSensorBuffers.get(index),result.getMeasurementIndex(), result.getViewIndex());
                            }
                                break;

                            case DEVICE_INTERNAL_MICROPHONE: {
                                addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_MICROPHONE,mNumberOfSamplesPerPacket,internalSensorBuffers.get(index),result.getMeasurementIndex(), result.getViewIndex());
                            }
                            break;

                            case DEVICE_INTERNAL_LOCATION: {
                                addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_LOCATION,mNumberOfSamplesPerPacket,internalSensorBuffers.get(index),result.getMeasurementIndex(), result.getViewIndex());
                            }
                            break;

                            case DEVICE_INTERNAL_SOUND: {
                                addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_SOUND,mNumberOfSamplesPerPacket,internalSensorBuffers.get(index),result.getMeasurementIndex(), result.getViewIndex());
                            }
                            break;

                            case DEVICE_INTERNAL_HEART_RATE: {
                                addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_HEART_RATE,mNumberOfSamplesPerPacket,internalSensorBuffers.get(index),result.getMeasurementIndex(), result.getViewIndex());
                            }
                            break;

                            // CPU temperature is routed too, but addInternalSensorDataView has no
                            // case for it, so its buffer is left as received.
                            case DEVICE_INTERNAL_CPU_TEMPERATURE: {
                                addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_CPU_TEMPERATURE,mNumberOfSamplesPerPacket,internalSensorBuffers.get(index),result.getMeasurementIndex(), result.getViewIndex());
                            }
                            break;



                            default:
                            break;
                        }

                        index++;
                    }

                    // The buffers are passed on only after every entry has been filled.
                    if (mInternalSensorsInterface != null) {
                        mInternalSensorsInterface.onInternalSensorsDataPacketArrived(internalSensorBuffers,mNumberOfSamplesPerPacket);
                    }


                    // Counts samples per packet, not per sensor; with 10 samples per packet and a
                    // limit of 50, the fifth run ends the experiment.
                    mCurrentSamplesCount += mNumberOfSamplesPerPacket;

                    if ((mMaxSamplesCount > 0) && (mCurrentSamplesCount >= mMaxSamplesCount)) {
                        // Sets the flag first, so a run starting meanwhile returns at once.
                        // stopInternalSensorsTimer then notifies the listener, cancels this timer
                        // from inside its own task and resets all state.
                        mExpStoppedByInternalSensorTimer = true;
                        stopInternalSensorsTimer();
                    }
                }

            }, 0, mInternalTimerPeriodMillis);
        }
    }

    /**
     * Static, so it can end the current experiment without a reference; does nothing before the
     * first instance exists.
     */
    public static void stopInternalSensorsTimer() {
        if (m_instance != null) {
            m_instance.endExperiment();
            m_instance.prepareNewExperiment();
        }

    }


    /**
     * Returns the recorder's start result, which decides whether microphone and sound readings are
     * real values or zeros.
     */
    private boolean startMicrophoneRecording(boolean aWithSound) {
        if(mMicRecorder != null) {
            return mMicRecorder.start(mTimeInterval, aWithSound);
        }
        return false;
    }


    private void stopMicrophoneRecording() {
        if(mMicRecorder != null) {
            mMicRecorder.stop();
        }

    }


    /**
     * Creates a new sensor object on every start, using the current sampling interval.
     */
    private boolean startInternalHeartRateMeasuring() {
        mInternalHeartRateSensor = new InternalHeartRateV2(mTimeInterval);
        return mInternalHeartRateSensor.startInternalHeartRateExperiment();
    }


    private void stopInternalHeartRateMeasuring() {
        if (mInternalHeartRateSensor != null) {
            mInternalHeartRateSensor.stopInternalHeartRateExperiment();
        }

    }



    /**
     * Fills one sensor's buffer with aNumberOfSamplesPerPacket copies of its latest reading,
     * picked by aMeasurementIndex. Returns without writing when the buffer is null or shorter than
     * the packet size.
     */
    void addInternalSensorDataView(EnumSensors aSensorId, int aNumberOfSamplesPerPacket,  float[] aDataBuffer,  int aMeasurementIndex,int  viewIndex) {

        if (aDataBuffer == null) {
            return;
        }
        if (aDataBuffer.length < aNumberOfSamplesPerPacket) {
            return;
        }

            switch (aSensorId) {
                case DEVICE_INTERNAL_ACCELEROMETER:

                    // view 0 is in g, other views in m/s^2
                    for (int i=0; i< aNumberOfSamplesPerPacket;i++) {
                        // Stored values are in g, so view 0 copies them and other views multiply
                        // by 9.81; a raw reading of 9.807 m/s² gives 1.0 on view 0 and 9.81 on
                        // view 1.
                        if(viewIndex == 0){
                            aDataBuffer[i]= mLastAccelerometerValues[aMeasurementIndex] ;
                        }else {
                            aDataBuffer[i]= mLastAccelerometerValues[aMeasurementIndex] * 9.81f;
                        }
                    }
                    break;

                case DEVICE_INTERNAL_MICROPHONE:

                    // The recorder writes the amplitudes itself; without a running recorder the
                    // whole buffer is zeroed.
                    if (mIsMicSensorOk) {
                        mMicRecorder.getAmplitude(aNumberOfSamplesPerPacket, aDataBuffer);
                    }
                    else {
                        Arrays.fill(aDataBuffer, 0);
                    }

                    break;

                case DEVICE_INTERNAL_LOCATION:
                    if (mLocationBufferPosition > -1) {
                        // No fix has arrived yet, so the buffer keeps whatever it held.
                        if(m_lastLocation == null){
                            return;
                        }

                        // An index outside 0 to 5 writes nothing; double and long values are
                        // narrowed to float.
                        for (int i=0; i< aNumberOfSamplesPerPacket;i++) {
                            switch (aMeasurementIndex) {
                                case 0: { // latitude
                                    aDataBuffer[i] = (float) m_lastLocation.getLatitude();
                                }
                                break;
                                case 1: { // longitude
                                    aDataBuffer[i] = (float) m_lastLocation.getLongitude();
                                }
                                break;
                                case 2: { // altitude
                                    aDataBuffer[i] = (float) m_lastLocation.getAltitude();
                                }
                                break;
                                case 3: { // speed
                                    aDataBuffer[i] = m_lastLocation.getSpeed();
                                }
                                break;
                                case 4: { // heading/angle/bearing
                                    aDataBuffer[i] = m_lastLocation.getBearing();
                                }
                                break;
                                case 5: { // time
                                    aDataBuffer[i] = m_lastLocation.getTime();
                                }
                                break;
                            }
                        }
                    }
                    break;

                case DEVICE_INTERNAL_SOUND:

                    if (mIsMicSensorOk) {
                        mMicRecorder.getDecibelLevel(aNumberOfSamplesPerPacket, aDataBuffer);
                    }
                    else {
                        Arrays.fill(aDataBuffer, 0);
                    }

                    break;

                case DEVICE_INTERNAL_HEART_RATE:

                    // Fills the whole buffer, not just the packet length, with the last BPM for
                    // index 0 or the last voltage for any other index.
                    if (mIsHeartRateSensorOk) {
                        if (aMeasurementIndex == 0) {
                            Arrays.fill(aDataBuffer, mInternalHeartRateSensor.getLastBpmValue());
                        }
                        else {
                            Arrays.fill(aDataBuffer, mInternalHeartRateSensor.getLastVoltageValue());
                        }
                    }
                    else {
                        Arrays.fill(aDataBuffer, 0);
                    }

                    break;

                default:
                break;
            }

    }


    /**
     * Latest x, y and z accelerations in g, written by onSensorChanged and read by the timer task.
     */
    float mLastAccelerometerValues[] = {0f, 0f, 0f};
    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Divides by 9.807 to store g; for example, 19.614 m/s² becomes 2.0.
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mLastAccelerometerValues[0] = event.values[0] / 9.807f;
            mLastAccelerometerValues[1] = event.values[1] / 9.807f;
            mLastAccelerometerValues[2] = event.values[2] / 9.807f;
        }
    }

    public void onPause() {
    }
    public void onResume() {
    }


    /**
     * Best fix so far; null until the first location update.
     */
    private Location m_lastLocation ;

    @Override
    public void onLocationChanged(Location location) {
        // Null updates are ignored, and later fixes must pass getReliableLocation to replace the
        // stored one.
        if(location != null){
            if(m_lastLocation != null){
                Location betterLoc = getReliableLocation(location,m_lastLocation);
                m_lastLocation = betterLoc;
            }else{
                m_lastLocation = location;
            }
        }


    }

    /**
     * An old fix at exactly latitude 0 and longitude 0 counts as invalid and is always replaced.
     * For example, a stored GPS fix survives a later network fix. Any new GPS fix, or a network
     * fix following a network fix, replaces it.
     */
    Location getReliableLocation(Location newLocation, Location oldLoc){
        // keep a valid old fix when the new one is not from GPS and comes from another provider
        if(oldLoc != null
            && (oldLoc.getLatitude() != 0 || oldLoc.getLongitude() != 0)
            && !newLocation.getProvider().equals(LocationManager.GPS_PROVIDER)
            &&  (!newLocation.getProvider().equals(oldLoc.getProvider()))){
            return oldLoc;
        }

        return  newLocation;
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
