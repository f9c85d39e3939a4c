/*
 * Receives internal sensor data as float-array bundles with a sensor count, and experiment end.
 */
package com.talvatra.lab_mate;

import java.util.ArrayList;

public interface I_InternalSensorsInterface {
    void onInternalSensorsDataPacketArrived(ArrayList<float[]> receivedSensorsDataBundles, int amountOfSensors);
    void onInternalSensorsExperimentEnded();
}
