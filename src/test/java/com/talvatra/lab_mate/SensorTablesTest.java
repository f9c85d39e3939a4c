/*
 * Checks under Robolectric that LabmatesHandler.createInstance loads the sensor tables from the
 * app's assets: once loaded, the temperature sensor has its display name and three units, every
 * named group is present, and release ends the test.
 */
package com.talvatra.lab_mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * A plain Application keeps the app's own application class out of the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SensorTablesTest {

    @Test
    public void createInstanceLoadsTheSensorTablesFromTheAssets() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        LabmatesHandler.createInstance(context);

        // the tables load on a background task
        long deadline = System.currentTimeMillis() + 10000;
        while (CSensorsInfo.getSensorInfo(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C) == null
                || CSensorsInfo.sensorsGroups.size() < CSensorsInfo.groupNames.length) {
            // On timeout the loop only stops; the assertions below then report what is missing.
            if (System.currentTimeMillis() > deadline) {
                break;
            }
            Thread.sleep(20);
            // Runs any work posted to the main looper while waiting.
            shadowOf(Looper.getMainLooper()).idle();
        }

        SensorParameters temperature = LabmatesHandler.getSensorInfo(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C);
        assertNotNull(temperature);
        assertEquals("Temperature −40–140 °C", LabmatesHandler.getStringByResourceName(temperature.getSensorName(),
                context.getResources(), context.getPackageName()));
        assertEquals(Arrays.asList("°C", "°F", "K"),
                CSensorsInfo.getInstance().getUnitsForSensorMeasurement(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C, 0));
        assertEquals(CSensorsInfo.groupNames.length, CSensorsInfo.getInstance().getSensorsGroups().size());
        // Drops the handler so its state does not carry into later tests in the same JVM.
        LabmatesHandler.release();
    }
}
