package fourier.milab.ui.research.activity.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import fourier.milab.ui.research.data.MiLABXResearchAttachedExperiment

/**
 * Builds the click action for an attached experiment in the experiments section.
 */
@Suppress("FunctionName", "UNUSED_PARAMETER")
fun ExperimentsSectionLambda0(
	experiment: MiLABXResearchAttachedExperiment,
	invoke: (MiLABXResearchAttachedExperiment) -> Unit,
	parentContext: Context,
	showChangeExperimentDialog: MutableState<Boolean>,
	bottomSheetExperiment: MutableState<MiLABXResearchAttachedExperiment?>,
): () -> Unit {
	// Nothing runs until the caller invokes the returned lambda, which captures this experiment
	// and both states.
	return {
		// The experiment is stored before the dialog flag is raised, so the flag never turns true
		// while an older selection is still held.
		bottomSheetExperiment.value = experiment
		showChangeExperimentDialog.value = true
		// The caller's callback runs last, after both states are updated.
		invoke(experiment)
	}
}
