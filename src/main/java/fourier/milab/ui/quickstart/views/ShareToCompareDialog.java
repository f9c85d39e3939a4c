/*
 * Runs a four-page wizard in a ViewPager2 that shares one plot of the active experiment: naming a
 * group, choosing how to share, picking a nearby Bluetooth device, and a done page. The pages call
 * back through ShareToCompareDialogListener. Naming a group sends a one-plot copy of the
 * experiment to the database for export. A FinishShareExperimentFromArchive notification that
 * carries an Intent then stores it, adds the mail body and moves to the next page. The stored
 * Intent's files then go either to a system chooser or over BLE to the chosen device, and the send
 * result fills the done page.
 */
package fourier.milab.ui.quickstart.views;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.p2p.BluetoothHandler;
import fourier.milab.ui.p2p.P2PBleManager;
import fourier.milab.ui.p2p.P2PDataHeaderMessage;
import fourier.milab.ui.p2p.P2PPeer;
import fourier.milab.ui.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ShareToCompareDialog extends DialogFragment implements ShareToCompareDialogListener, P2PBleManager.P2PManagerListener {

    int mPlotToShare;
    BluetoothDevice recipientDevice;
    /**
     * Set only by the finish-export observer. The chooser path, the BLE path and both send
     * callbacks read it, so it must arrive before any of them run.
     */
    private Intent intentToShare;


    private StateAdapter mAdapter;
    ViewPager2 viewPager2;
    ProgressBar progressBar;
    ArrayList<Fragment> pages;
    DoneShareToCompareDialog mDoneDialog;
    BluetoothHandler bleHandler;
    P2PBleManager manager;

    private Observer mObserver_FinishShareExperimentFromArchiveNotification = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if( arg instanceof Intent){
                intentToShare = (Intent) arg;
                String nameGroup = intentToShare.getStringExtra("EXTRA_GROUP_NAME");
                String nameSensor = intentToShare.getStringExtra("EXTRA_SENSORS_NAME");
                // Sensor names fill the first placeholder and the group name the second, in the
                // order the string resource expects.
                String bodyText = String.format(getString(R.string.stc_mail_body_text), nameSensor,nameGroup);
                intentToShare.putExtra(Intent.EXTRA_TEXT, bodyText);

                int currentPage = viewPager2.getCurrentItem();
                viewPager2.setCurrentItem(currentPage+1);


            }
        }
    };

    /**
     * The system uses this constructor when it recreates the dialog; the plot then comes from the
     * arguments it restores.
     */
    public ShareToCompareDialog() {
    }

    /**
     * The plot goes in the arguments, which the system gives back to the dialog it recreates.
     */
    public ShareToCompareDialog(int plotToShare) {
        Bundle arguments = new Bundle();
        arguments.putInt("plotToShare", plotToShare);
        setArguments(arguments);
    }

    /**
     * Builds a one-element id array so the copy holds only the chosen plot. The group name is set
     * on the copy's first branch of its first folder and as the experiment name. exportOptions is
     * a static field, so setting it to 1 also affects any export that runs after this one.
     */
    private void exportFolder(int pid, String GroupName) {
        int []pids  = new int[1];
        pids[0] = pid;
        MiLABXExperiment experimentCopy = MiLABXExperiment.copyExperiment(MiLABXDataHandler.AppData.getActiveExperiment(), pids);
        experimentCopy.getFolderAtIndex(0).getBranchAtIndex(0).setShareGroupName(GroupName);
        experimentCopy.setExperimentName(GroupName);
        MiLABXFilePersister.exportOptions = 1;
        experimentCopy.setIsShareToCompare(true);
        MiLABXDataHandler.Database.prepareForExport(experimentCopy);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.export_share_to_compare_main_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws if no arguments were set, so the dialog must be made through the
        // plot constructor or recreated by the system.
        mPlotToShare = requireArguments().getInt("plotToShare");
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.addObserver(MiLABXDataManager.Notifications.FinishShareExperimentFromArchiveNotification.toString(), mObserver_FinishShareExperimentFromArchiveNotification);

        // This manager is passed to the nearby-devices page. onNearbyDeviceSelected replaces the
        // field with the chosen peer's manager.
        manager = new P2PBleManager(getContext());
        manager.addListeners(this);

        pages = new ArrayList<>();
        // The order of the pages is the order of the steps, since goNextStep always moves forward
        // by one page.
        pages.add(new NameGroupDialog(this));
        pages.add(new HowToShareDialog(this));
        pages.add(new NearbyDevicesDialog(this, manager));
        mDoneDialog = new DoneShareToCompareDialog(this);
        pages.add(mDoneDialog);

        mAdapter = new StateAdapter(this);
        viewPager2 = view.findViewById(R.id.share_to_compare_viewpager);
        viewPager2.setAdapter(mAdapter);
        // Swiping is turned off, so only the callbacks can change the page.
        viewPager2.setUserInputEnabled(false);
        progressBar = view.findViewById(R.id.share_progress_bar);
        // The bar runs from 1 to the number of pages; on page index 2 of 4 it shows 3.
        progressBar.setMax(pages.size());
        progressBar.setProgress(1);

        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                progressBar.setProgress(position + 1);

            }
        });
        TextView cancelBtn = view.findViewById(R.id.cancel_share_to_compare_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelClicked();
            }
        });
    }

    @Override
    public void groupNameSelected(String name) {
        // Does not move to the next page; the finish-export observer moves the pager once the
        // Intent arrives.
        exportFolder( mPlotToShare, name);



    }


    @Override
    public void shareViaDeviceApp() {
        dismiss();
        String title = String.format("%s-%s" ,getString(R.string.app_name_milabex), getString(R.string.share_to_compare));
        // On API 30 and later, each file path in EXTRA_STREAM becomes a content URI from the app's
        // ".provider" FileProvider authority. Below 30 the original URIs are sent as they are.
        if (Build.VERSION.SDK_INT >= 30) {
            ArrayList<Uri> filesURI = new ArrayList<>();
            ArrayList<Uri> listCVSUrisToSend = (ArrayList<Uri>)(intentToShare.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            for(Uri sourceCvsUri : listCVSUrisToSend){
                File filePath = new File(sourceCvsUri.getPath());
                Uri contentUri = FileProvider.getUriForFile(getContext(), getActivity().getApplicationContext().getPackageName() + ".provider", filePath);
                filesURI.add(contentUri);

            }
            intentToShare.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesURI);
        }

        // The logo is added to the shared files only when writing it succeeded; otherwise only the
        // data files are sent.
        File logoFile = getLogoFile();
        if (logoFile != null){
            Uri logoUri = null;
            if (Build.VERSION.SDK_INT >= 30){
                logoUri = FileProvider.getUriForFile(getContext(), getActivity().getApplicationContext().getPackageName() + ".provider", logoFile);
            }
            else {
                logoUri = Uri.fromFile(logoFile);
            }
            // On API 30 and later this reads the list already rebuilt above, so the logo joins the
            // content URIs.
            ArrayList<Uri> listCVSUrisToSend = (ArrayList<Uri>)(intentToShare.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            listCVSUrisToSend.add(logoUri);
            intentToShare.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listCVSUrisToSend);
        }


        Intent chooser = Intent.createChooser(intentToShare, title);
        startActivity(chooser);
    }

    /**
     * Writes the logo PNG to the temp folder under local storage on every call, replacing any
     * earlier file. The folder is created first when missing, and if that fails nothing is written
     * and null is returned. Any exception also returns null.
     */
    private File getLogoFile(){
        File logoFile = null;
        try{

            String path = AppUtils.geLocalStoragePath(getActivity()) + File.separator+ "temp" + File.separator ;
            File directory = new File(path);
            if (!directory.exists()){
                if (directory.mkdirs()){
                    Bitmap bitmapLogo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_einstein_logo_blue);
                    logoFile = new File(directory, "einstein_logo.png");
                    FileOutputStream outputStream = new FileOutputStream(logoFile);

                    // PNG is lossless, so Android ignores the quality value of 100.
                    bitmapLogo.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                }
            }
            else {
                Bitmap bitmapLogo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_einstein_logo_blue);
                logoFile = new File(directory, "einstein_logo.png");
                FileOutputStream outputStream = new FileOutputStream(logoFile);

                bitmapLogo.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
            }
        } catch (Exception e){
            logoFile = null;
        }
        return logoFile;

    }

    @Override
    public void shareViaNearbyDevice() {
        // Moves from the how-to-share page to the nearby-devices page.
        goNextStep();

    }

    /**
     * ViewPager2 clamps the index to its last page, so calling this on the done page leaves the
     * pager where it is.
     */
    void goNextStep(){
        int currentPage = viewPager2.getCurrentItem();
        viewPager2.setCurrentItem(currentPage+1);
    }




    @Override
    public void onNearbyDeviceSelected(BluetoothDevice device) {
        recipientDevice = device;
        bleHandler = BluetoothHandler.sharedInstance(getActivity());
        if (bleHandler!= null){
            bleHandler = BluetoothHandler.sharedInstance(getActivity());
            if (bleHandler != null){
                if (this.intentToShare != null){
                    Uri mediaPath = (Uri) this.intentToShare.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
                    String groupName = this.intentToShare.getStringExtra("EXTRA_GROUP_NAME");
                    String dataToSend = this.intentToShare.getStringExtra("EXTRA_SENSOR_DATA");
                    P2PDataHeaderMessage.P2PSensor sensor = null;
                    if (dataToSend != null && !dataToSend.isEmpty()) {
                        // Sensor data is split on "#" and needs at least four fields; "a#b#c#d"
                        // gives the four constructor arguments in that order.
                        String[] sensorData = dataToSend.split("#");
                        sensor = new P2PDataHeaderMessage.P2PSensor(sensorData[0], sensorData[1], sensorData[2], sensorData[3]);
                    }
                    // From here the send results come from the peer's own manager, and onDestroy
                    // removes this dialog from whichever manager the field holds last.
                    manager = bleHandler.getPeer(device).getPeerCentral();
                    manager.addListeners(this);
                    manager.sendFileToDevice(device, mediaPath, groupName, sensor);

                }
            }
        }

    }

    @Override
    public void onDestroy() {

        // Disconnects every peer and clears the list. Exceptions are caught, so the observer and
        // listener cleanup below still run.
        try {
            for (P2PPeer peer: BluetoothHandler.sharedInstance(getActivity()).getAllPeers()) {
                P2PBleManager p2PBleManager = peer.getPeerCentral();
                p2PBleManager.disconnect();
            }
            BluetoothHandler.sharedInstance(getActivity()).clearPeersList();
        } catch (Exception e){
            //Ignore
        }
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.removeObserver(MiLABXDataManager.Notifications.FinishShareExperimentFromArchiveNotification.toString(),mObserver_FinishShareExperimentFromArchiveNotification);
        manager.removeListeners(this);
        super.onDestroy();
    }

    @Override
    public void cancelClicked() {
        dismiss();
    }

    @Override
    public void onSuccessToSendData() {
        // Both results read the group and sensor names from the Intent and the name of the chosen
        // device, then move to the done page.
        String nameOfGtoup = this.intentToShare.getStringExtra("EXTRA_GROUP_NAME");
        String sensorsNames = this.intentToShare.getStringExtra("EXTRA_SENSORS_NAME");
        mDoneDialog.setShareDetails(nameOfGtoup,sensorsNames, recipientDevice.getName(), ShareToCompareStatus.Succeeded);
        goNextStep();

    }

    @Override
    public void onFailedToSendData() {
        String nameOfGtoup = this.intentToShare.getStringExtra("EXTRA_GROUP_NAME");
        String sensorsNames = this.intentToShare.getStringExtra("EXTRA_SENSORS_NAME");
        mDoneDialog.setShareDetails(nameOfGtoup,sensorsNames, recipientDevice.getName(), ShareToCompareStatus.failed);
        goNextStep();

    }

    @Override
    public void updateIdentifier(BluetoothDevice device, String identifier) {

    }

    /**
     * Returns the page instances built in onViewCreated instead of creating new ones.
     */
    class StateAdapter extends FragmentStateAdapter {

        /**
         * Initializes a new {@link FragmentStateAdapter} using the
         * {@link FragmentManager} and {@link Lifecycle} of a {@link FragmentActivity}.
         *
         * @param fragmentActivity the {@link FragmentActivity} hosting this adapter
         */
        public StateAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        /**
         * Initializes a new {@link FragmentStateAdapter} using the
         * {@link FragmentManager} and {@link Lifecycle} of the given {@link Fragment fragment}.
         *
         * @param fragment the {@link Fragment} hosting this adapter
         */
        public StateAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        /**
         * Initializes a new {@link FragmentStateAdapter} using the given
         * {@link FragmentManager} and {@link Lifecycle}.
         *
         * @param fragmentManager the {@link FragmentManager} of the host
         * @param lifecycle       the {@link Lifecycle} of the host
         */
        public StateAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return pages.get(position);
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }

    enum ShareToCompareStatus {
        Succeeded, failed
    }
}
