/*
 * Static helpers that show the app's dialogs. Each of the read-timeout, modal progress, text popup
 * and transition dialogs is held in a static field, and most also remember the Context they were
 * built with. A repeat show call with the same Context reuses the held dialog, and a different
 * Context makes a new one. The dismiss and hide methods clear these fields, so the next show call
 * builds a fresh dialog. Links in the popups go through MovementCheck, which turns exceptions from
 * link handling into an optional toast.
 */
package fourier.milab.ui.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fourier.milab.ui.R;
import fourier.milab.ui.logger.LoggerEventHandler;

public abstract class DialogUtils {
    private static final String TAG = DialogUtils.class.getName();

    private static AlertDialog dialogReadTimeOut = null;
    private static Context dialogReadTimeOutLastContext = null;
    private static ProgressDialog dialogModalProgress = null;
    private static Context dialogModalProgressLastContext = null;
    private static Dialog textPopupDialog = null;
    private static Dialog dialogTransition = null;
    private static Context dialogTransitionLastContext = null;

    /**
     * The held dialog is reused only when it was built with this exact Context (reference
     * equality), and is then just re-shown if hidden. Otherwise a new dialog replaces the field
     * without dismissing the old one.
     */
    public static void showDialogReadTimeOut(final Context context) {
        if (dialogReadTimeOut != null && (dialogReadTimeOutLastContext != null
                && dialogReadTimeOutLastContext == context)) {
            if (!dialogReadTimeOut.isShowing()) {
                dialogReadTimeOut.show();
            }
            return;
        }
        dialogReadTimeOutLastContext = context;
        Resources res = context.getResources();
        String btnCancel = res.getString(R.string.common_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        // setNegativeButton is called twice on the builder; the second call replaces the first, so
        // the negative button shows common_no and only dismisses.
        builder.setTitle(R.string.common_communication_timeout)
                .setNegativeButton(btnCancel, null)
                .setPositiveButton(R.string.dialog_readTimeout_reconnectBtn, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks the shared LoggerEventHandler to reconnect, then closes the dialog.
                        LoggerEventHandler.sharedInstance().reconnect(true, true);
                        dialog.dismiss();
                    }    
                })
                .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }    
                });
        dialogReadTimeOut = builder.create();
        dialogReadTimeOut.show();
    }

    /**
     * With the same Context, the held dialog is shown again. For any other Context, the old one is
     * dismissed and dropped first so it does not stay attached to the previous window.
     */
    public static void showModalProgressDialog(Context context) {
        if (dialogModalProgress != null && (dialogModalProgressLastContext != null
                && dialogModalProgressLastContext == context)) {
            dialogModalProgress.show();
        } else {
            if (dialogModalProgress != null) {
                dialogModalProgress.dismiss();
                dialogModalProgress = null;
            }
            dialogModalProgressLastContext = context;
            dialogModalProgress = new ProgressDialog(context);
            dialogModalProgress.setCancelable(false);
            dialogModalProgress.setIndeterminate(true);
            dialogModalProgress.show();
            // The content view is set after show() because ProgressDialog builds its own layout
            // when first shown, and that layout would replace a view set earlier.
            dialogModalProgress.setContentView(R.layout.dialog_progress);
        }
    }

    /**
     * Clearing the field means the next showModalProgressDialog builds a new dialog even for the
     * same Context.
     */
    public static void hideModalProgressDialog() {
        if (dialogModalProgress != null) {
            dialogModalProgress.dismiss();
            dialogModalProgress = null;
        }
    }

    /**
     * A new dialog is built on each call and not stored, so dismisstTextPopupDialog cannot close
     * it; the user closes it with the button or by cancelling. The text is parsed as HTML so its
     * links become clickable spans.
     */
    public static void showHtmlTextPopup(Context context, String text, String msgOnException) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_simple_text);
        TextView text1 = (TextView) dialog.findViewById(R.id.tv_dialog_text);
        text1.setTextColor(Color.BLACK);
        text1.setText(Html.fromHtml(text));
        text1.setClickable(true);
        text1.setMovementMethod(new MovementCheck(context, msgOnException));

        View dialogButton = dialog.findViewById(R.id.button1);
        dialogButton.setOnClickListener(new View.OnClickListener() {       
            @Override       
            public void onClick(View v) {                   
                dialog.cancel();
            }       
        });
        dialog.show();
    }

    /**
     * Shows the text as plain text, not HTML. The dialog is stored in textPopupDialog so that
     * dismisstTextPopupDialog can close it, and each call overwrites that field. A non-null
     * listener replaces the default cancel action, so that listener is responsible for closing the
     * popup.
     */
    public static void showTextPopup(Context context, String text, final String msgOnException, View.OnClickListener listener) {
        textPopupDialog = new Dialog(context);
        textPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        textPopupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        textPopupDialog.setCancelable(true);
        textPopupDialog.setContentView(R.layout.dialog_simple_text);
        TextView text1 = (TextView) textPopupDialog.findViewById(R.id.tv_dialog_text);
        text1.setTextColor(Color.BLACK);
        text1.setText(text);
        text1.setClickable(true);
        text1.setMovementMethod(new MovementCheck(context, msgOnException));

        View dialogButton = textPopupDialog.findViewById(R.id.button1);
        if (listener == null) {
            dialogButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {                   
                    // The field is read at click time, so this closes whichever popup the field
                    // holds at that moment.
                    textPopupDialog.cancel();
                }
            });
        } else {
            dialogButton.setOnClickListener(listener);
        }
        textPopupDialog.show();
    }

    public static void dismisstTextPopupDialog() {
        if (textPopupDialog != null) {
            textPopupDialog.dismiss();
            textPopupDialog = null;
        }
    }

    public static Dialog createAlertWithTwoButtons(Context ctx, String title, String message,
                                                   String btn1Description, String btn2Description,
                                                   CustomDialog.DialogListener listener) {
        // Both alert helpers pass false as the sixth argument to CustomDialog.createDialogMessage.
        return CustomDialog.createDialogMessage(ctx, title, message, btn1Description, btn2Description, false, listener);
    }


    public static Dialog createAlertWithOneButton(Context ctx, String title, String message,
                                                  String btnDescription,
                                                  CustomDialog.DialogListener listener) {
        // A null second button label is what makes this the one-button variant.
        return CustomDialog.createDialogMessage(ctx, title, message, btnDescription, null, false, listener);
    }
    /**
     * A new dialog is built when none is held, when no Context is remembered, or when the Context
     * differs. The old one is dismissed first. It uses the full-screen android.R.style.Theme and
     * cannot be cancelled by the user.
     */
    public static void showTransitionDialog(Context context) {
        if (dialogTransition == null || (dialogTransitionLastContext == null) || (dialogTransitionLastContext != context)) {
            if (dialogTransition != null) {
                dialogTransition.dismiss();
            }
            dialogTransition = new Dialog(context, android.R.style.Theme);
            dialogTransition.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogTransition.setCancelable(false);
            dialogTransition.setContentView(R.layout.welcome_layout);

            final ImageView imgAnim = (ImageView) dialogTransition.findViewById(R.id.ivDotsAnim);
            imgAnim.setBackgroundResource(R.drawable.dots_anim);
            // The frame animation is started from a posted Runnable so that start() runs after the
            // view is attached to the window. Starting an AnimationDrawable earlier may leave it
            // on its first frame.
            imgAnim.post(new Runnable() {

                @Override
                public void run() {
                    AnimationDrawable frameAnimation = (AnimationDrawable) imgAnim.getBackground();
                    frameAnimation.start();
                }
            });

            final ImageView imgLoaderAnim = (ImageView) dialogTransition.findViewById(R.id.ivAnim);
            imgLoaderAnim.setBackgroundResource(R.drawable.loader_anim);

            imgLoaderAnim.post(new Runnable() {

                @Override
                public void run() {
                    AnimationDrawable frameAnimation = (AnimationDrawable) imgLoaderAnim.getBackground();
                    frameAnimation.start();
                }
            });
            dialogTransition.show();
        } else {
            dialogTransition.show();
        }
        // The Context is recorded in both branches, after the dialog is shown.
        dialogTransitionLastContext = context;
    }

    /**
     * hide() keeps the dialog and its remembered Context, so a later showTransitionDialog with the
     * same Context simply re-shows it.
     */
    public static void hideTransitionDialog() {
        if (dialogTransition != null) {
            dialogTransition.hide();
        }
    }

    /**
     * Returns true only before the first show or after dismissTransitionDialog. A merely hidden
     * dialog still counts as not dismissed.
     */
    public static boolean isDismissedTransitionDialog() {
        return dialogTransition == null;
    }

    public static void dismissTransitionDialog() {
        if (dialogTransition != null) {
            dialogTransition.dismiss();
            dialogTransition = null;
        }
    }

    /**
     * Link movement method that catches any exception thrown while handling a touch on a link. It
     * shows mMsgOnException as a long toast when that message is non-empty, and reports the event
     * as handled.
     */
    private static class MovementCheck extends LinkMovementMethod {

        private final Context mContext;
        private final String mMsgOnException;

        public MovementCheck(Context context, String msgOnException) {
            super();
            mContext = context;
            mMsgOnException = msgOnException;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            boolean result;
            try {
                result = super.onTouchEvent(widget, buffer, event);
            } catch (Exception e) {
                if (!StringUtils.isEmpty(mMsgOnException)) {
                    Toast.makeText(mContext, mMsgOnException, Toast.LENGTH_LONG).show();
                }
                // Returning true marks the touch as consumed even though the link action failed.
                result = true;
            }
            return result;
        }
    }
}
