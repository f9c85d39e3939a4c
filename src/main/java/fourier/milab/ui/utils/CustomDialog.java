package fourier.milab.ui.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import fourier.milab.ui.R;

/**
 * The app's message box (layout dialog_message_custom_view): a title, a message and one or two
 * buttons.
 */
public class CustomDialog {

    public interface DialogListener {
        void onPositiveButton();

        void onNegativeButton();
    }

    /**
     * Builds the dialog without showing it. The first button text is the negative (dismissing)
     * button and the second the positive one, e.g. "No" then "Yes"; a null second text gives the
     * first button alone. Either button closes the dialog and then tells the listener, which may
     * be null.
     */
    public static Dialog createDialogMessage(Context context, String title, String message, String negativeText,
                                             String positiveText, boolean cancelable, final DialogListener listener) {
        final Dialog dialog = new Dialog(context);
        // Removes the system title bar; the layout's own tv_title shows the title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_message_custom_view);
        // When cancelable, the back key closes the dialog without calling either listener method.
        dialog.setCancelable(cancelable);

        TextView titleView = dialog.findViewById(R.id.tv_title);
        TextView messageView = dialog.findViewById(R.id.tv_message);
        Button negativeButton = dialog.findViewById(R.id.btn_negative);
        Button positiveButton = dialog.findViewById(R.id.btn_positive);

        titleView.setText(title);
        // A null or empty title hides the title view instead of leaving a blank line.
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        messageView.setText(message);

        negativeButton.setText(negativeText);
        negativeButton.setOnClickListener(v -> {
            // The dialog is dismissed before the listener runs, so the listener can open another
            // dialog.
            dialog.dismiss();
            if (listener != null)
                listener.onNegativeButton();
        });

        // Without a positive text the button is hidden and gets no click handler.
        if (positiveText == null) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null)
                    listener.onPositiveButton();
            });
        }
        return dialog;
    }
}
