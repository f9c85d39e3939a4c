/*
 * Maps integer battery codes 0 to 4 to named levels, using a lookup table built from values() when
 * the class loads.
 */
package com.talvatra.lab_mate;

import java.util.HashMap;

public enum EnumBatteryLevel 
{
	eBatteryLevelNone(0),
    eBatteryLevelHigh(1),    
    eBatteryLevelMedium(2), 
    eBatteryLevelLow(3), 
    eBatteryLevelEmpty(4);
	
	private final int mBatteryLevel;
	
	EnumBatteryLevel(int batteryLevel)
    {
    	mBatteryLevel=batteryLevel;
    }
	public int getVal()
	{
		return mBatteryLevel;
	}
	/**
	 * Unknown codes, such as 7, find no entry and return eBatteryLevelNone instead of null.
	 */
	public static EnumBatteryLevel toEnum(final int val) {
        EnumBatteryLevel resType = map_intToEnum.get(val);
        return (resType == null) ? eBatteryLevelNone : resType;
    }

    private static final HashMap<Integer, EnumBatteryLevel> map_intToEnum = new HashMap<Integer, EnumBatteryLevel>();
    static
    {
        for (EnumBatteryLevel value : EnumBatteryLevel.values())
        {
            map_intToEnum.put(value.getVal(), value);
        }
    }
}
