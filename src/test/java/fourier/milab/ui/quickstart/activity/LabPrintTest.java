package fourier.milab.ui.quickstart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.standin.Pump;

import fourier.milab.ui.R;
import fourier.milab.ui.common.activity.print.MiLABXPrintActivity;
import fourier.milab.ui.utils.Print.StandInPrintService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A recorded run printed from the lab's drawer: the print screen makes the PDF of the chosen
 * parts and hands it to the print service.
 */
@Config(shadows = StandInPrintService.class)
public class LabPrintTest extends LabScreenTest {

    MiLABXPrintActivity printScreen;

    /** Records a run of the rising voltage at 10 samples a second and opens the print screen from the drawer. */
    void recordAndOpenPrintScreen(int seconds) {
        // printed is static and outlives a test, so a file left by an earlier test would satisfy
        // the wait at 120 or fail the assertNull at 155.
        StandInPrintService.printed = null;
        openLab();
        selectChannels(2);
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, seconds);
        run();
        waitForRunEnd();
        ((NavigationView) host.findViewById(R.id.left_nav_view)).getMenu().performIdentifierAction(R.id.nav_print, 0);
        // The drawer action only records the start intent, so the test builds the print screen
        // itself from that same intent to give it the run's extras.
        printScreen = Robolectric.buildActivity(MiLABXPrintActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Lets the print screen finish the work it posted to the main looper before fields are
        // typed into.
        idle();
    }

    void type(int id, String text) {
        ((EditText) printScreen.findViewById(id)).setText(text);
    }

    void print() {
        printScreen.findViewById(R.id.print_ok_btn).performClick();
        // Runs what the OK click posted, such as a toast or the start of the PDF work.
        idle();
    }

    @Test
    public void theChosenRowsAndTheGraphArePrinted() throws Exception {
        recordAndOpenPrintScreen(2);
        // Two seconds at 10 samples a second gives 21 samples, at 0.0, 0.1 and up to 2.0 s,
        // counting both ends.
        assertEquals("21", ((TextView) printScreen.findViewById(R.id.print_measurement_number_tv)).getText().toString());

        type(R.id.print_table_from_et, "3");
        type(R.id.print_table_to_et, "7");
        print();

        // The file shows up later than the click, so this polls for up to 20 s rather than
        // checking once.
        assertTrue("nothing printed", Pump.until(() -> StandInPrintService.printed != null, 20000));
        idle();
        // No toast means the range 3 to 7 passed the print screen's checks.
        assertNull(ShadowToast.getTextOfLatestToast());
        PdfReader pdf = new PdfReader(StandInPrintService.printed.getPath());
        // One page per chosen part, the table first and the graph second, as the next assertions
        // read them.
        assertEquals(2, pdf.getNumberOfPages());
        // rows 3 to 7 are the samples at 0.2 s to 0.6 s
        String table = new PdfTextExtractor(pdf).getTextFromPage(1);
        assertTrue(table, table.contains("0.200") && table.contains("0.600"));
        // Rows 2 and 8 must be left out, so the range's ends are kept as given.
        assertFalse(table, table.contains("0.100") || table.contains("0.700"));
        String graph = new PdfTextExtractor(pdf).getTextFromPage(2);
        // The graph page must carry the chart's own x-axis name, trimmed of surrounding spaces,
        // and the sensor's "Voltage" label.
        assertTrue(graph, graph.contains(chart().getChart().getXAxis().getAxisName().trim()) && graph.contains("Voltage"));
    }

    @Test
    public void aWrongRangeIsRefusedAndNothingChosenFails() {
        recordAndOpenPrintScreen(1);
        String wrong = printScreen.getString(R.string.common_wrong_input_value);

        // rows 5 to 3, then 1 to 12 of the 11 samples
        type(R.id.print_table_from_et, "5");
        type(R.id.print_table_to_et, "3");
        print();
        assertEquals(wrong, ShadowToast.getTextOfLatestToast());
        // Clears the first toast so the next assertion can only pass on a new one.
        ShadowToast.reset();
        type(R.id.print_table_from_et, "1");
        type(R.id.print_table_to_et, "12");
        print();
        assertEquals(wrong, ShadowToast.getTextOfLatestToast());

        // no part chosen: the PDF has no page
        ((CheckBox) printScreen.findViewById(R.id.print_graph_checkbox)).setChecked(false);
        ((CheckBox) printScreen.findViewById(R.id.print_table_checkbox)).setChecked(false);
        print();
        String failed = printScreen.getString(R.string.print_failed);
        // The failure toast comes once the empty PDF has been made, so it is polled for.
        assertTrue("no failure message", Pump.until(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // The empty PDF never reaches the print service.
        assertNull(StandInPrintService.printed);
    }
}
