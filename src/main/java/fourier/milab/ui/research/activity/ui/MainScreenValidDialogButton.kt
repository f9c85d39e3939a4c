/*
 * Renders an Ok button that dismisses the validation dialog by clearing its shared flag, which is
 * raised when the introduction step fails validation.
 */
package fourier.milab.ui.research.activity.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class MainScreenValidDialogButton(private val showValidDialog: MutableState<Boolean>) {

    @Composable
    operator fun invoke() {
        Button(onClick = remember { { showValidDialog.value = false } }) {
            Text("Ok")
        }
    }
}
