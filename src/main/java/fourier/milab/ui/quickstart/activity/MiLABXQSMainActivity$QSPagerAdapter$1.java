package fourier.milab.ui.quickstart.activity;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fourier.milab.ui.R;

/**
 * Click handler for a pager item that asks for a group name and exports the folder at this
 * position.
 */
class MiLABXQSMainActivity$QSPagerAdapter$1 implements View.OnClickListener {
    final MiLABXQSMainActivity.QSPagerAdapter adapter;
    final int position;

    MiLABXQSMainActivity$QSPagerAdapter$1(final MiLABXQSMainActivity.QSPagerAdapter adapter, final int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(final View view) {
        final Dialog dialog = new Dialog(adapter.activity);
        // Feature 1 removes the dialog's title bar, so the title set below is not shown.
        dialog.requestWindowFeature(1);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_input_custom_view);
        dialog.setTitle(R.string.app_name);
        ((ImageView)dialog.findViewById(R.id.input_icon)).setVisibility(8);
        ((TextView)dialog.findViewById(R.id.input_label)).setText(this.adapter.activity.getString(R.string.what_is_your_groups_name));
        final EditText editText = (EditText)dialog.findViewById(R.id.input_inputText);
        final Button button = (Button)dialog.findViewById(R.id.input_cancel_b);
        final Button button2 = (Button)dialog.findViewById(R.id.input_create_b);
        button2.setText(R.string.dialog_close_connection_while_running_continue_btn);
        ((InputMethodManager)this.adapter.activity.getSystemService("input_method")).hideSoftInputFromWindow(this.adapter.activity.getWindow().getDecorView().getWindowToken(), 1);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                dialog.dismiss();
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // The text is passed as entered; it may be empty.
                final String string = editText.getText().toString();
                // Exports first, then dismisses, so the dialog stays up while the export call
                // runs.
                adapter.activity.exportFolder(position, string);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
