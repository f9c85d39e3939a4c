package fourier.milabx.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import fourier.milabx.R;

/**
 * Shows the application's notifications over the given screen: an alert as a dialog the user
 * closes, an information as a short toast.
 */
public class NotificationHandler {

    private static NotificationHandler sInstance;

    /**
     * Synchronized so two threads cannot create two instances; the instance itself has no fields.
     */
    public static synchronized NotificationHandler sharedInstance() {
        if (sInstance == null)
            sInstance = new NotificationHandler();
        return sInstance;
    }

    /**
     * @param type      Notification.libui_ALERT or Notification.libui_INFO
     * @param iconResId icon of the alert dialog, 0 for none
     * @param cancelable whether the alert also closes on back or a touch outside it
     * @param onDismiss told when the alert closes; may be null
     */
    public void showApplicationNotification(Activity activity, String message, int type, int iconResId,
                                            boolean cancelable, DialogInterface.OnDismissListener onDismiss) {
        // A missing or finishing screen shows nothing, and onDismiss is then never called.
        if (activity == null || activity.isFinishing())
            return;

        // A toast ignores iconResId, cancelable and onDismiss.
        if (type == Notification.libui_INFO) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            return;
        }

        // Any type other than libui_INFO, including an unknown value, is shown as an alert. The
        // button only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.dialog_Ok_btn, null);
        if (iconResId != 0)
            builder.setIcon(iconResId);
        if (onDismiss != null)
            builder.setOnDismissListener(onDismiss);
        builder.show();
    }
}
