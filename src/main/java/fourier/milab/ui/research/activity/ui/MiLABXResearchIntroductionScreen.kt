package fourier.milab.ui.research.activity.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fourier.milab.ui.R
import fourier.milab.ui.research.viewmodel.MiLABXResearchEvent
import fourier.milab.ui.research.viewmodel.MiLABXResearchIntroUiState

/**
 * Step 1: who does the research and what it asks. The research title and the students' names are
 * required; the caller decides what Next does when they are missing.
 */
@Composable
fun MiLABXResearchIntroductionScreen(
    uiState: () -> MiLABXResearchIntroUiState,
    onEvent: (MiLABXResearchEvent) -> Unit,
) {
    // The column scrolls because the multi-line fields can grow past the screen height.
    Column(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        Text(
            stringResource(R.string.research_intro_page_title),
            modifier = Modifier.padding(8.dp),
            style = MaterialTheme.typography.titleLarge
        )

        // The value is passed as a lambda, so uiState is read inside the form element rather than
        // here. Typing then does not recompose this whole column. remember keeps the same lambda
        // instances until uiState or onEvent change.
        SimpleFormElement(
            label = stringResource(R.string.research_title_label),
            value = remember(uiState) { { uiState().researchTitle } },
            placeholder = stringResource(R.string.research_title_placeholder),
            onValueChange = remember(onEvent) { { onEvent(MiLABXResearchEvent.UpdateResearchTitle(it)) } },
            isMultilines = false,
        )
        SimpleFormElement(
            label = stringResource(R.string.research_students_names_label),
            value = remember(uiState) { { uiState().studentsName } },
            placeholder = stringResource(R.string.research_students_names_placeholder),
            onValueChange = remember(onEvent) { { onEvent(MiLABXResearchEvent.UpdateStudentsName(it)) } },
            isMultilines = false,
        )
        SimpleFormElement(
            label = stringResource(R.string.research_school_name_label),
            value = remember(uiState) { { uiState().schoolName } },
            placeholder = stringResource(R.string.research_school_name_label),
            onValueChange = remember(onEvent) { { onEvent(MiLABXResearchEvent.UpdateSchoolName(it)) } },
            isMultilines = false,
        )
        SimpleFormElement(
            label = stringResource(R.string.research_class_name_label),
            value = remember(uiState) { { uiState().className } },
            placeholder = stringResource(R.string.research_class_name_label),
            onValueChange = remember(onEvent) { { onEvent(MiLABXResearchEvent.UpdateClassName(it)) } },
            isMultilines = false,
        )
        // The question, background and hypothesis fields are free text, so they take several
        // lines. The earlier fields are single-line.
        SimpleFormElement(
            label = stringResource(R.string.research_question_label),
            value = remember(uiState) { { uiState().researchQuestion } },
            placeholder = stringResource(R.string.research_question_placeholder),
            onValueChange = remember(onEvent) { { onEvent(MiLABXResearchEvent.UpdateResearchQuestion(it)) } },
            isMultilines = true,
        )
        SimpleFormElement(
            label = stringResource(R.string.research_scientific_background_title),
            value = remember(uiState) { { uiState().scientificBackground } },
            placeholder = stringResource(R.string.research_scientific_background_placeholder),
            onValueChange = remember(onEvent) { { onEvent(MiLABXResearchEvent.UpdateScientificBackground(it)) } },
            isMultilines = true,
        )
        SimpleFormElement(
            label = stringResource(R.string.research_hypothesis_title),
            value = remember(uiState) { { uiState().hypothesis } },
            placeholder = stringResource(R.string.research_hypothesis_placeholder),
            onValueChange = remember(onEvent) { { onEvent(MiLABXResearchEvent.UpdateHypothesis(it)) } },
            isMultilines = true,
        )

        // The buttons sit at the end of the scrolled column, so on a small screen they appear only
        // after scrolling down.
        StepButtons(onEvent = onEvent)
    }
}

/**
 * Back and Next at the foot of the introduction and plan steps.
 */
@Composable
internal fun StepButtons(onEvent: (MiLABXResearchEvent) -> Unit) {
    // Each button has weight 1, so the two share the row width equally with an 8 dp gap.
    Row(
        modifier = Modifier
            .padding(8.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Back always sends PreviousStep. What happens at the first step is up to the view model.
        OutlinedButton(
            onClick = { onEvent(MiLABXResearchEvent.PreviousStep) },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(8.dp)
        ) {
            Text(stringResource(R.string.research_back_button))
        }
        Button(
            onClick = { onEvent(MiLABXResearchEvent.NextStep) },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(8.dp)
        ) {
            Text(stringResource(R.string.research_next_button))
        }
    }
}
