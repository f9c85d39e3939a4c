/*
 * Tests the tablet's own sensors through the logger job harness of LoggerJobTest, which supplies
 * app, events, loggerEvents and the connection and run helpers. The recording test declares
 * accelerometer, GPS and microphone features, grants their permissions and gives each a known
 * input through Robolectric shadows. It selects one measurement of each and runs an experiment at
 * ten samples a second. The last recorded values are then checked. A second test checks that
 * calibration calls are refused when only internal sensors are present. The audio source, set
 * through a static shadow method, is cleared after every test.
 */
package fourier.milab.ui.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.standin.Pump;

import fourier.milab.ui.common.data.SensorData;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

public class InternalSensorsJobTest extends LoggerJobTest {

    @Test
    public void theTabletsAccelerometerGpsAndSoundAreRecorded() {
        PackageManager pm = app.getPackageManager();
        // Features, permissions, the sensor and the GPS provider are all set up before
        // startConnection, so they exist when the connection starts.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the microphone hears a square wave of amplitude 1000: 60 dB
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Samples alternate between +1000 and -1000 by index, and every requested
                    // sample is filled and reported as read.
                    buffer[offset + i] = (short) (i % 2 == 0 ? 1000 : -1000);
                }
                return size;
            }
        });
        startConnection();

        // the connected sensors screen: Z acceleration, latitude and sound level
        select(EnumSensors.DEVICE_INTERNAL_ACCELEROMETER, 2);
        select(EnumSensors.DEVICE_INTERNAL_LOCATION, 0);
        select(EnumSensors.DEVICE_INTERNAL_SOUND, 0);
        // a new experiment: its run folder takes a branch for each selected sensor, in the order
        // the run command lists them
        MiLABXDataHandler.AppData.cleanActiveExperimentData();
        // Cleaning the experiment first means the branches looked up below belong to this run
        // only.
        setup(0, EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        assertTrue(run());

        // the tablet lies flat at a known place
        Pump.forMillis(300);
        // 9.807 m/s² along Z is the reading the run must report as 1.0 g.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.807f}).build());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.1f);
        here.setLongitude(34.8f);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);

        // The run's end is waited for, up to 15 s, before any branch is read.
        assertTrue("run did not end", Pump.until(() -> events.runEnded, 15000));
        SensorData z = branch(EnumSensors.DEVICE_INTERNAL_ACCELEROMETER).getSensorData();
        SensorData latitude = branch(EnumSensors.DEVICE_INTERNAL_LOCATION).getSensorData();
        SensorData sound = branch(EnumSensors.DEVICE_INTERNAL_SOUND).getSensorData();
        // Only the last sample is checked, since the samples recorded before the readings were
        // sent do not hold them.
        assertEquals(1.0f, z.getYAt(z.size() - 1), 0.001f);                 // in g
        assertEquals(32.1f, latitude.getYAt(latitude.size() - 1), 0.001f);
        assertEquals(60.0f, sound.getYAt(sound.size() - 1), 0.5f);           // in dB
    }

    @Test
    public void calibratingATabletSensorWithNoLoggerConnectedChangesNothing() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        startConnection();

        // only the tablet's sensors are there: no logger status to calibrate against
        int channel = connectedSensor(EnumSensors.DEVICE_INTERNAL_ACCELEROMETER).getChannelNumber();
        // Zero calibration returns false and channel calibration returns null when no logger is
        // connected.
        assertFalse(loggerEvents.setZeroCalibration(channel, EnumSensors.DEVICE_INTERNAL_ACCELEROMETER, 1f, 2, 0));
        assertNull(loggerEvents.setChannelCalibration(channel, EnumSensors.DEVICE_INTERNAL_ACCELEROMETER, 0f, 0f, 1f, 1f, 2, 0, System.currentTimeMillis()));
    }

    private void select(EnumSensors sensor, int measurement) {
        ConnectedSensorParameters connected = connectedSensor(sensor);
        // Fails the test at once if the handler refuses the selection; the subchannel is always 0.
        assertTrue(loggerEvents.selectSensor(sensor, connected.getChannelNumber(), measurement, 0));
    }

    @After
    public void silence() {
        // Runs after every test, so a sound source set by one test never reaches the next.
        ShadowAudioRecord.clearSource();
    }
}
