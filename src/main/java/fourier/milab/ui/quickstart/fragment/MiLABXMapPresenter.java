/*
 * Turns location-service callbacks into text and progress updates on a PresenterView supplied at
 * construction. A location fix dismisses progress and appends one "latitude, longitude" line to
 * the view's existing text. A failure dismisses progress and replaces the text with a message
 * chosen by its fail code. Process-type changes update the progress message. destroy drops the
 * view, and every callback dereferences it, so callbacks must arrive only between construction and
 * destroy.
 */
package fourier.milab.ui.quickstart.fragment;

import android.location.Location;
import android.text.TextUtils;

import fouirer.liblocation.constants.FailType;
import fouirer.liblocation.constants.ProcessType;

public class MiLABXMapPresenter {

    private PresenterView mPresenterView;

    public MiLABXMapPresenter(PresenterView presenterView){
        mPresenterView = presenterView;
    }

    public void destroy(){
        mPresenterView = null;
    }

    public void onLocationChanged(Location location) {
        mPresenterView.dismissProgress();
        setText(location);
    }

    /**
     * Codes are matched against FailType constants and bare integer literals; Java rejects
     * duplicate case labels, so each literal differs from every named constant's value. A code
     * that matches no case leaves the text untouched, though progress is still dismissed.
     */
    public void onLocationFailed(int type) {
        mPresenterView.dismissProgress();

        switch (type) {
            case FailType.TIMEOUT:
                mPresenterView.setText("Couldn't get location, and timeout!");
                break;
            case FailType.PERMISSION_DENIED:
                mPresenterView.setText("Couldn't get location, because user didn't give permission!");
                break;
            case 6:
                mPresenterView.setText("Couldn't display settingsApi dialog!");
                break;
            case FailType.PROVIDERS_NOT_ACTIVATED:
                mPresenterView.setText("Couldn't get location, because user didn't activate providers via settingsApi!");
                break;
            case 5:
                mPresenterView.setText("Couldn't get location, because Google Play Services connection failed!");
                break;
            case 4:
                mPresenterView.setText("Couldn't get location, because Google Play Services not available!");
                break;
            case FailType.NETWORK_NOT_AVAILABLE:
                mPresenterView.setText("Couldn't get location, because network is not accessible!");
                break;
            case FailType.VIEW_DETACHED:
                mPresenterView.setText("Couldn't get location, because in the process view was detached!");
                break;
            case 9:
                mPresenterView.setText("Couldn't get location, because view wasn't sufficient enough to fulfill given configuration!");
                break;
            case FailType.UNKNOWN:
                mPresenterView.setText("Ops! Something went wrong!");
                break;
        }
    }

    /**
     * Codes outside these three cases leave the progress message as it was.
     */
    public void onProcessTypeChanged(int processType) {
        switch (processType) {
            case ProcessType.GETTING_LOCATION_FROM_GPS_PROVIDER:
                mPresenterView.updateProgress("Getting Location from GPS...");
                break;
            case ProcessType.GETTING_LOCATION_FROM_NETWORK_PROVIDER:
                mPresenterView.updateProgress("Getting Location from Network...");
                break;
            case 2:
                mPresenterView.updateProgress("Getting Location from Google Play Services...");
                break;
        }
    }

    /**
     * The new line comes from Double string conversion and is appended rather than replacing, so
     * the view keeps a history of fixes. For example, existing text "1.5, 2.0\n" and a fix at
     * 3.25, 4.0 produce "1.5, 2.0\n3.25, 4.0\n". TextUtils.isEmpty treats a null current text like
     * an empty one, leaving just the new line.
     */
    private void setText(Location location) {
        String currentString;
        String text = location.getLatitude() + ", " + location.getLongitude() + "\n";
        String currentText = mPresenterView.getText();
        if (!TextUtils.isEmpty(currentText)) {
            currentString = currentText + text;
        } else
            currentString = text;
        mPresenterView.setText(currentString);
    }

    /**
     * Implemented by the screen that owns the presenter; getText must return the text currently
     * shown, because setText(Location) appends to it.
     */
    public interface PresenterView {
        void setText(String text);
        String getText();
        void updateProgress(String message);
        void dismissProgress();
    }
}
