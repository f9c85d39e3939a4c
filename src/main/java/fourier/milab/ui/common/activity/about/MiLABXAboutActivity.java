/*
 * Shows the app version and the connected logger's boot, firmware and hardware versions. setData
 * reads these from the LoggerEventHandler singleton, or shows "unknown" when no logger is
 * connected. The activity registers for handshake and communication-failure events after its views
 * are set up, and unregisters in onDestroy. Each event re-runs setData on the UI thread, so the
 * screen follows connects and disconnects. Back and Close both just finish the activity, and Apply
 * is hidden.
 */
package fourier.milab.ui.common.activity.about;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.EnumCommFailedReason;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.logger.LoggerEventHandler;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.SystemUtils;

public class MiLABXAboutActivity extends MiLABXBaseActivity implements LoggerEventHandler.onHandShakeArrived_Listener  , LoggerEventHandler.onComFailed_Listener {


    TextView textView_BootVersion;
    TextView textView_FWVersion;
    TextView textView_HWVersion;
    TextView textView_MilABXVersion;
    TextView textView_Title;
    ImageButton imageButton_Back;
    ImageButton imageButton_Apply;
    ImageButton imageButton_Close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_milabx_about);

        textView_BootVersion = (TextView)findViewById(R.id.textView_BootVersion);
        textView_FWVersion = (TextView)findViewById(R.id.textView_FWVersion);
        textView_HWVersion = (TextView)findViewById(R.id.textView_HWVersion);

        textView_MilABXVersion = (TextView)findViewById(R.id.textView_MilABXVersion);
        String appVersion = AppUtils.getVersionInfo(this);
        textView_MilABXVersion.setText(appVersion);


        imageButton_Back = (ImageButton)findViewById(R.id.imageButton_Back);
        imageButton_Back.setOnClickListener((View view)  //once the user had pressed Back button
                ->
        {
            finish();   // we back to previous activity without saving anything
        });
        imageButton_Close = (ImageButton)findViewById(R.id.imageButton_Close);
        imageButton_Close.setOnClickListener((View view)  //once the user had pressed Close button
                ->
        {
            finish();   // we back to previous activity without saving anything
        });
        imageButton_Apply=(ImageButton)findViewById(R.id.imageButton_Apply);
        imageButton_Apply.setVisibility(View.GONE);

        textView_Title = (TextView)findViewById(R.id.textView_Title);
        // The title is set from a resource, so it follows the language context supplied in
        // attachBaseContext.
        textView_Title.setText(R.string.about);



        // The screen is filled once with the current state; later changes arrive only through the
        // registered callbacks.
        setData();



        // Registration comes after every text view is assigned, because a callback calls setData,
        // which writes to them.
        LoggerEventHandler.sharedInstance().registerCommunicationListener(this, communicationEvents);
    }

    /**
     * Field initializers run before onCreate, so this array exists when onCreate registers, and
     * the same array is passed again to unregister.
     */
    LoggerEventHandler.LoggerEvent communicationEvents[] = new LoggerEventHandler.LoggerEvent[]
            {
                    LoggerEventHandler.LoggerEvent.LOGGER_HANDSHAKE_ARRIVED_EVENT,
                    LoggerEventHandler.LoggerEvent.LOGGER_COM_FAILED_EVENT,
            };

    @Override
    protected void attachBaseContext(Context newBase) {
        // The passed-in base is not used; the base context is the application instance with the
        // selected language applied, so resources load in that language.
        super.attachBaseContext(Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true));
    }


    void setData()
    {
        if (LoggerEventHandler.sharedInstance().isConnected())
        {
            String fwVersion =LoggerEventHandler.sharedInstance().getFirmWareVersion();
            // A null version leaves the view's current text unchanged, which is either the layout
            // default or an earlier value.
            if (fwVersion!=null)
                textView_FWVersion.setText(fwVersion);
            //Bootloader
            String bootVersion =LoggerEventHandler.sharedInstance().getBootVersion();
            if (bootVersion!=null)
                textView_BootVersion.setText(bootVersion);
            String hwVersion = LoggerEventHandler.sharedInstance().getHardwareVersion_string();
            if (hwVersion!=null)
                textView_HWVersion.setText(hwVersion);
        }
        else
        {
            // When disconnected, all three fields are reset, which clears versions shown by an
            // earlier handshake.
            textView_FWVersion.setText(R.string.unknown);
            textView_BootVersion.setText(R.string.unknown);
            textView_HWVersion.setText(R.string.unknown);

        }  }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering with the same events stops callbacks from reaching this activity after it
        // is destroyed.
        LoggerEventHandler.sharedInstance().unregisterCommunicationListener(this, communicationEvents);

        SystemUtils.GC();
    }

    @Override
    public void onHandShakeArrived(CDeviceHandShake cDeviceHandShake) {
        // Views must be changed on the UI thread; runOnUiThread posts the refresh there, or runs
        // it at once if already on that thread.
        runOnUiThread( () -> setData());

    }

    @Override
    public void onComFailed(EnumCommFailedReason enumCommFailedReason) {
        // setData checks isConnected again, so after a failure the fields show either the current
        // versions or "unknown".
        runOnUiThread( () -> setData());
    }
}
