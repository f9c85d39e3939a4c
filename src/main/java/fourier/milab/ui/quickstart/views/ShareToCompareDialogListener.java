/*
 * Callbacks the share-to-compare pages use to report the user's choices to the hosting dialog.
 */
package fourier.milab.ui.quickstart.views;

import android.bluetooth.BluetoothDevice;

public interface ShareToCompareDialogListener {
    void groupNameSelected(String groupName);

    void shareViaDeviceApp();

    void shareViaNearbyDevice();

    void cancelClicked();

    void onNearbyDeviceSelected(BluetoothDevice device);

}
