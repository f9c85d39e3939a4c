/*
 * Holds one entry of a sensor's subchannel list, pairing a sensor id with its subchannel number, a
 * view index and a displayed flag; SensorParameters.getSubChannel matches getSensorId against a
 * sensor's id and returns that entry's getSubChannelNumber.
 */
package com.talvatra.lab_mate;

import java.io.Serializable;

/**
 * This class contains the sub channel details of one of the possible subchannels of a sensor
 */
public class SensorSubChannelParameters implements Serializable {


    int getSubChannelNumber() {
        return m_SubChannelNumber;
    }

    void setSubChannelNumber(int m_SubChannelNumber) {
        this.m_SubChannelNumber = m_SubChannelNumber;
    }

    void setSensorId(int m_SensorId) {
        this.m_SensorId = m_SensorId;
    }

    public int getSensorId() {
        return m_SensorId;
    }

    void setSensorViewIndex(int m_SensorViewIndex) {
        this.m_SensorViewIndex = m_SensorViewIndex;
    }

    int getSensorViewIndex() {
        return m_SensorViewIndex;
    }

    void setIsSensorDisplayed(boolean m_IsSensorDisplayed) {
        this.m_IsSensorDisplayed = m_IsSensorDisplayed;
    }

    boolean getIsSensorDisplayed() {
        return m_IsSensorDisplayed;
    }

    /**
     * No constructor sets these, so each stays 0 or false until its setter runs.
     */
    private int m_SubChannelNumber;
    private int m_SensorId;
    private int m_SensorViewIndex;
    private boolean m_IsSensorDisplayed;

}
