/*
 * Callback that receives the PermissionRequest when a rationale should be shown.
 */
package fourier.milab.ui.utils.permissions.callbacks;

import fourier.milab.ui.utils.permissions.PermissionRequest;

public interface OnPermissionShowRationaleCallback {
    void onPermissionShowRationale(PermissionRequest request);
}
