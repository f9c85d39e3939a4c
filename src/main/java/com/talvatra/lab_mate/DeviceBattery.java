/*
 * Decodes one battery byte into a charging flag, a 0–127 percentage and a coarse level. The level
 * thresholds depend on the connection type that LabmatesHandler reports when the object is built.
 */
package com.talvatra.lab_mate;

import java.io.Serializable;

public class DeviceBattery implements Serializable
{
    static final int HIGH_PERCENTAGE_LEVEL = 85;
    static final int MEDIUM_PERCENTAGE_LEVEL = 70;
    static final int LOW_PERCENTAGE_LEVEL = 55;

    private final boolean m_IsCharging;
    private final EnumBatteryLevel m_Batterylevel;
    private int batteryLevel;
    
    private static final long serialVersionUID = 1L;

    public boolean isCharging() {
        return m_IsCharging;
    }

    public EnumBatteryLevel getBatteryLevel() {
        return m_Batterylevel;
    }

    public int getBatteryPercentageLevel() { return batteryLevel;}


    DeviceBattery(byte batteryLevel)
    {
        // The top bit is the charging flag and the low seven bits are the percentage, so 0xD5
        // gives charging true and a percentage of 0x55 = 85.
        m_IsCharging =  (batteryLevel & 0x80) == 0x80;
        this.batteryLevel =  (batteryLevel & 0x7F);

        if(LabmatesHandler.getInstance().isConnectedToExternalLogger())
        {

            switch(LabmatesHandler.getInstance().getConnectionType()) {
                case eConnectedWithBle:

                    // BLE uses four tiers: above 85 is High, 71–85 Medium, 56–70 Low, and anything
                    // else Empty, so 85 yields Medium.
                    if(this.batteryLevel > HIGH_PERCENTAGE_LEVEL) {
                        m_Batterylevel = EnumBatteryLevel.eBatteryLevelHigh;
                    }
                    else if(this.batteryLevel > MEDIUM_PERCENTAGE_LEVEL && this.batteryLevel <= HIGH_PERCENTAGE_LEVEL) {
                        m_Batterylevel  = EnumBatteryLevel.eBatteryLevelMedium;
                    }
                    else if(this.batteryLevel > LOW_PERCENTAGE_LEVEL && this.batteryLevel <= MEDIUM_PERCENTAGE_LEVEL) {
                        m_Batterylevel  = EnumBatteryLevel.eBatteryLevelLow;
                    }
                    else {
                        m_Batterylevel = EnumBatteryLevel.eBatteryLevelEmpty;
                    }

                    break;
                case eConnectedWithBlueTooth:
                    // Classic Bluetooth uses three tiers: 97 and up is High, below 88 is Low, and
                    // 88–96 is Medium, so Empty never occurs here.
                    if(this.batteryLevel  >= 97) {
                        m_Batterylevel = EnumBatteryLevel.eBatteryLevelHigh;
                    }
                    else if(this.batteryLevel  < 88) {
                        m_Batterylevel = EnumBatteryLevel.eBatteryLevelLow;
                    }
                    else {
                        m_Batterylevel = EnumBatteryLevel.eBatteryLevelMedium;
                    }
                    break;

                default:
                    // Any other connection type reports High whatever the percentage.
                    m_Batterylevel = EnumBatteryLevel.eBatteryLevelHigh;
                    break;
            }
        }
        else
        {
            // Without an external logger the level is always High, while the decoded percentage is
            // still kept.
            m_Batterylevel = EnumBatteryLevel.eBatteryLevelHigh;
        }
    }

}
