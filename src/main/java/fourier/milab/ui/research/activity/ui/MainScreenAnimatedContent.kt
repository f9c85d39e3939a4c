/*
 * Picks which research step screen to show for an animated transition's target index and wires
 * that screen to the view model. Each screen gets remembered lambdas that read view-model state
 * lazily or forward events to viewModel.onEvent. The introduction step is the exception: a
 * NextStep event is held back when the intro is not valid, and the shared validation dialog flag
 * is raised instead.
 */
package fourier.milab.ui.research.activity.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import fourier.milab.ui.research.viewmodel.MiLABXResearchEvent
import fourier.milab.ui.research.viewmodel.MiLABXResearchViewModel

class MainScreenAnimatedContent(
    private val viewModel: MiLABXResearchViewModel,
    private val showValidDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, targetState: Int) {
        // Step index: 0 start, 1 introduction, 2 plan, 3 print; anything else shows nothing
        when(targetState) {
            0 -> {
                // Lambdas are keyed on viewModel, so they are rebuilt only when a different view
                // model is passed.
                MiLABXResearchStartScreen(
                    savedResearchesList = remember(viewModel) { { viewModel.savedResearchesList } },
                    isDataLoading = remember(viewModel) { { viewModel.isDataLoading } },
                    scrollToFinish = remember(viewModel) { { viewModel.onEvent(MiLABXResearchEvent.NextStep) } },
                    onEvent = remember(viewModel) { { it -> viewModel.onEvent(it) } }
                )
            }
            1 -> {
                MiLABXResearchIntroductionScreen(
                    uiState = remember(viewModel) { { viewModel.introUiState } },
                    onEvent = remember(viewModel) { { it ->
                        if (it is MiLABXResearchEvent.NextStep && !viewModel.isResearchIntroValid()) {
                            // For example, NextStep with an invalid intro sets this flag and the
                            // step does not advance, while other events pass through.
                            showValidDialog.value = true
                        } else viewModel.onEvent(it)
                    } },
                )
            }
            2 -> {
                MiLABXResearchPlanScreen(
                    uiState = remember(viewModel) { { viewModel.planUiState } },
                    onEvent = remember(viewModel) { { it -> viewModel.onEvent(it) } }
                )
            }
            3 -> {
                // The print step also reads the loading and saved flags alongside its state.
                MiLABXResearchPrintScreen(
                    state = remember(viewModel) { { viewModel.printUiState } },
                    isDataLoading = remember(viewModel) { { viewModel.isDataLoading } },
                    isDataSaved =  remember(viewModel) { { viewModel.isDataSaved } },
                    onEvent = remember(viewModel) { { it -> viewModel.onEvent(it) } }
                )
            }
        }
    }
}
