/*
 * Plain constants naming run modes, from normal to calibration.
 */
package com.talvatra.lab_mate;

public enum EnumRunMode
{
	en_runNormal,
	en_runSemiOffline,
	en_runOffline,
	en_snapshot,
	en_download,
	en_runOnlyInternal,
	en_runCalibration
}
