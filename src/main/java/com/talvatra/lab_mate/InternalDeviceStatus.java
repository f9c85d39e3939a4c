/*
 * Singleton that, on first creation, builds the list of built-in device sensors. The list depends
 * on system features, granted runtime permissions, a Chromebook check and a tablet check.
 * createInstance must run before getInstance returns non-null. Later createInstance calls only
 * replace the context and never rebuild the list, so permissions granted after that first call are
 * not reflected. Each entry gets its sensor info from CSensorsInfo.
 */
package com.talvatra.lab_mate;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

final class InternalDeviceStatus {
    private static InternalDeviceStatus mInstance = null;
    private Context mContext = null;
    private ArrayList<ConnectedSensorParameters> mInternalAttachedSensorsList = new ArrayList<ConnectedSensorParameters>();


    /**
     * The list is populated only in the constructor, that is, on the first call.
     */
    static synchronized InternalDeviceStatus createInstance(Context context)
    {
        if (mInstance==null)
            mInstance = new InternalDeviceStatus(context);
        else
            mInstance.mContext=context;
        return mInstance;
    }

    static synchronized InternalDeviceStatus getInstance()
    {
        return mInstance;
    }


    private InternalDeviceStatus(Context context)
    {
        mContext = context;
        populateInternalSensorsList();
    }

    /**
     * Reads the static instance and returns its list itself, or null before createInstance.
     */
    ArrayList<ConnectedSensorParameters> getInternalSensorList()
    {
        if (mInstance==null)
            return null;
        return mInstance.mInternalAttachedSensorsList;
    }

    private void populateInternalSensorsList()
    {

        boolean bLabMateHasCamera = false;

        boolean hasCameraFeature = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        // A camera counts as present if the package manager reports any camera or camera2 finds a
        // back-facing lens.
        if (hasCameraFeature || isBackCameraConnected())
            bLabMateHasCamera = true;

        // LabmatesHandler's instance must already exist here. setHasCamera is reported even when
        // the camera permission is missing.
        boolean bChromebook = Utils.isChrombook(LabmatesHandler.getInstance().getApplicationContext());
        LabmatesHandler.getInstance().setHasCamera(bLabMateHasCamera);
        boolean EinsteinTabletHasInternalCamera = LabmatesHandler.isEinsteinTablet();

        // Camera and heart rate are added together and need all four conditions: not a Chromebook,
        // a camera, the CAMERA permission, and isEinsteinTablet true.
        if ((!bChromebook) && bLabMateHasCamera && ((ActivityCompat.checkSelfPermission(mContext, permission.CAMERA) == PackageManager.PERMISSION_GRANTED))&& EinsteinTabletHasInternalCamera ) {
                addInternalSensor(EnumSensors.DEVICE_INTERNAL_CAMERA);
                addInternalSensor(EnumSensors.DEVICE_INTERNAL_HEART_RATE);
            }


        boolean hasMIC = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        // Microphone and sound are added together and need both the microphone feature and
        // RECORD_AUDIO.
        if ((hasMIC)
                && ((ActivityCompat.checkSelfPermission(mContext, permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)))
        {
            addInternalSensor(EnumSensors.DEVICE_INTERNAL_MICROPHONE);
            addInternalSensor(EnumSensors.DEVICE_INTERNAL_SOUND);
        }

        // The accelerometer needs only the feature flag, with no permission or platform check.
        boolean hasAccElem = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        if (hasAccElem)
            addInternalSensor(EnumSensors.DEVICE_INTERNAL_ACCELEROMETER);

        boolean hasGPS = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        // Location is skipped on Chromebooks and otherwise needs GPS plus ACCESS_FINE_LOCATION.
        if ((!bChromebook)&& hasGPS &&((ActivityCompat.checkSelfPermission(mContext, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)))
            addInternalSensor(EnumSensors.DEVICE_INTERNAL_LOCATION);
    }

    /**
     * Returns true at the first back-facing lens. Any exception from the camera service, including
     * access errors, gives false.
     */
    private boolean isBackCameraConnected() {
        CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIdList =  cameraManager.getCameraIdList();
            for (String cameraId:cameraIdList)
            {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer cameraDirectionPlace = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                // get can return null, so the null check comes before the unboxing comparison.
                if (cameraDirectionPlace!=null && cameraDirectionPlace == CameraCharacteristics.LENS_FACING_BACK) {
                    return true;
                }
            }
        } catch (Exception exception) {
            return false;
        }
        return false;
    }

    private void addInternalSensor(EnumSensors sensorId) {
        ConnectedSensorParameters ins;

        // Channel and sub-channel are both -1, followed by gain 5, sensitivity 1 and offset 0 in
        // the positions the download header uses.
        ins = new ConnectedSensorParameters(-1, -1, sensorId.getVal(), 5, 1f, 0, null, 0f);
        ins.setSensorInfo(CSensorsInfo.getSensorInfo(sensorId));
        mInternalAttachedSensorsList.add(ins);
    }
}
