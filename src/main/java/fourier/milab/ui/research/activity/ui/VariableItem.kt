/*
 * Renders one dependent variable as a measurement spinner followed by either an explanation field
 * or an add-explanation prompt. The spinner sits in a Column on portrait phones and in a Row
 * otherwise. Measurement ids are turned into spinner labels through measurementMap and turned back
 * by reverse lookup. Every edit is sent through onEvent as an event that carries the variable's
 * index. Tapping the prompt sends an empty explanation, which makes the explanation non-null, so
 * the text field replaces the prompt once the state is updated.
 */
package fourier.milab.ui.research.activity.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fourier.milab.ui.R
import fourier.milab.ui.research.data.MiLABXResearchVariable
import fourier.milab.ui.research.viewmodel.MiLABXResearchEvent
import fourier.milab.ui.utils.SystemUtils

/**
 * Composable for 'Variable' item in 'Dependent Variables' section in 'Research' screen.
 *
 */
class VariableItem(
    private val variables: () -> List<MiLABXResearchVariable>,
    private val context: Context,
    private val onEvent: (MiLABXResearchEvent) -> Unit,
    private val spinnerOptionsMeasurements: List<String>,
    private val measurementMap: () -> Map<Int, String>,
) {
    @Composable
    operator fun invoke(index: Int) {
        // index must be a valid position in variables(), or this lookup throws.
        val measurementId = variables()[index].measurementId
        // Both branches build the same spinner; only the surrounding container and its alignment
        // differ.
        if (SystemUtils.isPhonePortrait(context))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SpinnerElement(
                    label = stringResource(R.string.research_measurements_dependent_variable),
                    hint = stringResource(R.string.app_select),
                    options = spinnerOptionsMeasurements,
                    value = remember(measurementMap, measurementId) {
                        {
                            // An id that has no entry in measurementMap, such as 0 for nothing
                            // chosen, is shown as an empty string.
                            measurementMap()[measurementId] ?: ""
                        }
                    },
                    onValueChange = remember(measurementMap, onEvent, index) {
                        { newValue ->
                            val id = measurementMap().entries.firstOrNull { it.value == newValue }?.key ?: 0
                            // The chosen label is looked up in reverse, taking the first entry
                            // whose value equals it, and 0 is sent if no entry matches. For
                            // example, with the map {1: "Temp", 2: "Light"}, choosing "Light"
                            // sends UpdateVariableMeasurementId(index, 2).
                            onEvent(MiLABXResearchEvent.UpdateVariableMeasurementId(index, id))
                        }
                    },
                )
            }
        else
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                SpinnerElement(
                    label = stringResource(R.string.research_measurements_dependent_variable),
                    hint = stringResource(R.string.app_select),
                    options = spinnerOptionsMeasurements,
                    value = remember(measurementMap, measurementId) {
                        {
                            // This repeats the portrait lookup, so an unknown id shows as an empty
                            // string.
                            measurementMap()[measurementId] ?: ""
                        }
                    },
                    onValueChange = remember(measurementMap, onEvent, index) {
                        { newValue ->
                            val id = measurementMap().entries.firstOrNull { it.value == newValue }?.key ?: 0
                            onEvent(MiLABXResearchEvent.UpdateVariableMeasurementId(index, id))
                        }
                    },
                )
            }

        // The derived boolean changes only when the explanation switches between null and
        // non-null. Typing into an existing explanation therefore leaves hasExplanation unchanged.
        val hasExplanation = remember(index) { derivedStateOf { variables()[index].explanation != null } }
        // Only null counts as missing, so an explanation cleared to an empty string keeps the text
        // field on screen.
        if (hasExplanation.value)
            SimpleFormElement(
                label = stringResource(R.string.research_explanation),
                value = remember(variables, index) { { variables()[index].explanation ?: "" } },
                placeholder = stringResource(R.string.research_explanation),
                onValueChange = remember(onEvent, index) {
                    { newValue ->
                        onEvent(
                            MiLABXResearchEvent.UpdateVariableExplanation(index, newValue)
                        )
                    }
                },
                isMultilines = true,
            )
        else AddValueElement(
            modifier = Modifier
                .padding(bottom = 8.dp)
                .clickable(onClick = remember(onEvent, index) {
                    { onEvent(MiLABXResearchEvent.UpdateVariableExplanation(index, "")) }
                }),
            message = stringResource(R.string.research_add_explanation)
        )
    }
}
