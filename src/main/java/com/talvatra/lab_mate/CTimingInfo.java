package com.talvatra.lab_mate;

/**
 * Links a channel number with one of its digital edges and the time of that edge.
 */

public class CTimingInfo {
    /**
     * Immutable record of an edge on a channel and when it happened, in microseconds.
     */
    private final int m_ChannelNumber;
    private final boolean m_IsRising;
    private final long m_EventTimeInMicroSeconds;


    public CTimingInfo(int aChannelNumber, boolean aIsRising, long aEventTimeInMicroSeconds) {
        m_ChannelNumber = aChannelNumber;
        m_IsRising = aIsRising;
        m_EventTimeInMicroSeconds = aEventTimeInMicroSeconds;
    }


    public int getChannelNumber() {
        return m_ChannelNumber;
    }

    public boolean getIsRising() { return m_IsRising; }


    public long getEventTimeInMicroSeconds() {
        return m_EventTimeInMicroSeconds;
    }
}
