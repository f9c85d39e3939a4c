/*
 * Shows peer-to-peer file transfer notifications as rows in a RecyclerView. Rows are added through
 * startNotification, and their progress and status change through an observer that is registered
 * for UpdateP2PReceiveFile in onViewCreated and removed in onDestroy. The adapter and the fragment
 * share one ArrayList, and every change to it is made on the UI thread and followed by
 * notifyDataSetChanged. A transfer that reaches 100 without failing, or a tap on a row's cancel
 * button, removes the row and posts RemoveP2PNotification so other listeners know a row went away.
 */
package fourier.milab.ui.quickstart.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class NotificationsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private NotificationAdapter mAdpater;
    private String mParam1;
    private String mParam2;

    private RecyclerView mNotificationsRV;
    private Activity mActivty;
    /**
     * The adapter holds this same list object, so rows must be added and removed on this list;
     * assigning a new list to the field would leave the adapter showing the old one.
     */
    private ArrayList<SignleNotification> notifications;
    /**
     * Runs on whatever thread posts the event, so the lookup in the list, every list change and
     * adapter refresh are moved to the UI thread. Events that are not a SignleNotification, or
     * whose id is not in the list, are ignored.
     */
    Observer update_notification_observer = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if(arg instanceof SignleNotification) mActivty.runOnUiThread(() -> {
                SignleNotification signleNotification = (SignleNotification) arg;
                for (SignleNotification not : notifications){
                    // Rows are matched by id only; the incoming object is a carrier of new values
                    // and is never added to the list itself.
                    if (not.mNotificationId.equals(signleNotification.mNotificationId)){
                        mActivty.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The status decides what happens. A status other than fail at
                                // progress 100 removes the row, so success at 100 clears it. Fail
                                // at 100 falls to the last branch, which keeps the row and marks
                                // it failed.
                                if (signleNotification.mCurrentProgress == 100 && signleNotification.mStatus != ShareStatus.fail){
                                    // The loop is on the UI thread too, so this Runnable runs at
                                    // once; the break below ends the loop right after the removal,
                                    // so the loop's iterator is not used again.
                                    notifications.remove(not);
                                    // The null payload only signals that a row was removed; it
                                    // does not say which row.
                                    MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.RemoveP2PNotification.toString(),null);
                                }

                                else if (signleNotification.mStatus == ShareStatus.sharing){
                                    not.setStatus(signleNotification.mStatus);
                                    not.setCurrentProgress(signleNotification.mCurrentProgress);
                                }
                                else {
                                    not.setStatus(signleNotification.mStatus);
                                }
                                // A full refresh is used because the removed row's index is not
                                // tracked.
                                mAdpater.notifyDataSetChanged();

                            }
                        });
                        // Only the first row with a matching id is updated; a second row with the
                        // same id keeps its old state.
                        break;
                    }
                }
            });
        }
    };

    /**
     * The constructor Android recreates fragments through; onCreate then takes the activity the
     * fragment is in.
     */
    public NotificationsFragment() {
        this(null);
    }

    /**
     * Keeps the Activity only for runOnUiThread and the divider.
     */
    public NotificationsFragment(Activity activity) {
        mActivty = activity;
        notifications = new ArrayList<>();
        // The adapter exists before any view does, so rows added early are shown once
        // onViewCreated attaches it.
        mAdpater = new NotificationAdapter(notifications);
    }


    /**
     * No arguments bundle is set, so mParam1 and mParam2 stay null for fragments made here.
     */
    public static NotificationsFragment newInstance(Activity activity) {
        NotificationsFragment fragment = new NotificationsFragment(activity);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces whatever the constructor stored with the hosting activity, so the observer and
        // startNotification have an Activity to post to once this has run.
        mActivty = requireActivity();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNotificationsRV = view.findViewById(R.id.notifications_rv);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                mActivty, LinearLayoutManager.VERTICAL);
        // Replaces the divider's default drawable with the app's own line drawable.
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.tensparent_line_divider));
        mNotificationsRV.addItemDecoration(dividerItemDecoration);
        mNotificationsRV.setLayoutManager(lm);
        mNotificationsRV.setAdapter(mAdpater);
        mNotificationsRV.setAnimation(null);

        // Registered after the adapter is attached, so an update can refresh rows at once;
        // onDestroy removes the same observer under the same key.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.UpdateP2PReceiveFile.toString(),update_notification_observer);
    }

    /**
     * Counts hidden rows as well, since visibility never removes an entry from the list.
     */
    public int notificationsSize(){
        return notifications.size();
    }

    /**
     * Posts the addition to the list and the adapter refresh to the UI thread, where the adapter
     * reads the list. Starting a notification twice with the same id creates two rows.
     */
    public void startNotification(String notificationId, String nameOfSharing){
        SignleNotification newNotification = new SignleNotification(notificationId, nameOfSharing);
        mActivty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifications.add(newNotification);
                mAdpater.notifyDataSetChanged();
            }
        });
    }
    /**
     * Adds the caller's object itself, so later changes the caller makes through it show in the
     * row on the next refresh.
     */
    public void startNotification(SignleNotification notification){
        mActivty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifications.add(notification);
                mAdpater.notifyDataSetChanged();
            }
        });
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notification, container, false);
    }

    @Override
    public void onDestroy() {
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.UpdateP2PReceiveFile.toString(), update_notification_observer);
        super.onDestroy();
    }

    public enum ShareStatus {
        sharing, success, fail, sensorNotCompatible
    }

    /**
     * One transfer row. The id matches updates to the row, the name fills the message text, and
     * progress runs from 0 to 100 against the bar's maximum of 100. A new row starts as sharing at
     * 0 and visible.
     */
    public static class SignleNotification{
        private String mNotificationId;
        private String nNameOfSharing;
        private ShareStatus mStatus;
        private int mCurrentProgress;
        private boolean visible = true;

        public SignleNotification(String notificationId, String nameOfSharing) {
            mNotificationId = notificationId;
            nNameOfSharing = nameOfSharing;
            mStatus = ShareStatus.sharing;
            mCurrentProgress  = 0;
        }
        /**
         * Copies id, name, status and progress, but not visible, so the copy is always visible.
         */
        public SignleNotification(SignleNotification ss) {
            mNotificationId = ss.mNotificationId;
            nNameOfSharing  = ss.nNameOfSharing;
            mStatus = ss.mStatus;
            mCurrentProgress  = ss.mCurrentProgress;
        }

        public void setCurrentProgress(int progress){
            mCurrentProgress = progress;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setStatus(ShareStatus status){
            mStatus = status;
        }
        public ShareStatus getStatus(){
            return mStatus;
        }
    }

    /**
     * An inner class so it can use the fragment's context, strings and resources, and so the
     * cancel button can remove rows from the fragment's list.
     */
    public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>{

        private ArrayList<SignleNotification> mNotifications;


        public NotificationAdapter(ArrayList<SignleNotification> notifications) {
            mNotifications = notifications;
        }

        @NonNull
        @Override
        public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View notificationView = inflater.inflate(R.layout.item_notification_view, parent, false);
            NotificationViewHolder notificationViewHolder = new NotificationViewHolder(notificationView);
            return notificationViewHolder;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void onBindViewHolder(@NonNull NotificationAdapter.NotificationViewHolder holder, int position) {
            SignleNotification notification = mNotifications.get(position);
            // A hidden row stays in the list and in getItemCount; only its layout is shrunk to
            // zero width and height.
            if (!notification.isVisible()){
                holder.mLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(0,0));
            }
            // Each of the four statuses sets the message, the progress bar and the background. For
            // example, sharing at 40 shows the sender's name and a visible bar at 40 of 100. The
            // other three statuses hide the bar, and fail and sensorNotCompatible use the error
            // background.
            switch (notification.mStatus){
                case sharing:
                    String messageSharing = String.format(getString(R.string.transferring_experiment_from_name), notification.nNameOfSharing);
                    holder.mMessageTV.setText(messageSharing);
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    holder.mProgressBar.setProgress(notification.mCurrentProgress);
                    holder.mLinearLayout.setBackgroundColor(getResources().getColor(R.color.notification_color));
                    holder.mLinearLayout.setBackground(getResources().getDrawable(R.drawable.notification_background));
                    break;
                case success:
                    // The success message takes no sender name.
                    String message = String.format(getString(R.string.experiment_was_sent_successfully));
                    holder.mMessageTV.setText(message);
                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.mProgressBar.setProgress(notification.mCurrentProgress);
                    holder.mLinearLayout.setBackground(getResources().getDrawable(R.drawable.notification_background));
                    break;
                case fail:
                    String errorMessage = String.format(getString(R.string.an_error_occurred_transferring_from), notification.nNameOfSharing);
                    holder.mMessageTV.setText(errorMessage);
                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.mProgressBar.setProgress(notification.mCurrentProgress);
                    holder.mLinearLayout.setBackground(getResources().getDrawable(R.drawable.notification_error_background));

                    break;
                case sensorNotCompatible:
                    String errorMessageSensor = String.format(getString(R.string.cannot_open_experiment_sensor_not_match_message), notification.nNameOfSharing);
                    holder.mMessageTV.setText(String.format(errorMessageSensor));
                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.mProgressBar.setProgress(notification.mCurrentProgress);
                    holder.mLinearLayout.setBackground(getResources().getDrawable(R.drawable.notification_error_background));
                    break;
            }

            // The listener holds the notification object rather than its position, so it still
            // removes the right row after other rows have moved.
            holder.mCancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifications.remove(notification);
                    MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.RemoveP2PNotification.toString(),null);
                    mAdpater.notifyDataSetChanged();
                }
            });


        }



        @Override
        public int getItemCount() {
            return mNotifications.size();
        }

        class NotificationViewHolder extends RecyclerView.ViewHolder{
            TextView mMessageTV;
            ImageButton mCancelBtn;
            ProgressBar mProgressBar;
            LinearLayout mLinearLayout;


            public NotificationViewHolder(@NonNull View itemView) {
                super(itemView);
                mMessageTV = itemView.findViewById(R.id.notifications_tv);
                mCancelBtn = itemView.findViewById(R.id.cancel_notification);
                mProgressBar = itemView.findViewById(R.id.share_progress_bar);
                // Progress values are percentages, which matches the check for 100 in the update
                // observer.
                mProgressBar.setMax(100);
                mLinearLayout = itemView.findViewById(R.id.notification_layout);

            }
        }
    }


}
