package com.talvatra.lab_mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.talvatra.standin.Pump;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

public class InternalSensorsJobTest extends LoggerJobTest {

    @Test
    public void theTabletsAccelerometerGpsAndSoundAreSampled() {
        PackageManager pm = app.getPackageManager();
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
                    buffer[offset + i] = (short) (i % 2 == 0 ? 1000 : -1000);
                }
                return size;
            }
        });
        startHandler(false);

        CommandParameters_run.CommandParameters_run_builder run = new CommandParameters_run.CommandParameters_run_builder(false, false);
        run.setSamplingTimeParams(EnumSamplingRateUnit.samplesPerSecond, 10, 20);
        run.addSensor(EnumSensors.DEVICE_INTERNAL_ACCELEROMETER, -1, EnumSensorType.internal, 2, view0(), true);
        run.addSensor(EnumSensors.DEVICE_INTERNAL_LOCATION, -1, EnumSensorType.internal, 0, view0(), true);
        run.addSensor(EnumSensors.DEVICE_INTERNAL_SOUND, -1, EnumSensorType.internal, 0, view0(), true);
        run.build();
        assertEquals(EnumSensors.EMPTY, handler.sendRunCmd(run, false, false));

        // the tablet lies flat at a known place
        Pump.forMillis(300);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.807f}).build());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.1f);
        here.setLongitude(34.8f);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);

        assertTrue(Pump.until(() -> events.runEnded || events.samples.get() >= 20, 15000));
        List<float[]> last = events.allBlocks.get(events.allBlocks.size() - 1);
        assertEquals(1.0f, last.get(0)[0], 0.001f);      // Z acceleration in g
        assertEquals(32.1f, last.get(1)[0], 0.001f);     // latitude
        assertEquals(60.0f, last.get(2)[0], 0.5f);       // sound level in dB
    }

    @After
    public void silence() {
        ShadowAudioRecord.clearSource();
    }
}
