/*
 * Holds the single serial connection the app uses: either a Bluetooth RFCOMM socket it opens
 * itself, or a USB connection and interface handed to it. Opening Bluetooth first closes existing
 * Bluetooth and BLE connections. It then tries an insecure socket and falls back to a secure one,
 * both created by reflection on channel 1. The socket and the current device are read and changed
 * under one lock.
 */
package com.talvatra.lab_mate;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Single instance that opens and closes the serial port connection,
 * either over USB or over a Bluetooth socket.
 */

final class CSerialPort {

    private static CSerialPort m_serialPort;

    private static final String TAG = "com.talvatra.lab_mate.CSerialPort";

    private BluetoothSocket m_BluetoothSocket = null;
    /**
     * Guards m_BluetoothSocket and sCurrentDevice in every Bluetooth method.
     */
    private Object m_BluetoothSocketSync = new Object();
    /**
     * Set only after a successful connect; cleared when a connect fails or the socket is closed.
     */
    private static  BluetoothDevice sCurrentDevice;
    // read write interfaces for USB connection
    private UsbDeviceConnection m_UsbDeviceConnection;
    private UsbInterface m_UsbInterface;
    private static final String METHOD_createRfcommSocket = "createRfcommSocket";
    private static final String METHOD_createInsecureRfcommSocket = "createInsecureRfcommSocket";

    public static synchronized CSerialPort getInstance() {
        if (m_serialPort == null) {
            m_serialPort = new CSerialPort();
        }
        return m_serialPort;
    }




    /**
     * Returns true only when a connected socket was obtained. m_BluetoothSocket is overwritten
     * with the result either way, so after a failed attempt it is null.
     */
    boolean openBlueToothSocket(Context aContext,BluetoothDevice device) {
        synchronized (m_BluetoothSocketSync) {
            LabmatesHandler.getInstance().closeBluetoothAndBleConnections(false);
            m_BluetoothSocket = connectToPairedDevice(aContext, device);
            if(m_BluetoothSocket != null){
                sCurrentDevice = device;
            }else{
                sCurrentDevice = null;
            }
            return m_BluetoothSocket != null;
        }
    }

    /**
     * Closes the input stream, then the output stream, then the socket. Any error ends the
     * sequence silently and leaves the field set. Returns false when a socket existed and true
     * when there was nothing to close.
     */
    boolean closeBluetoothSocket() {
        synchronized (m_BluetoothSocketSync) {
            sCurrentDevice = null;
            if (m_BluetoothSocket != null) {
                try {

                    if (m_BluetoothSocket.getInputStream() != null) {
                        m_BluetoothSocket.getInputStream().close();
                    }

                    if (m_BluetoothSocket.getOutputStream() != null) {
                        m_BluetoothSocket.getOutputStream().close();
                    }


                    m_BluetoothSocket.close();
                    m_BluetoothSocket = null;
                } catch (Throwable ignore) {
                }

                return false;
            }
            return true;
        }
    }

    /**
     * Returns an empty string when no device is connected.
     */
    String getBluetoothDeviceName() {
        synchronized (m_BluetoothSocketSync) {
            if(sCurrentDevice == null ){
                return "";
            }else{
                return sCurrentDevice.getName();
            }
        }
    }


    BluetoothSocket getBluetoothSocket() {
        synchronized (m_BluetoothSocketSync) {
            return m_BluetoothSocket;
        }
    }



    /**
     * Stores the reference only; nothing is opened or closed here.
     */
    void setUsbDeviceConnection(UsbDeviceConnection val) {
        m_UsbDeviceConnection = val;
    }

    UsbDeviceConnection getUsbDeviceConnection() {
        return m_UsbDeviceConnection;
    }


    UsbInterface getUsbInterface() {
        return m_UsbInterface;
    }


    void setUsbInterface(UsbInterface val) {
        m_UsbInterface = val;
    }




    // ----------------------------- bluetooth secure insecure approach ---------------------------------------
    private BluetoothSocket connectToPairedDevice(Context aContext,BluetoothDevice aDevice) {

        // try the insecure socket first, then fall back to the secure one
        BluetoothSocket socket = connectUsingReflection(aContext, aDevice, METHOD_createInsecureRfcommSocket);
        if (socket != null) {
            return socket;
        }

        socket = connectUsingReflection(aContext, aDevice, METHOD_createRfcommSocket);

        if (socket != null) {
            return socket;
        }
        return null;
    }


    /**
     * Looks up the named BluetoothDevice method that takes an int and invokes it with channel 1;
     * any lookup or invoke failure returns null. Discovery is cancelled before connecting, because
     * an active scan slows the connection. A failed connect closes the socket and returns null, so
     * a returned socket is one whose connect() succeeded.
     */
    private BluetoothSocket connectUsingReflection(Context aContext, BluetoothDevice aDevice, String aReflectionMethod) {

        Method method;
        try {
            method = aDevice.getClass().getMethod(aReflectionMethod, new Class[]{int.class});
        } catch (SecurityException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        }

        BluetoothSocket socket = null;
        try {
            socket = (BluetoothSocket) method.invoke(aDevice, 1);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        }

        if (aContext != null) {
            BluetoothManager mManager = (BluetoothManager) aContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mManager != null && mManager.getAdapter() != null) {
                mManager.getAdapter().cancelDiscovery();
            }
        }

        try {
            socket.connect();

            return socket;

        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
            return null;
        }
    }

}
