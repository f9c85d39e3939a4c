/*
 * Walks the research screens as a user would. Each test opens them from Home's research tile,
 * types into fields, presses controls found by their shown text, and then checks what
 * MiLABXDataHandler.Database holds or which intents the activity started. Every Compose lookup
 * waits through waitFor, which runs up to 100 ms of main-looper work between checks and fails
 * after 10 seconds, because controls stay disabled while data loads. Projects and saved
 * experiments are seeded straight into the database before the screen opens. The scenario is kept
 * in a field so that close() can end it after each test, and FileProvider's static cache is
 * cleared before and after every test.
 */
package fourier.milab.ui.research

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.view.View
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import fourier.milab.ui.MiLABXHomeActivity
import fourier.milab.ui.R
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity
import fourier.milab.ui.research.activity.MiLABXResearchActivity
import fourier.milab.ui.research.data.EnumExperimentAttachmentType
import fourier.milab.ui.research.data.EnumVariableType
import fourier.milab.ui.research.data.MiLABXResearch
import fourier.milab.ui.research.data.MiLABXResearchVariable
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MiLABXResearchScreensTest {

    /**
     * The rule launches nothing. Activities come from Robolectric or ActivityScenario, and the
     * rule only queries their Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Set only by openFromHome. It stays null in a test that never opens the screen, which close()
     * tolerates through the safe call.
     */
    private var scenario: ActivityScenario<MiLABXResearchActivity>? = null

    /**
     * Running this before each test as well as after it also clears a cache left by any other test
     * class run in the same process.
     */
    @Before
    @After
    fun forgetFileProviderRoots() {
        // FileProvider keeps each authority's roots in a static map, which would keep the data folder of an
        // earlier test (Robolectric gives each test its own).
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After
    fun close() {
        scenario?.close()
    }

    private fun text(id: Int) = context.getString(id)

    /**
     * compose.waitUntil re-runs the block until it returns true. Each run first lets up to 100 ms
     * of queued main-thread work go through, so loading and saving can advance between checks.
     */
    private fun waitFor(condition: () -> Boolean) {
        compose.waitUntil(10_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            condition()
        }
    }

    private fun waitForText(id: Int) = waitForText(text(id))

    /**
     * Returns the first match instead of using onNodeWithText, which fails when several nodes show
     * the same text, such as a title in both a field and a list.
     */
    private fun waitForText(value: String): SemanticsNodeInteraction {
        waitFor { compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(value)[0]
    }

    /** Clicks the enabled control showing the text, once there is one (buttons are off while data loads). */
    private fun click(value: String) {
        // Requiring isEnabled as well as the text keeps the click from landing on a button that is
        // still off while data loads.
        val node = hasText(value) and isEnabled()
        waitFor { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        val target = compose.onAllNodes(node)[0]
        // a control further down a scrolling page is brought into view first
        runCatching { target.performScrollTo() }
        target.performClick()
    }

    private fun click(id: Int) = click(text(id))

    /**
     * Returns the index-th node that accepts text input, in tree order. field(0) is therefore the
     * first input of whatever step is shown, and indices change when the step changes.
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    /** The research screen as a user reaches it: Home's research tile. */
    private fun openFromHome() {
        // Home's tile click only records an intent. It is checked to target the research activity
        // and then launched through ActivityScenario, so later steps can reach the activity.
        val home = Robolectric.buildActivity(MiLABXHomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.layout_research)!!.performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(MiLABXResearchActivity::class.java.name, intent.component!!.className)
        scenario = ActivityScenario.launch(intent)
    }

    /** Opens a saved research from the start screen's list and goes to its last step. */
    private fun openSavedResearch(title: String) {
        openFromHome()
        // Clicking the title in the start screen's list loads that project. The title label
        // appears once its form is up.
        click(title)
        waitForText(R.string.research_title_label)
        goToFinishStep()
    }

    /**
     * Seeds a project with intro and plan filled in: one variable of each type and one material.
     * It returns the row id. The print test looks for these same values in the PDF.
     */
    private fun seedResearch(title: String): Int = MiLABXDataHandler.Database.insertResearch(
        MiLABXResearch(
            researchTitle = title,
            studentsName = "Dana",
            researchQuestion = "Do plants grow faster in light?",
            hypothesis = "They grow faster",
            researchVariables = listOf(
                MiLABXResearchVariable(EnumVariableType.INDEPENDENT, "Light"),
                MiLABXResearchVariable(EnumVariableType.DEPENDENT, "Height"),
                MiLABXResearchVariable(EnumVariableType.CONSTANT, "Water")
            ),
            materials = listOf("Lamp")
        )
    ).toInt()

    private fun goToFinishStep() {
        // The drawer opens from the icon found by its content description. Its finish-step entry
        // is then clicked like any other control.
        compose.onNodeWithContentDescription(text(R.string.research_menu)).performClick()
        click(R.string.research_step_finish)
        // Waiting for this page title confirms that the step changed before the caller goes on.
        waitForText(R.string.research_print_page_title)
    }

    /**
     * Runs on the main thread through onActivity and drains ShadowActivity's queue of started
     * intents. Each call removes what it returns, so a later call sees only intents started after
     * it.
     */
    private fun startedActivities(): List<Intent> {
        val intents = mutableListOf<Intent>()
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            // nextStartedActivity gives null once the queue is empty, and the elvis break then
            // ends the loop.
            while (true) intents += shadow.nextStartedActivity ?: break
        }
        return intents
    }

    @Test
    fun createResearchThroughIntroAndPlanThenSaveAndFindItInTheList() {
        openFromHome()
        click(R.string.research_new_research_button)
        // A new project opens with a help dialog that has to be closed before the intro's fields
        // can be used.
        waitForText(R.string.research_ainstein_help_message)
        click("Close")

        // the introduction refuses to go on without a title and the students' names
        click(R.string.research_next_button)
        // Pressing next with both fields empty raises this message. Its Ok has to be dismissed
        // before typing.
        waitForText(R.string.research_intro_required_message)
        click("Ok")
        // field 0 takes the title and field 1 the students' names. The saved studentsName and the
        // title shown in the list confirm this order.
        field(0).performTextInput("Plant growth")
        field(1).performTextInput("Dana and Ben")
        click(R.string.research_next_button)
        waitForText(R.string.research_add_variable)

        // The variables step starts with one input. add_variable adds a second, and the saved
        // INDEPENDENT variables must come back in the order they were typed.
        field(0).performTextInput("Light hours")
        compose.onAllNodesWithText(text(R.string.research_add_variable))[0].performClick()
        field(1).performTextInput("Lamp colour")
        click(R.string.research_next_button)
        waitForText(R.string.research_print_page_title)

        field(0).performTextInput("Lamp")
        click(R.string.research_add_material)
        field(1).performTextInput("Pot")
        // "Go to lab" saves the project. waitFor notices the save by the saved list no longer
        // being empty.
        click(R.string.research_go_to_lab_button)
        waitFor { MiLABXDataHandler.Database.getAllResearch().isNotEmpty() }

        // single() also proves that exactly one row was written, not one per step.
        val saved = MiLABXDataHandler.Database.getAllResearch().single()
        assertEquals("Dana and Ben", saved.studentsName)
        assertEquals(listOf("Lamp", "Pot"), saved.materials)
        assertEquals(listOf("Light hours", "Lamp colour"),
            saved.researchVariables!!.filter { it.type == EnumVariableType.INDEPENDENT }.map { it.name })

        // Back at the start step, the new project's title has to appear in the saved list.
        compose.onNodeWithContentDescription(text(R.string.research_menu)).performClick()
        click(R.string.research_step_start)
        waitForText("Plant growth")
    }

    @Test
    fun loadSavedResearchFromTheListAndEditIt() {
        // Editing a loaded project must update its row rather than add another one. The title
        // changes, and the row count stays at 1.
        val id = seedResearch("Boiling")
        openFromHome()
        click("Boiling")
        waitForText(R.string.research_title_label)
        // Replacement clears "Boiling" first, so the stored title becomes exactly "Boiling water".
        field(0).performTextReplacement("Boiling water")
        goToFinishStep()
        click(R.string.research_go_to_lab_button)

        waitFor { MiLABXDataHandler.Database.getResearch(id).researchTitle == "Boiling water" }
        assertEquals(1, MiLABXDataHandler.Database.getAllResearch().size)
    }

    @Test
    fun deleteSavedResearchFromTheList() {
        seedResearch("Boiling")
        openFromHome()
        waitForText("Boiling")
        // The row's delete icon opens a confirmation. Its button carries the same text and removes
        // the row, after which the empty-list message shows.
        compose.onNodeWithContentDescription(text(R.string.research_delete_button)).performClick()
        waitForText(R.string.research_delete_title)
        click(R.string.research_delete_button)

        waitForText(R.string.research_no_saved_researches)
        assertTrue(MiLABXDataHandler.Database.getAllResearch().isEmpty())
    }

    @Test
    fun attachAnImageAndASavedExperiment() {
        val experimentId = seedSavedExperiment("Pendulum")
        val id = seedResearch("Plant growth")
        // The picked image is a three-byte file in the cache folder. The stored attachment is
        // later compared to these bytes.
        val picked = File(context.cacheDir, "leaf.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        openSavedResearch("Plant growth")

        click(R.string.research_add_experiment_to_research)
        click("Image")
        // Choosing Image starts ACTION_GET_CONTENT for a result. No picker runs under Robolectric,
        // so the test answers the request itself with RESULT_OK and the file's Uri.
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            val request = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        click(R.string.research_add_experiment_to_research)
        click("Saved")
        click("Pendulum")

        click(R.string.research_go_to_lab_button)
        waitFor { MiLABXDataHandler.Database.getResearch(id).attachedExperiments?.size == 2 }
        // Destructuring depends on order: the image was attached first and the saved experiment
        // second.
        val (image, experiment) = MiLABXDataHandler.Database.getResearch(id).attachedExperiments!!
        assertEquals(EnumExperimentAttachmentType.SCREENSHOT, image.type)
        // The attachment's path must name a readable file that holds the same three bytes as the
        // picked one.
        assertEquals(listOf(1, 2, 3).map { it.toByte() }, File(image.path).readBytes().toList())
        assertEquals(EnumExperimentAttachmentType.FROM_DB, experiment.type)
        // A FROM_DB attachment stores the experiment's row id, as text, in path.
        assertEquals(experimentId.toString(), experiment.path)
    }

    @Test
    fun printResearchToAPdfOpenedThroughTheFileProvider() {
        seedResearch("Plant growth")
        openSavedResearch("Plant growth")
        click(R.string.research_print_button)

        var view: Intent? = null
        // Each poll drains the newly started intents and keeps the first ACTION_VIEW one. It stops
        // once printing has started a viewer.
        waitFor { view = startedActivities().firstOrNull { it.action == Intent.ACTION_VIEW }; view != null }
        val uri = view!!.data!!
        assertEquals("fourier.milabx.provider", uri.authority)
        assertEquals("application/pdf", view!!.type)
        // Only the Uri's last segment is used to find the file, so the PDF has to sit directly in
        // cacheDir under that name.
        val pdf = File(context.cacheDir, uri.lastPathSegment!!)
        val reader = PdfReader(pdf.absolutePath)
        // PdfReader numbers pages from 1. The text of every page is joined so that each expected
        // value may sit on any page.
        val text = (1..reader.numberOfPages).joinToString("\n") { PdfTextExtractor(reader).getTextFromPage(it) }
        // The seeded title, question, hypothesis and material must appear, along with the section
        // headings taken from resources.
        listOf("Plant growth", "Do plants grow faster in light?", "They grow faster",
            text(R.string.research_hypothesis_title), text(R.string.research_materials_title),
            text(R.string.research_conclusions), "Lamp").forEach {
            assertTrue("PDF lacks $it", text.contains(it))
        }
    }

    @Test
    fun goToLabWithTheSavedResearch() {
        val id = seedResearch("Plant growth")
        openSavedResearch("Plant growth")
        click(R.string.research_go_to_lab_button)

        var lab: Intent? = null
        // The first intent started after "Go to lab" must be the lab. It carries the research flag
        // and the project's id, the same extras the lab test sends.
        waitFor { lab = startedActivities().firstOrNull(); lab != null }
        assertEquals(MiLABXQSMainActivity::class.java.name, lab!!.component!!.className)
        assertTrue(lab!!.getBooleanExtra("EXTRA_FROM_RESEARCH", false))
        assertEquals(id, lab!!.getIntExtra("EXTRA_RESEARCH_ID", -1))
    }

    /** A saved experiment as the lab stores its record (the list shows records by name). */
    private fun seedSavedExperiment(name: String): Int {
        // Writes to the EXPERIMENTS table of the MiLABXDB_Workbook database directly, setting only
        // _NAME. The returned row id is what a FROM_DB attachment's path must equal. use closes
        // the database afterwards.
        val path = context.getDatabasePath("MiLABXDB_Workbook").path
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.insert("EXPERIMENTS", null, ContentValues().apply { put("_NAME", name) }).toInt()
        }
    }
}
