package fourier.milab.ui.quickstart.activity;

import android.widget.EditText;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.standin.Pump;

import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;

import org.junit.Test;

public class LabExploreTest extends LabScreenTest {
    @Test
    public void explore() {
        openLab();
        selectChannels(2);
        ExperimentSharedPreferences.sharedInstance().setSamplingType(1);
        ExperimentSharedPreferences.sharedInstance().setManualSamplingTitle("Volume");
        ExperimentSharedPreferences.sharedInstance().setManualSamplingUnit("ml");
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 60);
        run();
        System.out.println("custom " + run(0).getIsCustomManualSampling() + " edit visible " + host.findViewById(R.id.linearLayout_manualSamplingEdit).getVisibility());
        for (int v = 1; v <= 3; v++) {
            Pump.forMillis(700);
            ((EditText) host.findViewById(R.id.editText_manualSampling_xaxisValue)).setText(String.valueOf(v));
            chart().requireView().findViewById(R.id.manual_grab_button).performClick();
            idle();
        }
        for (MiLABXDataBranch b : run(0).getDataBranches()) { System.out.print("branch " + b.getBranchName(false) + " manual " + b.getManualSensorData().size() + ":"); for (int i = 0; i < b.getManualSensorData().size(); i++) System.out.print(" " + b.getManualSensorData().getAt(i)); System.out.println(); }
        Pump.forMillis(700);
        host.findViewById(R.id.button_calculate_manualSample).performClick();
        Pump.forMillis(1500);
        idle();
        for (MiLABXDataBranch b : run(0).getDataBranches()) { System.out.print("branch " + b.getBranchName(false) + " fit " + b.isCurveFitFunction() + " data " + b.getData().size() + ":"); for (int i = 0; i < b.getData().size(); i++) System.out.print(" " + b.getData().getAt(i)); System.out.println(); }
        System.out.println("calc " + run(0).getCalculatedXvals() + " running " + experiment().getIsRunning());
    }
}
