/*
 * Drives the lab screen the way the research screen's "Go to lab" opens it, records a short run,
 * and checks what the add-to-research dialog offers and stores. Research projects are inserted
 * straight into MiLABXDataHandler.Database before the lab opens. The research activity started
 * from the dialog is built by hand with Robolectric, and its drawer is then queried through the
 * empty compose rule. openLab, selectChannels, setRateAndDuration, run, waitForRunEnd, experiment
 * and host come from the LabScreenTest base.
 */
package fourier.milab.ui.quickstart.activity

import android.content.Intent
import android.view.View
import android.widget.Spinner
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.talvatra.lab_mate.EnumExperimentRate
import com.talvatra.standin.Pump
import fourier.milab.ui.R
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler
import fourier.milab.ui.research.activity.MiLABXResearchActivity
import fourier.milab.ui.research.data.EnumExperimentAttachmentType
import fourier.milab.ui.research.data.MiLABXResearch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The lab's add-to-research dialog, with research projects saved as the research screen saves them. */
class LabResearchJobsTest : LabScreenTest() {

    /**
     * An empty compose rule launches nothing itself. It only finds the Compose content of the
     * research activity that the first test later builds with Robolectric.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Inserts a project as the research screen would and narrows the returned row id to Int, the
     * type the lab intent's EXTRA_RESEARCH_ID and the research activity's extra carry.
     */
    private fun saveResearch(title: String) =
        MiLABXDataHandler.Database.insertResearch(MiLABXResearch(researchTitle = title, studentsName = "Dana")).toInt()

    @Test
    fun aRecordedRunAddedWithSaveAndGoToResearchShowsAmongTheProjectsAttachments() {
        // This is the project the lab is opened for. The spinner must preselect it even though the
        // other project is saved after it and listed before it.
        val id = saveResearch("Plant growth")
        // listed first, the newest
        val other = saveResearch("Boiling")
        // as Research's "Go to lab" opens the lab
        openLab(Intent(ApplicationProvider.getApplicationContext(), MiLABXQSMainActivity::class.java)
            .putExtra("EXTRA_FROM_RESEARCH", true).putExtra("EXTRA_RESEARCH_ID", id))
        selectChannels(2)
        setRateAndDuration(EnumExperimentRate.RATE_CODE_10_PER_SECOND, 1)
        // A short recorded run gives the dialog an experiment to attach. waitForRunEnd holds the
        // test until the run has stopped.
        run()
        waitForRunEnd()

        // The button can be clicked here because a project exists. The second test shows it is
        // GONE when there is none.
        host.findViewById<View>(R.id.imageButton_AddToResearch)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Plant growth", dialog.findViewById<Spinner>(R.id.research_spinner)!!.selectedItem)
        dialog.findViewById<View>(R.id.research_save_and_go_to_research_button)!!.performClick()

        // Robolectric records started activities instead of launching them. The intent is read
        // back, checked for the same project id, and its activity is built from it.
        val started = shadowOf(host).nextStartedActivity
        assertEquals(MiLABXResearchActivity::class.java.name, started.component!!.className)
        assertEquals(id, started.getIntExtra(MiLABXResearchActivity.EXTRA_RESEARCH_ID, -1))
        Robolectric.buildActivity(MiLABXResearchActivity::class.java, started).setup()
        val name = experiment().experimentName
        // the drawer's experiments section lists the project's attachments
        compose.onNodeWithContentDescription(host.getString(R.string.research_menu)).performClick()
        compose.onNodeWithText(host.getString(R.string.research_my_experiments)).performClick()
        // Each poll first advances time by Pump.forMillis(100) and then looks for any node showing
        // the run's name. It gives up after 10 000 ms.
        compose.waitUntil(10_000) { Pump.forMillis(100); compose.onAllNodes(hasText(name)).fetchSemanticsNodes().isNotEmpty() }

        // single() fails unless exactly one attachment was stored. For a FROM_DB attachment, path
        // holds the experiment's row id as text, which is parsed back to read its name.
        val attached = MiLABXDataHandler.Database.getResearch(id).attachedExperiments!!.single()
        assertEquals(EnumExperimentAttachmentType.FROM_DB, attached.type)
        assertEquals(name, MiLABXDataHandler.Database.getExperiment(attached.path.toInt()).experimentName)
        // The later project, which was not chosen in the spinner, must get no attachment.
        assertTrue(MiLABXDataHandler.Database.getResearch(other).attachedExperiments.isNullOrEmpty())
    }

    @Test
    fun withNoResearchProjectSavedTheLabHasNoAddToResearchButton() {
        openLab()
        // With no project in the database, the button is taken out of layout (GONE), not merely
        // made invisible.
        assertEquals(View.GONE, host.findViewById<View>(R.id.imageButton_AddToResearch)!!.visibility)
    }
}
