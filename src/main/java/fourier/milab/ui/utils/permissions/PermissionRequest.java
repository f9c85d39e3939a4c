package fourier.milab.ui.utils.permissions;

/**
 * A pending permission request, handed to OnPermissionShowRationaleCallback so the handler can
 * explain the permission before the request goes on.
 */
public class PermissionRequest {
}
