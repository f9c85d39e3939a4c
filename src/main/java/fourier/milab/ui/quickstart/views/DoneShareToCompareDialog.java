/*
 * Shows the result of sharing an experiment for comparison. It shows a message built from the
 * group, recipient and sensor names, plus a status line reading success or an error. Callers store
 * the details through setShareDetails or the single setters. The text views are filled only in
 * onResume, so values set earlier appear when the fragment resumes. The close button reports to
 * the listener given to the constructor.
 */
package fourier.milab.ui.quickstart.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fourier.milab.ui.R;

public class DoneShareToCompareDialog extends Fragment {
    View mainView;
    ShareToCompareDialogListener mListener;
    Button cancelBtn;
    /**
     * Names start empty, so an unset name formats as nothing rather than as the word null.
     */
    String mGroupName = "";
    String mSensorName = "";
    String mRecipientName = "";
    TextView messageTV, statusTV;
    /**
     * Set by setShareDetails; onResume switches on it, so it must be set before the fragment
     * resumes.
     */
    ShareToCompareDialog.ShareToCompareStatus mStatus;

    /**
     * Used when the framework recreates the fragment; the listener is only passed to the
     * constructor below.
     */
    public DoneShareToCompareDialog(){
    }

    public DoneShareToCompareDialog(ShareToCompareDialogListener listener){
        this.mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with container as parent and attachToRoot set to false.
        mainView = inflater.inflate(R.layout.dialog_done_share_to_compare,container,false);
        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageTV = mainView.findViewById(R.id.done_share_to_compare_textview);
        statusTV = mainView.findViewById(R.id.status_tv);

        cancelBtn = mainView.findViewById(R.id.close_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is left entirely to the listener passed to the constructor.
                mListener.cancelClicked();
            }
        });
    }

    public void setGroupName(String groupName){
        this.mGroupName = groupName;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The format string takes the group, recipient and sensor names, in that order.
        messageTV.setText(String.format(getString(R.string.share_to_compare_done_message), mGroupName, mRecipientName, mSensorName));
        String str;
        // Any status other than failed, Succeeded included, shows the success text.
        switch (mStatus){
            case Succeeded:
                str = getString(R.string.experiment_was_sent_successfully);
                break;
            case failed:
                str = getString(R.string.an_error_occurred_please_try_again);
                break;
            default:
                str = getString(R.string.experiment_was_sent_successfully);
                break;
        }
        statusTV.setText(str);
    }

    /**
     * Stores all four details at once; they are shown on the next onResume, not right away.
     */
    public void setShareDetails(String groupName, String sensorName, String recipientName, ShareToCompareDialog.ShareToCompareStatus status){
        this.mGroupName = groupName;
        this.mSensorName = sensorName;
        this.mRecipientName = recipientName;
        this.mStatus = status;
    }

    public void setSensorName(String mSensorName) {
        this.mSensorName = mSensorName;
    }
}
