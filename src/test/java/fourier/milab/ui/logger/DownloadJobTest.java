package fourier.milab.ui.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.standin.Pump;

import fourier.milab.ui.common.data.SensorData;

import org.junit.Test;

public class DownloadJobTest extends LoggerJobTest {

    @Test
    public void anOfflineRunIsDownloadedWithALostPacketSentAgain() {
        // the reading rises by one each sample
        bleLogger("LMII-0007").loseDownloadPacketOnce(4)
                .sensor(1, EnumSensors.EN_LIGHT_600_LUX.getVal(), false, t -> 100 + (int) Math.round(t * 100));
        connectBle("LMII-0007");
        // 100 a second over BLE: the logger records the run, then the app downloads it
        setup(0, EnumExperimentRate.RATE_CODE_100_PER_SECOND, 2);

        assertTrue(run());

        assertTrue("download did not end", Pump.until(() -> events.downloadEnded, 20000));
        // packet 4 went missing once: the app asked for the rest again from there
        assertEquals(1, logger.getReceivedCommands().stream().filter("E2"::equals).count());
        // 201 samples asked, kept in whole packets of 4
        SensorData data = branch(EnumSensors.EN_LIGHT_600_LUX).getSensorData();
        // 201 samples in packets of 4 need 51 packets: 51 × 4 = 204.
        assertEquals(204, data.size());
        for (int i = 1; i < 204; i++) {
            // At 100 a second, sample i lies at i × 0.01 s; sample 100 is at 1.0 s.
            assertEquals("time of sample " + i, i * 0.01f, data.getXAt(i), 1e-4);
            assertTrue("samples out of order at " + i, data.getYAt(i) > data.getYAt(i - 1));
        }
    }
}
