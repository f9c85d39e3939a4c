/*
 * Shows a five-row about list: a site link, the boot loader version, the hardware version, the app
 * release name and the firmware version. The three device versions are cached in fields. They are
 * read from the shared LoggerEventHandler when the view is created and on each handshake, and
 * reset to empty strings on communication failure or goodbye. Status arrival, connection-init-ok
 * and a finished Bluetooth connection with an empty device id only redraw the list. Communication
 * and connection listeners are registered in onCreateView and removed in onDestroy with the same
 * event arrays.
 */
package fourier.milabx.settings.general;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.EnumCommFailedReason;

import fourier.milabx.R;
import fourier.milabx.logger.LoggerEventHandler;
import fourier.milabx.settings.SettingsContentFragment;
import fourier.milabx.utils.SystemUtils;

/**
 * Settings About
 *
 */
public class AboutFragment extends SettingsContentFragment implements
        LoggerEventHandler.onHandShakeArrived_Listener,
        LoggerEventHandler.onComFailed_Listener,
        LoggerEventHandler.onGoodByeSent_Listener,
        LoggerEventHandler.onStatusArrived_Listener,
        LoggerEventHandler.onConnectionInitOk_Listener,
        LoggerEventHandler.onConnectionInitFailed_Listener,
        LoggerEventHandler.onBluetoothDeviceConnectionFinished_Listener

{

    static final String TAG = "[ MiLABX ]" + AboutFragment.class.getName();

    /**
     * Connection events this fragment subscribes to; the same array is passed to unregister in
     * onDestroy.
     */
    private LoggerEventHandler.ConnectionEvent[] connectionEvents = {
            LoggerEventHandler.ConnectionEvent.CONNECTION_INIT_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_BLUETOOTH_DEVICE_CONNECTION_FINISHED_EVENT,
            LoggerEventHandler.ConnectionEvent.CONNECTION_CONNECTION_INIT_FAILD_EVENT
    };


    /**
     * Communication events, each answered by one of the handler methods below; also reused for
     * unregistering.
     */
    LoggerEventHandler.LoggerEvent[] communicationEvents = {
            LoggerEventHandler.LoggerEvent.LOGGER_COM_FAILED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_HANDSHAKE_ARRIVED_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_GOODBEY_SENT_EVENT,
            LoggerEventHandler.LoggerEvent.LOGGER_STATUS_ARRIVED_EVENT,
    };

    /**
     * Equals the number of cases in getView's switch, 0 to 4; a higher count would give extra rows
     * whose labels are never set.
     */
    static final int ROWS_NUMBER = 5;
    /**
     * Cached device versions shown in rows 1, 2 and 4; empty until read from LoggerEventHandler
     * and emptied again when the link fails or says goodbye.
     */
    String mBootVersion = "";
    String mHardwareVersion = "";
    String mFirmwareVersion = "";
    /**
     * One adapter for the fragment's whole life, so every event handler can notify it.
     */
    AboutFragmentListAdapter mAdapter = new AboutFragmentListAdapter();
    /**-------------------------------------------------------------------------------------------*/
    /** functions                                                                                  */
    /**-------------------------------------------------------------------------------------------*/

    /**
     * Create new instance with parameters we would like to delivered here
     * Factory Builder
     */
    public static AboutFragment newInstance(String param1, String param2) {
        // Both parameters are ignored; the fragment is built with no arguments.
        final AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    /**
     * Empty Constructor
     */
    public AboutFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Listeners are registered before the first read, so a handshake that arrives later
        // refreshes the cached values.
        LoggerEventHandler.sharedInstance().registerCommunicationListener(this,communicationEvents);
        LoggerEventHandler.sharedInstance().registerConnectionListener(this,connectionEvents);

        /* Fetch Information */
        mBootVersion = LoggerEventHandler.sharedInstance().bootVersion();
        mHardwareVersion = LoggerEventHandler.sharedInstance().hardwareVersion();
        mFirmwareVersion = LoggerEventHandler.sharedInstance().firmWareVersion();

        View view = super.onCreateView(inflater,container,savedInstanceState);

        ListView listView = (ListView) view.findViewById(R.id.listView);
        // The list draws from the cached fields read just above.
        listView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        /* Show details header back button and title */
        final Toolbar detailsToolbar = mActivity.getDetailsToolbar();

        detailsToolbar.findViewById(R.id.main_toolbar_left_button).setVisibility(View.VISIBLE);
        detailsToolbar.findViewById(R.id.main_toolbar_title_layout).setVisibility(View.VISIBLE);

        /* Set the title to the details fragment tool bar */
        mActivity.setTitleForDetailsToolbar(getString(R.string.about));


        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView, using the same arrays.
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this,communicationEvents);
        LoggerEventHandler.sharedInstance().unregisterConnectionListener(this, connectionEvents);
        SystemUtils.GC();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    /**-------------------------------------------------------------------------------------------*/
    /** Events                                                                                     */
    /**-------------------------------------------------------------------------------------------*/

    /**
     * Handshake arrived
     * @param deviceHandShake
     */
    @Override
    public void onHandShakeArrived(CDeviceHandShake deviceHandShake) {

        /* Fetch Information */
        mBootVersion = LoggerEventHandler.sharedInstance().bootVersion();
        // The versions are read again from LoggerEventHandler, not from the deviceHandShake
        // argument, then the list is redrawn.
        mHardwareVersion = LoggerEventHandler.sharedInstance().hardwareVersion();
        mFirmwareVersion = LoggerEventHandler.sharedInstance().firmWareVersion();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Communication failed
     * @param communicationFailedReason
     */
    @Override
    public void onComFailed(EnumCommFailedReason communicationFailedReason) {
        // A failure clears the versions, so the rows show empty text instead of the last device's
        // values.
        mBootVersion = "";
        mHardwareVersion = "";
        mFirmwareVersion = "";
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onGoodByeSent() {

        // Handled like a failure: the cached versions are cleared and the list redrawn.
        mBootVersion = "";
        mHardwareVersion = "";
        mFirmwareVersion = "";
        mAdapter.notifyDataSetChanged();

    }


    @Override
    public void onStatusArrived(CDeviceStatus devicestatus) {

        // Only a redraw; the cached versions stay as they are, while the release row is read again
        // from the package manager.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void ConnectionEvents_ConnectionInitOk(CDeviceStatus deviceStatus) {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Nothing is refreshed when connection init fails.
     */
    @Override
    public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason connectionFailedReason) {

    }

    @Override
    public void onBluetoothDeviceConnectionFinished(String deviceId, boolean reconnect) {
        // Redraws only when deviceId is non-null and empty; a null or non-empty id leaves the list
        // unchanged.
        if (deviceId != null && deviceId.isEmpty() == true) {

            mAdapter.notifyDataSetChanged();
        }
    }

    /**-----------------------------------------------------------------------------------------------------------------------*/
    /** Internal List Adapter                                                                                                 */
    /**-----------------------------------------------------------------------------------------------------------------------*/
    class AboutFragmentListAdapter extends BaseAdapter {

        public AboutFragmentListAdapter() {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and ignores convertView; position 0 uses the about
            // layout, all others the default item layout.
            View v = null;
            try {
                if(position  == 0) {
                    v = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.layout_about_custom_item,null);
                } else
                    v = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.default_item_layout, null);

            }
            catch (Exception ex) {
            }

            TextView titleLabel = (TextView) v.findViewById(R.id.titleLabel);
            TextView detailsLabel = (TextView) v.findViewById(R.id.detailsLabel);

            switch(position) {
                case 0:
                    // Row 0 sets only its details label: the HTML string is rendered, and
                    // LinkMovementMethod with Linkify makes its links tappable.
                    detailsLabel.setText(Html.fromHtml(getResources().getString(R.string.fourier_site_link)));
                    detailsLabel.setMovementMethod(LinkMovementMethod.getInstance());
                    Linkify.addLinks(detailsLabel, Linkify.ALL);
                    break;
                case 1:
                    titleLabel.setText(AboutFragment.this.getResources().getString(R.string.dialog_milabInfo_tv_novaAirBootloaderText));
                    detailsLabel.setText(mBootVersion);
                    break;
                case 2:
                    titleLabel.setText(AboutFragment.this.getResources().getString(R.string.dialog_milabInfo_tv_novaAirhardwareText));
                    detailsLabel.setText(mHardwareVersion);
                    break;
                case 3:
                    titleLabel.setText(AboutFragment.this.getResources().getString(R.string.dialog_milabInfo_tv_versionTextAndValue_release));

                    try {
                        // The release name is the app's versionName from its own package info; on
                        // NameNotFoundException the details label keeps its inflated text.
                        PackageInfo info = getActivity().getApplicationContext().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
                        String releaseName = info.versionName;
                        detailsLabel.setText(releaseName);
                    } catch (PackageManager.NameNotFoundException e) {

                    }
                    break;
                case 4:
                    titleLabel.setText(AboutFragment.this.getResources().getString(R.string.dialog_milabInfo_tv_novaAirFirmwareText));
                    detailsLabel.setText(mFirmwareVersion);
                    break;
            }
            return v;
        }
        @Override
        public long getItemId(int position) {
            // Ids and items are constants; nothing per row is read through them.
            return 0;
        }
        @Override
        public Object getItem(int position) {
            return "";
        }
        @Override
        public int getCount() {
            return AboutFragment.ROWS_NUMBER;
        }
    }

}
