/*
 * Single no-argument callback for a denied permission request outcome.
 */
package fourier.milab.ui.utils.permissions.callbacks;

public interface OnPermissionDeniedCallback {
    void onPermissionDenied();
}
