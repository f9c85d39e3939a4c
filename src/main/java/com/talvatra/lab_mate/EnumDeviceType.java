/*
 * Plain device kind constants, with eNotSet as the first ordinal.
 */
package com.talvatra.lab_mate;

public enum EnumDeviceType 
{
	eNotSet, 
	eNonEinstein, 
	eEinstein1,
    eEinstein_2,
    eEinstein_T_2,
    eEinstein_T_3,
    eEinstein_T_3_Pro
}
