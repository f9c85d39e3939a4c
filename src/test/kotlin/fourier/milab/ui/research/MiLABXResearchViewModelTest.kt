/*
 * Exercises MiLABXResearchViewModel through onEvent alone, with no screen. One test covers step
 * navigation, which requires a valid intro to move forward. The other covers how saving treats the
 * files of attachments removed since the previous save. Saves are awaited by polling isDataSaved
 * in waitUntil, and the stored row is then read back from MiLABXDataHandler.Database.
 */
package fourier.milab.ui.research

import androidx.test.core.app.ApplicationProvider
import org.robolectric.RobolectricTestRunner
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler
import fourier.milab.ui.research.data.EnumExperimentAttachmentType
import fourier.milab.ui.research.data.MiLABXResearchAttachedExperiment
import fourier.milab.ui.research.viewmodel.MiLABXResearchEvent
import fourier.milab.ui.research.viewmodel.MiLABXResearchViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MiLABXResearchViewModelTest {

    /**
     * Each round runs up to 50 ms of main-looper work and then sleeps the test thread for 10 ms,
     * so work on other threads can go on. After 10 s, check throws IllegalStateException("timed
     * out").
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    @Test
    fun introMustHaveTitleAndStudentsBeforeGoingOn() {
        val vm = MiLABXResearchViewModel()
        // Step 1 is the intro. With only the title set, the move to step 2 is refused and
        // currentStep stays 1.
        vm.onEvent(MiLABXResearchEvent.GoToStep(1))
        vm.onEvent(MiLABXResearchEvent.UpdateResearchTitle("Plant growth"))
        vm.onEvent(MiLABXResearchEvent.GoToStep(2))
        assertEquals(1, vm.currentStep)
        assertFalse(vm.introUiState.isIntroValid)

        vm.onEvent(MiLABXResearchEvent.UpdateStudentsName("Dana"))
        // Once both fields are filled, a jump from step 1 straight to step 3 is allowed.
        vm.onEvent(MiLABXResearchEvent.GoToStep(3))
        assertEquals(3, vm.currentStep)

        // going back needs no valid intro
        vm.onEvent(MiLABXResearchEvent.UpdateStudentsName(""))
        vm.onEvent(MiLABXResearchEvent.GoToStep(1))
        // Moving to lower steps is allowed even after the names have been emptied again.
        vm.onEvent(MiLABXResearchEvent.GoToStep(0))
        assertEquals(0, vm.currentStep)
    }

    @Test
    fun savingDeletesFilesOfAttachmentsRemovedSinceTheLastSave() {
        val filesDir = ApplicationProvider.getApplicationContext<android.content.Context>().filesDir
        // Both files sit in filesDir. The test only checks whether each one still exists after
        // each save.
        val kept = File(filesDir, "research_1.jpg").apply { writeText("kept") }
        val removed = File(filesDir, "research_2.jpg").apply { writeText("removed") }
        val vm = MiLABXResearchViewModel()
        vm.onEvent(MiLABXResearchEvent.UpdateResearchTitle("Plant growth"))
        vm.onEvent(MiLABXResearchEvent.UpdateStudentsName("Dana"))
        vm.onEvent(MiLABXResearchEvent.AddAttachedExperiment(
            MiLABXResearchAttachedExperiment(EnumExperimentAttachmentType.SCREENSHOT, removed.absolutePath, "a")))
        vm.onEvent(MiLABXResearchEvent.AddAttachedExperiment(
            MiLABXResearchAttachedExperiment(EnumExperimentAttachmentType.SCREENSHOT, kept.absolutePath, "b")))
        vm.onEvent(MiLABXResearchEvent.SaveResearch())
        // After the first save, both files still exist, because nothing has been removed yet.
        waitUntil { vm.isDataSaved }
        assertTrue(removed.exists())

        // Index 0 is the first attachment added, the "removed" file. The next save must delete
        // that file and keep the other.
        vm.onEvent(MiLABXResearchEvent.RemoveAttachedExperiment(0))
        vm.onEvent(MiLABXResearchEvent.SaveResearch())
        waitUntil { vm.isDataSaved }

        assertFalse(removed.exists())
        assertTrue(kept.exists())
        // The row is read by researchState.recordId and must now hold only the kept file's path.
        val stored = MiLABXDataHandler.Database.getResearch(vm.researchState.recordId)
        assertEquals(listOf(kept.absolutePath), stored.attachedExperiments!!.map { it.path })
    }
}
