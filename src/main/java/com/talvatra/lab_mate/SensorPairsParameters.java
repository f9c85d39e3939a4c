/*
 * Ties a sensor id and sub-channel to a view index and a displayed flag. All four fields start at
 * 0 or false until set. getViewAsArrayList wraps the view index in a list of shorts.
 */
package com.talvatra.lab_mate;

import java.io.Serializable;
import java.util.ArrayList;

public class SensorPairsParameters implements Serializable {
    private int m_SensorId;
    private int m_SubChannelNumber;
    private int m_SensorViewIndex;
    private boolean m_IsSensorDisplayed;

    int getSubChannelNumber() {
        return m_SubChannelNumber;
    }
    void setSubChannelNumber(int nSubChannelNumber) {
        m_SubChannelNumber = nSubChannelNumber;
    }
    void setSensorId(int sensorId) {
        m_SensorId = sensorId;
    }

    public int getSensorId() {
        return m_SensorId;
    }

    public void setSensorViewIndex(int ViewIndex) {
        m_SensorViewIndex = ViewIndex;
    }

    public int getSensorViewIndex() {
        return m_SensorViewIndex;
    }

    /**
     * Builds a new one-element list on each call. The cast to short wraps values outside its
     * range, so a view index of 40000 becomes -25536.
     */
    public ArrayList<Short> getViewAsArrayList() {
        ArrayList<Short> shortArrayList;
        shortArrayList = new ArrayList<>();
        shortArrayList.add((short)m_SensorViewIndex);
        return shortArrayList;
    }

    public void setIsSensorDisplayed(boolean m_IsSensorDisplayed) {
        this.m_IsSensorDisplayed = m_IsSensorDisplayed;
    }

    public boolean getIsSensorDisplayed() {
        return m_IsSensorDisplayed;
    }
}
