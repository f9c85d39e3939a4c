/*
 * Shows a new-research button and the saved research list, switching among a spinner, an empty
 * message and the list by loading state. Every action becomes an event through onEvent. Opening or
 * starting sends its event before calling scrollToFinish. Deleting goes through one remembered
 * research: setting it shows a confirmation dialog, and confirming or cancelling clears it.
 */
package fourier.milab.ui.research.activity.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fourier.milab.ui.R
import fourier.milab.ui.research.activity.ui.theme.bodyTiny
import fourier.milab.ui.research.data.MiLABXResearch
import fourier.milab.ui.research.viewmodel.MiLABXResearchEvent

/**
 * Step 0: start a new research or pick a saved one. The saved list is fetched each time this step is
 * shown; a saved research is opened by its id, as the activity opens one, so it counts as loaded rather
 * than new. Opening or starting a research moves on to the introduction through scrollToFinish. Deleting
 * asks first.
 */
@Composable
fun MiLABXResearchStartScreen(
    savedResearchesList: () -> List<MiLABXResearch>,
    isDataLoading: () -> Boolean,
    scrollToFinish: () -> Unit,
    onEvent: (MiLABXResearchEvent) -> Unit,
) {
    // A non-null value shows the delete dialog for that research. It is plain remember, so a
    // pending confirmation is dropped if this page leaves composition.
    var researchToDelete by remember { mutableStateOf<MiLABXResearch?>(null) }

    // The Unit key runs this only when the page enters composition, not on later recompositions.
    LaunchedEffect(Unit) {
        onEvent(MiLABXResearchEvent.FetchSavedResearches)
    }

    Column(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxSize()
    ) {
        Text(
            stringResource(R.string.research_start_page_title),
            modifier = Modifier.padding(8.dp),
            style = MaterialTheme.typography.titleLarge
        )

        // Disabled while loading. The event is sent before scrollToFinish, so the new research
        // exists when the next step shows.
        Button(
            onClick = {
                onEvent(MiLABXResearchEvent.CreateNewResearch)
                scrollToFinish()
            },
            modifier = Modifier
                .padding(8.dp)
                .fillMaxWidth(),
            enabled = !isDataLoading(),
            shape = RoundedCornerShape(8.dp)
        ) {
            Text(stringResource(R.string.research_new_research_button))
        }

        Text(
            stringResource(R.string.research_saved_researches),
            modifier = Modifier.padding(8.dp),
            style = MaterialTheme.typography.titleMedium
        )

        // Loading is checked first, so the spinner hides any list, even a stale non-empty one.
        val researches = savedResearchesList()
        if (isDataLoading()) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(16.dp)
                    .size(40.dp)
                    .align(Alignment.CenterHorizontally),
                color = MaterialTheme.colorScheme.primary
            )
        } else if (researches.isEmpty()) {
            Text(
                stringResource(R.string.research_no_saved_researches),
                modifier = Modifier.padding(8.dp),
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            LazyColumn {
                // Rows are keyed by recordId, so they keep their identity when one is removed.
                // LazyColumn throws on duplicate keys, so ids must be unique.
                items(researches, key = { it.recordId }) { research ->
                    SavedResearchRow(
                        research = research,
                        onOpen = {
                            onEvent(MiLABXResearchEvent.LoadResearchById(research.recordId))
                            scrollToFinish()
                        },
                        onDelete = { researchToDelete = research }
                    )
                }
            }
        }
    }

    // Confirming clears the dialog before sending RemoveResearch. A null title shows an empty
    // body.
    researchToDelete?.let { research ->
        MiLABXResearchDialog(
            onDismiss = { researchToDelete = null },
            title = stringResource(R.string.research_delete_title),
            content = { Text(research.researchTitle ?: "") },
            confirmButton = {
                TextButton(onClick = {
                    researchToDelete = null
                    onEvent(MiLABXResearchEvent.RemoveResearch(research))
                }) {
                    Text(stringResource(R.string.research_delete_button))
                }
            },
            dismissButton = {
                TextButton(onClick = { researchToDelete = null }) {
                    Text(stringResource(R.string.research_cancel_button))
                }
            }
        )
    }
}

/**
 * A saved research: its title and students; tapping the row opens it.
 */
@Composable
private fun SavedResearchRow(
    research: MiLABXResearch,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    // clickable comes after the outer padding, background and border, so the tap area is the
    // bordered box including its inner padding, but not the outer 8 dp.
    Row(
        modifier = Modifier
            .padding(8.dp)
            .fillMaxWidth()
            .background(color = Color.White, shape = RoundedCornerShape(8.dp))
            .border(width = 1.dp, color = Color.LightGray, shape = RoundedCornerShape(8.dp))
            .clickable(onClick = onOpen)
            .padding(8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = research.researchTitle ?: "",
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = research.studentsName ?: "",
                style = MaterialTheme.typography.bodyTiny,
                color = Color.Gray,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The icon button takes its own taps, so deleting does not also open the research.
        IconButton(onClick = onDelete) {
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = stringResource(R.string.research_delete_button),
                tint = Color.Red
            )
        }
    }
}
