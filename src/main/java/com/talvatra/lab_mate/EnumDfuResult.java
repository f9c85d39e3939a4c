/*
 * Outcome codes for a DFU run: eCompletedOk or five other results.
 */
package com.talvatra.lab_mate;

public enum EnumDfuResult { eCompletedOk,eNotConnectedUsbLogger, eDfuAssetNotFound, eDfuVerificationFailed,eDfuProgramInterrupted,eDfuProgramFailed
}
