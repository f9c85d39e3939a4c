/*
 * Renders a Close button that dismisses the AInstein dialog through a MutableState flag shared
 * with the caller.
 */
package fourier.milab.ui.research.activity.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class MainScreenAInsteinCloseButton(private val showAInsteinDialog: MutableState<Boolean>) {

    @Composable
    operator fun invoke() {
        // Remembered without keys, so the lambda from the first composition is reused.
        Button(onClick = remember { { showAInsteinDialog.value = false } }) {
            Text("Close")
        }
    }
}
