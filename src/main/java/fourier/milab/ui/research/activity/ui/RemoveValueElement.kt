package fourier.milab.ui.research.activity.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A red delete sign beside a value row; the caller makes it clickable through the modifier.
 */
@Composable
fun RemoveValueElement(
    modifier: Modifier,
) {
    // The padding comes after the caller's clickable, so the tap area includes the 8 dp around the
    // icon.
    Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = "Remove",
        modifier = modifier.padding(8.dp),
        tint = Color.Red
    )
}
