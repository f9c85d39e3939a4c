/*
 * Each click builds a fresh dialog from the shared input layout, hides its icon, sets the
 * group-name prompt and wires two buttons. The adapter is held only to reach its hosting activity,
 * which supplies strings, the keyboard service and the export call. Continue hands the item's
 * fixed position and the typed text to that activity, then closes the dialog; Cancel closes it
 * without exporting.
 */
package fourier.milab.ui.quickstart.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fourier.milab.ui.R;

/**
 * Click handler for a pager item that asks for a group name and exports the folder at this
 * position.
 */
class QSPagerItemExportListener implements View.OnClickListener {
    /**
     * Used only for its activity field, which hosts the dialog and performs the export.
     */
    final MiLABXQSMainActivity.QSPagerAdapter adapter;
    /**
     * Fixed when the listener is built, so each pager item carries its own folder position.
     */
    final int position;

    QSPagerItemExportListener(final MiLABXQSMainActivity.QSPagerAdapter adapter, final int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(final View view) {
        // A new dialog per click, so no typed text survives from an earlier click.
        final Dialog dialog = new Dialog(adapter.activity);
        // The dialog has no title bar, so the title set below is not shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back closes the dialog without exporting, the same as Cancel.
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_input_custom_view);
        dialog.setTitle(R.string.app_name);
        // The shared input layout has an icon that this prompt does not use.
        dialog.findViewById(R.id.input_icon).setVisibility(View.GONE);
        ((TextView)dialog.findViewById(R.id.input_label)).setText(this.adapter.activity.getString(R.string.what_is_your_groups_name));
        final EditText editText = dialog.findViewById(R.id.input_inputText);
        final Button cancelButton = dialog.findViewById(R.id.input_cancel_b);
        final Button continueButton = dialog.findViewById(R.id.input_create_b);
        continueButton.setText(R.string.dialog_close_connection_while_running_continue_btn);
        ((InputMethodManager)this.adapter.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.adapter.activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                dialog.dismiss();
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // The text is passed as entered; it may be empty.
                final String groupName = editText.getText().toString();
                // Exports first, then dismisses, so the dialog stays up while the export call
                // runs.
                adapter.activity.exportFolder(position, groupName);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
