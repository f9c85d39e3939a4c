/*
 * Holds, without change after construction, one sensor's report: sensor id, channel and result,
 * the same values onSensorDataReady receives. isOkay is true only when the result equals
 * EnumSensorResult.ok.
 */
package com.talvatra.lab_mate;

class SensorDataReady {
    private final EnumSensors m_SensorId;
    private final int m_SensorChannel;
    private final EnumSensorResult m_result;

    int getSensorChannel() {
        return m_SensorChannel;
    }

    EnumSensors getSensorId() {
        return m_SensorId;
    }

    /**
     * A null result or any status other than ok gives false.
     */
    boolean isOkay() {
        return m_result == EnumSensorResult.ok;
    }

    EnumSensorResult getResult() {
        return m_result;
    }

    SensorDataReady(EnumSensors sensorId, int sensorChannel, EnumSensorResult result) {
        m_SensorId = sensorId;
        m_SensorChannel = sensorChannel;
        m_result = result;
    }
}
