/*
 * A fragment that asks for a group name and hands it to a ShareToCompareDialogListener. The
 * continue button is relabeled and the cancel button hidden. Typing enables continue only while
 * the trimmed text is non-empty. Pressing continue shows the export indicator and passes the text
 * to the listener, and onResume hides the indicator again.
 */
package fourier.milab.ui.quickstart.views;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import fourier.milab.ui.R;

public class NameGroupDialog extends Fragment {

    ShareToCompareDialogListener mListener;
    View mainView;

    /**
     * The no-argument form lets the framework recreate the fragment; a listener then has to be
     * supplied through setListener.
     */
    public NameGroupDialog(){
    }

    public NameGroupDialog(ShareToCompareDialogListener listener){
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container without attaching, and the same view is kept for later lookups in the
        // click handler and onResume.
        mainView = inflater.inflate(R.layout.group_name_dialog_layout, container, false);
        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button continueBtn = view.findViewById(R.id.input_create_b);
        continueBtn.setText(R.string.dialog_close_connection_while_running_continue_btn);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator is shown even when no listener is set, and stays visible until
                // onResume hides it.
                mainView.findViewById(R.id.export_indicator).setVisibility(View.VISIBLE);
                if(mListener != null) {
                    // The text is sent as typed, without trimming, even though the enable check
                    // trims it.
                    String groupName = ((EditText)mainView.findViewById(R.id.input_inputText)).getText().toString();
                    mListener.groupNameSelected(groupName);
                }
            }
        });

        Button cancelBtn = view.findViewById(R.id.input_cancel_b);
        cancelBtn.setVisibility(View.GONE);
        EditText input = mainView.findViewById(R.id.input_inputText);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input keeps continue disabled.
                continueBtn.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void setListener(ShareToCompareDialogListener listener){
        mListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainView.findViewById(R.id.export_indicator).setVisibility(View.GONE);
    }
}
