/*
 * Builds the plan step as one scrolling column of sections, where every field reads a plan UI
 * state lambda and every edit is sent out as an event. Variable rows are drawn by index, with
 * counts taken from derivedStateOf, so a section's loop recomposes only when its length changes
 * while each text field reads its own value. Index 0 of each variable list gets no remove action.
 * Numeric choices come from a shared "1".."10" option list and are parsed back with toInt; the
 * duration unit is stored as its position in a resource array.
 */
package fourier.milab.ui.research.activity.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fourier.milab.ui.R
import fourier.milab.ui.research.activity.ui.theme.titleSmallBold
import fourier.milab.ui.research.data.EnumVariableType
import fourier.milab.ui.research.data.MiLABXResearchVariable
import fourier.milab.ui.research.viewmodel.MiLABXResearchEvent
import fourier.milab.ui.research.viewmodel.MiLABXResearchPlanUiState

/**
 * Step 2: the plan of the experiment: the independent, dependent and constant variables, treatments,
 * controls, duration and repetitions. Each variable list keeps its first entry; later ones can be removed.
 */
@Composable
fun MiLABXResearchPlanScreen(
    uiState: () -> MiLABXResearchPlanUiState,
    onEvent: (MiLABXResearchEvent) -> Unit,
) {
    val context = LocalContext.current
    // Built once and shared by the treatments, controls and repetitions spinners, so every chosen
    // text parses as an Int.
    val countOptions = remember { (1..10).map { it.toString() } }
    // Read here because it is a key of dependentItem below.
    val measurementNames by remember(uiState) { derivedStateOf { uiState().measurementMap.values.toList() } }
    // Recreated whenever the measurement names change, so the spinner options are fresh. The
    // variables and the measurement map are read through lambdas and need no key.
    val dependentItem = remember(uiState, context, onEvent, measurementNames) {
        VariableItem(
            variables = { uiState().dependentVariables },
            context = context,
            onEvent = onEvent,
            spinnerOptionsMeasurements = measurementNames,
            measurementMap = { uiState().measurementMap },
        )
    }
    // countOptions is remembered, so only uiState and onEvent can make this rebuild.
    val controlFields = remember(uiState, onEvent) {
        ControlFields(
            spinnerOptionsControls = countOptions,
            controlsCounts = { uiState().controlsCounts },
            onEvent = onEvent,
            controlsDetails = { uiState().controlsDetails },
        )
    }
    // Read from resources on each composition. Only a position in this array is stored, not the
    // text.
    val durationUnits = stringArrayResource(R.array.research_duration_units).toList()

    Column(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        Text(
            stringResource(R.string.research_plan_page_title),
            modifier = Modifier.padding(8.dp),
            style = MaterialTheme.typography.titleLarge
        )

        // Independent variables and treatments
        SectionTitle(stringResource(R.string.research_header_independent_variable))
        VariableNames(EnumVariableType.INDEPENDENT, { uiState().independentVariables }, onEvent)
        // A count of 0 shows as empty, so the hint appears. A chosen "4" is sent as
        // UpdateNumOfTreatments(4).
        SpinnerElement(
            label = stringResource(R.string.research_number_of_treatments_independent_variable),
            hint = stringResource(R.string.app_select),
            options = countOptions,
            value = { uiState().numOfTreatments.let { if (it == 0) "" else it.toString() } },
            onValueChange = { onEvent(MiLABXResearchEvent.UpdateNumOfTreatments(it.toInt())) },
        )
        SimpleFormElement(
            label = stringResource(R.string.research_treatments_details),
            value = { uiState().treatmentsDetails },
            placeholder = stringResource(R.string.research_treatments_details_placeholder),
            onValueChange = { onEvent(MiLABXResearchEvent.UpdateTreatmentsDetails(it)) },
            isMultilines = true,
        )
        HorizontalDivider(modifier = Modifier.padding(8.dp))

        // Dependent variables, each with its measurement and explanation
        SectionTitle(stringResource(R.string.research_header_dependent_variable))
        // Derived so this loop recomposes only when a dependent variable is added or removed, not
        // on each keystroke.
        val dependentCount by remember(uiState) { derivedStateOf { uiState().dependentVariables.size } }
        for (i in 0 until dependentCount) {
            VariableNameRow(
                name = { uiState().dependentVariables.getOrNull(i)?.name ?: "" },
                onValueChanged = { onEvent(MiLABXResearchEvent.UpdateVariableValue(EnumVariableType.DEPENDENT, i, it)) },
                onRemove = if (i > 0) ({ onEvent(MiLABXResearchEvent.RemoveVariable(EnumVariableType.DEPENDENT, i)) }) else null,
            )
            // Draws the measurement and explanation for the same index as the name row above.
            dependentItem(i)
        }
        AddValueElement(
            modifier = Modifier.clickable { onEvent(MiLABXResearchEvent.AddVariable(EnumVariableType.DEPENDENT)) },
            message = stringResource(R.string.research_add_variable)
        )
        HorizontalDivider(modifier = Modifier.padding(8.dp))

        // Constant factors
        SectionTitle(stringResource(R.string.research_header_constant_factor))
        VariableNames(EnumVariableType.CONSTANT, { uiState().constantVariables }, onEvent)
        HorizontalDivider(modifier = Modifier.padding(8.dp))

        // Controls
        SectionTitle(stringResource(R.string.research_header_control))
        controlFields()
        HorizontalDivider(modifier = Modifier.padding(8.dp))

        // Duration and sample rate
        SectionTitle(stringResource(R.string.research_header_duration))
        SpinnerElement(
            label = stringResource(R.string.research_duration_unit),
            hint = stringResource(R.string.app_select),
            options = durationUnits,
            value = { durationUnits.getOrElse(uiState().durationUnit) { "" } },
            onValueChange = { onEvent(MiLABXResearchEvent.UpdateDurationUnit(durationUnits.indexOf(it))) },
        )
        SimpleFormElement(
            label = stringResource(R.string.research_duration_of_experiment),
            value = { uiState().durationOfExperiment },
            placeholder = stringResource(R.string.research_duration_of_experiment),
            onValueChange = { onEvent(MiLABXResearchEvent.UpdateDurationOfExperiment(it)) },
            isMultilines = false,
        )
        SimpleFormElement(
            label = stringResource(R.string.research_sample_rate),
            value = { uiState().sampleRate },
            placeholder = stringResource(R.string.research_sample_rate),
            onValueChange = { onEvent(MiLABXResearchEvent.UpdateSampleRate(it)) },
            isMultilines = false,
        )
        HorizontalDivider(modifier = Modifier.padding(8.dp))

        // Repetitions
        SectionTitle(stringResource(R.string.research_header_repetitions))
        SpinnerElement(
            label = stringResource(R.string.research_number_of_repetitions),
            hint = stringResource(R.string.app_select),
            options = countOptions,
            value = { uiState().repetitionsCount.let { if (it == 0) "" else it.toString() } },
            onValueChange = { onEvent(MiLABXResearchEvent.UpdateRepetitionsCount(it.toInt())) },
        )

        // Step navigation buttons sit at the end of the scrolling column.
        StepButtons(onEvent = onEvent)
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.titleSmallBold)
}

/**
 * The names of the variables of one type, with an add link below; the index sent with each event
 * counts the variables of that type only.
 */
@Composable
private fun VariableNames(
    type: EnumVariableType,
    variables: () -> List<MiLABXResearchVariable>,
    onEvent: (MiLABXResearchEvent) -> Unit,
) {
    // Derived so the loop recomposes only when this type's list changes size.
    val count by remember(variables) { derivedStateOf { variables().size } }
    for (i in 0 until count) {
        VariableNameRow(
            name = { variables().getOrNull(i)?.name ?: "" },
            onValueChanged = { onEvent(MiLABXResearchEvent.UpdateVariableValue(type, i, it)) },
            onRemove = if (i > 0) ({ onEvent(MiLABXResearchEvent.RemoveVariable(type, i)) }) else null,
        )
    }
    AddValueElement(
        modifier = Modifier.clickable { onEvent(MiLABXResearchEvent.AddVariable(type)) },
        message = stringResource(R.string.research_add_variable)
    )
}

/**
 * A single-line name field. The delete sign appears only when onRemove is given, which the callers
 * do for index 1 and later.
 */
@Composable
private fun VariableNameRow(
    name: () -> String,
    onValueChanged: (String) -> Unit,
    onRemove: (() -> Unit)?,
) {
    Row(
        modifier = Modifier.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedTextField(
            value = name(),
            onValueChange = onValueChanged,
            placeholder = { Text(stringResource(R.string.research_variable_name)) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
            ),
            singleLine = true
        )
        if (onRemove != null) {
            RemoveValueElement(modifier = Modifier.clickable { onRemove() })
        }
    }
}
