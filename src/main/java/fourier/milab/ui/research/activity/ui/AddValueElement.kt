package fourier.milab.ui.research.activity.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A plus sign and a message in the primary colour; the caller makes it clickable through the modifier.
 */
@Composable
fun AddValueElement(
    modifier: Modifier,
    message: String,
) {
    // Padding comes after the caller's modifier, so a clickable passed in also covers the padded
    // area.
    Row(
        modifier = modifier.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the message text already says what the row
        // does.
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
        Text(
            text = message,
            modifier = Modifier.padding(start = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall
        )
    }
}
