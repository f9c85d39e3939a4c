/*
 * Renders the list of attachments of a research entry as a column of bordered rows, one per
 * experiment, read from the shared experiments state so that the list redraws when that state
 * changes. Each row shows an icon and a name chosen by attachment type, plus an action link and a
 * delete button. Screenshots are previewed locally by writing the preview path and then the dialog
 * flag, both held in MutableState shared with the caller. Every other type, and every delete, is
 * passed up as a MiLABXResearchEvent through onEvent, so this class never changes the list itself.
 */
package fourier.milab.ui.research.activity.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fourier.milab.ui.R
import fourier.milab.ui.research.activity.ui.theme.bodyTiny
import fourier.milab.ui.research.data.EnumExperimentAttachmentType
import fourier.milab.ui.research.data.MiLABXResearchAttachedExperiment
import fourier.milab.ui.research.viewmodel.MiLABXResearchEvent

// ─────────────────────────────────────────────────────────────────────────────
// Attachments section – the experiment list
// ─────────────────────────────────────────────────────────────────────────────

internal class ExperimentsSectionContent(
    private val experiments: State<List<MiLABXResearchAttachedExperiment>>,
    private val onEvent: (MiLABXResearchEvent) -> Unit,
    private val context: Context,
    private val previewImagePath: MutableState<String?>,
    private val showImagePreviewDialog: MutableState<Boolean>,
) {
    /**
     * Declared as an operator extension on AnimatedVisibilityScope, so it is invoked with that
     * scope as receiver; the body itself uses nothing from the scope.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Attached experiments list
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Reading experiments.value here subscribes this composable to the state, and the
            // index captured for each row is its position in the list as of this composition. An
            // empty list draws an empty column.
            experiments.value.forEachIndexed { index, experiment ->
                Row(
                    modifier = Modifier
                        .padding(8.dp)
                        .fillMaxWidth()
                        .background(
                            color = Color.White,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .border(
                            width = 1.dp,
                            color = Color.LightGray,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // File icon + name
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Only SCREENSHOT gets its own icon; MIB, FROM_DB and any type added later
                        // fall through to the lab file icon.
                        val icon = when (experiment.type) {
                            EnumExperimentAttachmentType.SCREENSHOT -> {
                                painterResource(R.drawable.research_screenshot_icon)
                            }

                            else -> { // EnumExperimentAttachmentType.MIB,  EnumExperimentAttachmentType.FROM_DB
                                painterResource(R.drawable.research_lab_file_icon)
                            }
                        }
                        // A null contentDescription leaves the icon out of accessibility output,
                        // since the name text next to it labels the row. Color.Unspecified keeps
                        // the drawable's own colors instead of tinting it.
                        Icon(
                            painter = icon,
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            tint = Color.Unspecified
                        )

                        // A non-null experiment.name always wins. Only when it is null is a fixed
                        // label picked from the type, for example a MIB attachment with no name
                        // shows "MIB File".
                        val name = experiment.name ?: when (experiment.type) {
                            // This when has no else branch, so it must list every enum entry; a
                            // new attachment type will not compile until it gets a label here.
                            EnumExperimentAttachmentType.SCREENSHOT -> "Screenshot"
                            EnumExperimentAttachmentType.MIB -> "MIB File"
                            EnumExperimentAttachmentType.FROM_DB -> "Saved Experiment"
                        }

                        // Ellipsis with one line keeps long names from pushing the action buttons
                        // out, since this row takes the remaining width through weight(1f).
                        Text(
                            text = name,
                            modifier = Modifier.padding(start = 16.dp),
                            style = MaterialTheme.typography.bodyTiny,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )

                    }

                    // Action buttons
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The same screenshot-or-not split as the icon: screenshots get a preview
                        // label, all other types get the open-in-lab label.
                        val text = if (experiment.type == EnumExperimentAttachmentType.SCREENSHOT) {
                            stringResource(R.string.research_preview)
                        } else {
                            stringResource(R.string.research_open_in_lab)
                        }
                        Text(
                            text = text,
                            modifier = Modifier.clickable {
                                // This test must match the label choice above, so the link does
                                // what its text says.
                                if (experiment.type == EnumExperimentAttachmentType.SCREENSHOT) {
                                    // The path is written before the flag, so whatever reacts to
                                    // the flag turning true already sees this row's path.
                                    previewImagePath.value = experiment.path
                                    showImagePreviewDialog.value = true
                                } else {
                                    // The context and the whole attachment object are handed to
                                    // the event, leaving the opening of the file to the event
                                    // handler.
                                    onEvent(
                                        MiLABXResearchEvent.OpenAttachmentInLab(
                                            context = context,
                                            attachment = experiment
                                        )
                                    )
                                }
                            },
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyTiny
                        )

                        // Removal is requested by index, not by object, so it relies on the
                        // handler's list having the same order as the one drawn here.
                        IconButton(
                            onClick = {
                                onEvent(MiLABXResearchEvent.RemoveAttachedExperiment(index))
                            },
                            content = {
                                Icon(
                                    imageVector = Icons.Default.Delete,
                                    contentDescription = "Delete item",
                                    tint = Color.Red
                                )
                            }
                        )
                    }
                }
            }
        }
    }
}
