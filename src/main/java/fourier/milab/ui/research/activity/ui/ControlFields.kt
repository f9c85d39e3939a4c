/*
 * Renders the controls part of the research form as a count spinner followed by a single-line
 * details field. Both fields read their values through lambdas and report edits back through
 * onEvent as MiLABXResearchEvent values. Each lambda passed down is remembered against its source,
 * so it keeps the same instance across recompositions until that source changes.
 */
package fourier.milab.ui.research.activity.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import fourier.milab.ui.R
import fourier.milab.ui.research.viewmodel.MiLABXResearchEvent

/**
 * Composable for 'Controls' section in 'Research' screen.
 *
 */
class ControlFields(
    private val spinnerOptionsControls: List<String>,
    private val controlsCounts: () -> Int,
    private val onEvent: (MiLABXResearchEvent) -> Unit,
    private val controlsDetails: () -> String?,
) {
    @Composable
    operator fun invoke() {
        SpinnerElement(
            label = stringResource(R.string.research_number_of_controls),
            hint = stringResource(R.string.app_select),
            options = spinnerOptionsControls,
            value = remember(controlsCounts) {
                {
                    // A count of zero maps to an empty string instead of "0". Any other count is
                    // shown as its digits, so 3 becomes "3".
                    controlsCounts().let { if (it == 0) "" else it.toString() }
                }
            },
            onValueChange = remember(onEvent) {
                { onEvent(MiLABXResearchEvent.UpdateControlsCounts(it.toInt())) }
            },
        )
        SimpleFormElement(
            label = stringResource(R.string.research_controls_details),
            value = remember(controlsDetails) {
                {
                    // Null details are passed on as an empty string, so the field always receives
                    // text.
                    controlsDetails() ?: ""
                }
            },
            placeholder = stringResource(R.string.research_controls_details_placeholder),
            onValueChange = remember(onEvent) {
                { onEvent(MiLABXResearchEvent.UpdateControlsDetails(it)) }
            },
            isMultilines = false,
        )
    }
}
