package fourier.milab.ui.research.activity.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The research screens' dialog: a title, any content, and the buttons the caller gives. A dialog may
 * have only a confirm or only a dismiss button; a missing one is left out.
 */
@Composable
fun MiLABXResearchDialog(
    onDismiss: () -> Unit,
    title: String,
    content: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit = {},
    dismissButton: (@Composable () -> Unit)? = null,
) {
    // A null dismissButton leaves that slot out. The default confirmButton draws nothing but still
    // fills the slot. Back or a tap outside calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = MaterialTheme.typography.titleMedium) },
        text = content,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
    )
}
