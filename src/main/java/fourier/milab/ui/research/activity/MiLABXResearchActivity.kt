/*
 * Shows one research through MiLABXResearchViewModel. onCreate loads the research named by the
 * RESEARCH_ID extra and moves to step 1, and BaseSetContent draws the themed main screen. On
 * returning, onRestart reloads the saved record unless edits are unsaved, and onResume resets the
 * loading state. Closing the floating chatbot button brings back the top-bar chatbot button.
 */
package fourier.milab.ui.research.activity

import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import fourier.milab.ui.AInsteinChatbotManager
import fourier.milab.ui.MiLABXBaseComposeActivity
import fourier.milab.ui.research.activity.ui.MiLABXResearchMainScreen
import fourier.milab.ui.research.activity.ui.theme.AndroidTheme
import fourier.milab.ui.research.viewmodel.MiLABXResearchEvent
import fourier.milab.ui.research.viewmodel.MiLABXResearchViewModel

class MiLABXResearchActivity : MiLABXBaseComposeActivity() {
    companion object {
        const val EXTRA_RESEARCH_ID = "RESEARCH_ID"
    }

    private val viewModel: MiLABXResearchViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent?.let { intent ->
            val researchId = intent.getIntExtra(EXTRA_RESEARCH_ID, -1)
            if (researchId != -1) {
                viewModel.onEvent(MiLABXResearchEvent.LoadResearchById(researchId))
                viewModel.onEvent(MiLABXResearchEvent.GoToStep(1))
            }
        }
    }

    @Composable
    override fun BaseSetContent() {
        AndroidTheme {
            MiLABXResearchMainScreen(viewModel = viewModel)
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Reload the saved research when returning to this screen,
        // but only if there are no unsaved changes
        val recordId = viewModel.researchState.recordId
        // Only a positive recordId is reloaded, so a record id of 0 skips the reload, and any
        // unsaved edits are kept rather than overwritten.
        if (recordId > 0 && !viewModel.hasUnsavedChanges()) {
            viewModel.onEvent(MiLABXResearchEvent.LoadResearchById(recordId))
        }
    }

    override fun onResume() {
        super.onResume()
        // super.onResume already registers this activity through the base class, so the manager
        // receives setCurrentActivity twice on each resume.
        AInsteinChatbotManager.getInstance().setCurrentActivity(this)

        // Reset the loading state when coming back
        viewModel.resetLoadingState()
    }

    override fun onPause() {
        super.onPause()
        AInsteinChatbotManager.getInstance().clearCurrentActivity(this)
    }

    override fun onFloatingButtonClosed() {
        viewModel.showChatbotTopBarButton = true
    }
}
