/*
 * Names three USB connection states, with no values attached.
 */
package com.talvatra.lab_mate;

public enum EnumUSBConnectionType {
    en_usbNoConnectType,
    en_usbInternalType,
    en_usbExternalType
}
