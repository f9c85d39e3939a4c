/*
 * Base for sensors whose readings need extra processing: each subclass reports results through
 * getResults and can signal completion through the I_SensorSignals listener set here.
 */
package com.talvatra.lab_mate;

abstract class Sensor_ComplexFamily {

    public abstract SensorValues getResults();
    I_SensorSignals sensorSignalsListener;

    public void setSensorSignalsListener(I_SensorSignals sensorReadyListeners) {
        this.sensorSignalsListener = sensorReadyListeners;
    }


    public static interface I_SensorSignals {
        public void onComplexSensorDataReady(EnumSensors enumSensor, int sensorPortNum, EnumSensorResult result);
    }
}
