package fourier.milab.ui.quickstart.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.standin.Pump;

import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LabExploreTest extends LabScreenTest {
    @Test
    public void explore() {
        openLab();
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        run();
        waitForRunEnd();
        // derivative
        applyFunctionFromDrawer(R.string.functionsList_MathematicalFunctions, R.string.functionsList_Derivative);
        Intent request = nextRequest();
        System.out.println("request " + request.getComponent().getShortClassName() + " " + request.getExtras());
        ActivityController<? extends Activity> c = org.robolectric.Robolectric.buildActivity(classOf(request), request).setup();
        c.get().findViewById(R.id.imageButton_Apply).performClick();
        returnResult(c.get(), request);
        Pump.until(() -> run(0).getDataBranches().size() > 1, 10000);
        idle();
        for (MiLABXDataBranch b : run(0).getDataBranches()) System.out.println("branch " + b.getBranchName(false) + " " + b.getData().size());
        System.out.println("chart sets " + chart().getChart().getLineData().getDataSetCount());
        // error bar percentage
        applyFunctionFromDrawer(R.string.functionsList_ErrorBar, R.string.functionsList_Error_Bar_Percentage);
        request = nextRequest();
        System.out.println("request " + request.getComponent().getShortClassName());
        c = org.robolectric.Robolectric.buildActivity(classOf(request), request).setup();
        ((EditText) c.get().findViewById(R.id.editTextErrorBarPercentageA)).setText("5");
        ((EditText) c.get().findViewById(R.id.editTextErrorBarPercentageB)).setText("5");
        c.get().findViewById(R.id.imageButton_Apply).performClick();
        returnResult(c.get(), request);
        Pump.forMillis(2000);
        idle();
        for (MiLABXDataBranch b : run(0).getDataBranches()) System.out.println("branch " + b.getBranchName(false) + " " + b.getData().size() + " eb " + b.isErrorBarFunction());
        System.out.println("chart sets " + chart().getChart().getLineData().getDataSetCount());
        for (int i = 0; i < 21; i += 5) System.out.print(run(0).getBranchAtIndex(3).getData().getAt(i) + " ");
        System.out.println();
        // FFT
        placeCursor(0, 0);
        placeCursor(0, 16);
        applyFunctionFromDrawer(R.string.functionsList_FFT, R.string.functionsList_FourierTransform);
        Pump.forMillis(2000);
        idle();
        System.out.println("fft branches " + run(0).getFftBranches().size());
        fourier.milab.ui.quickstart.fragment.MiLABXQSContentFragment page = host.getCurrentPage();
        for (androidx.fragment.app.Fragment f : page.getChildFragmentManager().getFragments()) { System.out.println("child " + f); for (androidx.fragment.app.Fragment g : f.getChildFragmentManager().getFragments()) System.out.println("  grandchild " + g); }
        fourier.libui.slidetab.PagerSlidingTabStrip strip = page.requireView().findViewById(R.id.chart_menu_navigation);
        System.out.println("strip " + LabJobsTest.texts(strip));
        System.out.println("dialog " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
    }
}
