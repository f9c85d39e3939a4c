/*
 * Draws a label over a bordered box that shows the current value or, when it is empty, the hint.
 * Tapping the box opens a drop-down with one item per option. The open state is kept locally.
 * value is read once per composition, and a choice only reaches the screen if the caller updates
 * what value returns.
 */
package fourier.milab.ui.research.activity.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A labelled drop-down list. An empty value shows the hint in grey; choosing an option passes its text
 * to onValueChange and closes the list.
 */
@Composable
fun SpinnerElement(
    label: String,
    hint: String,
    options: List<String>,
    value: () -> String,
    onValueChange: (String) -> Unit,
) {
    // Local to each spinner, so opening one does not affect the others.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = Modifier.padding(8.dp)) {
        Text(label, style = MaterialTheme.typography.titleSmall)
        Box(modifier = Modifier.padding(top = 4.dp)) {
            // Read once, so the text and its colour come from the same value.
            val current = value()
            // widthIn keeps the box at least 160 dp wide even with a short hint.
            Row(
                modifier = Modifier
                    .widthIn(min = 160.dp)
                    .background(Color.White, RoundedCornerShape(4.dp))
                    .border(BorderStroke(1.dp, Color.Gray), RoundedCornerShape(4.dp))
                    .clickable { expanded = true }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = current.ifEmpty { hint },
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (current.isEmpty()) Color.Gray else Color.Unspecified
                )
                Icon(imageVector = Icons.Filled.KeyboardArrowDown, contentDescription = null)
            }
            // Tapping outside closes the menu without a change.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // The menu closes before the option is reported. Choosing the option already shown
                // still calls onValueChange.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option) },
                        onClick = {
                            expanded = false
                            onValueChange(option)
                        }
                    )
                }
            }
        }
    }
}
