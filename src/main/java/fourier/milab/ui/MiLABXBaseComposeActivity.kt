/*
 * Provides an abstract Compose activity that subclasses fill with content. onCreate enables
 * edge-to-edge and hosts the subclass's BaseSetContent inside a full-size Surface padded clear of
 * system bars and cutouts. attachBaseContext keeps the incoming context before wrapping it with
 * the selected language. onResume registers the activity with the chatbot manager singleton and
 * onPause clears it, so the manager follows the foreground activity.
 */
package fourier.milab.ui

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fourier.milab.ui.common.data.preferences.language.Language

abstract class MiLABXBaseComposeActivity : ComponentActivity(),
    AInsteinChatbotManager.ChatbotListener {

    /**
     * Assigned in attachBaseContext, which runs before onCreate, so it holds the unwrapped context
     * without the language setting applied.
     */
    lateinit var originalActivityContext: Context


    abstract override fun onFloatingButtonClosed()

    @Composable
    abstract fun BaseSetContent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
            ) {
                BaseSetContent()
            }
        }
    }

    override fun attachBaseContext(base: Context) {
        originalActivityContext = base // Store reference to the ORIGINAL context
        // The context returned by Language.set becomes this activity's base, so its resources
        // follow sSelectedLanguage.
        super.attachBaseContext(Language.set(base, Language.sSelectedLanguage, true))
    }

    override fun onResume() {
        super.onResume()
        AInsteinChatbotManager.getInstance().setCurrentActivity(this)
    }

    override fun onPause() {
        super.onPause()
        AInsteinChatbotManager.getInstance().clearCurrentActivity(this)
    }
}
