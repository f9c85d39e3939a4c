/*
 * Bundles the granted, denied and rationale callbacks into one listener type.
 */
package fourier.milab.ui.utils.permissions.callbacks;

public interface OnPermissionCallback extends
        OnPermissionGrantedCallback,
        OnPermissionDeniedCallback,
        OnPermissionShowRationaleCallback {
}
