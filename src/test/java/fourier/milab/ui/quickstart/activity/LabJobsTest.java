package fourier.milab.ui.quickstart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.standin.Pump;

import fourier.milab.ui.R;

import org.junit.Test;

public class LabJobsTest extends LabScreenTest {

    @Test
    public void twoSelectedSensorsShowOnTheGraph() {
        openLab();
        selectChannels(1, 2);

        assertEquals(2, run(0).getDataBranches().size());
        assertEquals(2, chart().getChart().getLineData().getDataSetCount());
    }

    @Test
    public void aRunShowsItsSamplesAndEndsByItself() {
        openLab();
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2);
        run();
        waitForRunEnd();

        // 2 s at 10 a second, the sample at 0 s included
        assertEquals(21, run(0).getBranchAtIndex(0).getData().size());
        assertEquals(21, chart().getChart().getLineData().getDataSetByIndex(0).getEntryCount());
        assertFalse(host.findViewById(R.id.imageButton_ExperimentRun).isSelected());
    }
}
