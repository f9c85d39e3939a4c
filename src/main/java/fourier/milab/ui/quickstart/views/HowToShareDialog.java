/*
 * Offers two ways to share an experiment for comparison, through the device app or with a nearby
 * device, and forwards the choice to the listener given to the constructor. Each button checks for
 * a listener first, so a fragment built with the no-argument constructor shows the choices but
 * does nothing on tap. The nearby option's label joins two string resources, and the second is
 * filled with the platform name.
 */
package fourier.milab.ui.quickstart.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fourier.milab.ui.R;

public class HowToShareDialog extends Fragment {
    View mainView;
    ShareToCompareDialogListener mListener;
    LinearLayout mDevicesAppBtn, mNearbyDevicesBtn;

    /**
     * Used when the framework recreates the fragment; no listener is set this way.
     */
    public HowToShareDialog(){
    }

    public HowToShareDialog(ShareToCompareDialogListener listener){
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with container as parent and attachToRoot set to false.
        mainView = inflater.inflate(R.layout.dialog_how_to_share_to_compare,container,false);
        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDevicesAppBtn = (LinearLayout) mainView.findViewById(R.id.device_app_btn);
        mDevicesAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.shareViaDeviceApp();
                }
            }
        });
        mNearbyDevicesBtn = (LinearLayout) mainView.findViewById(R.id.nearby_devices_btn);
        mNearbyDevicesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.shareViaNearbyDevice();
                }
            }
        });
        // to_device_only is a format string whose placeholder takes "Android".
        String str_deviceonly = String.format(getString(R.string.to_device_only),"Android");
        // The label has two lines: the nearby-devices title, then the device-only note.
        String str_nearby = String.format("%s\n%s",getString(R.string.nearby_devices),str_deviceonly);

        // If the label view is missing or setting it fails, the layout's default text stays and no
        // error is raised.
        try{
            TextView nearby_btn_txt = mainView.findViewById(R.id.nearby_btn_txt);
            nearby_btn_txt.setText(str_nearby);
        }catch (Exception e) {
        }
    }
}
