/*
 * Renders an Open button that hides the AInstein dialog and then asks the chatbot manager
 * singleton to handle the chatbot button click.
 */
package fourier.milab.ui.research.activity.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import fourier.milab.ui.AInsteinChatbotManager

class MainScreenAInsteinOpenButton(private val showAInsteinDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = remember {
                {
                    // The flag is cleared before the manager call runs.
                    showAInsteinDialog.value = false
                    AInsteinChatbotManager.getInstance().onChatbotBtnClick()
                }
            }
        ) {
            Text("Open")
        }
    }
}
