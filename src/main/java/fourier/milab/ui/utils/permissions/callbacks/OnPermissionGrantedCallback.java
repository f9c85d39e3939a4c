/*
 * Single no-argument callback for a granted permission request outcome.
 */
package fourier.milab.ui.utils.permissions.callbacks;

public interface OnPermissionGrantedCallback {
    void onPermissionGranted();
}
