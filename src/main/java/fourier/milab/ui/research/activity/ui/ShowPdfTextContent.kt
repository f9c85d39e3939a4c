/*
 * Renders the show-PDF label at full onSurface color only on a nonzero step with valid research
 * and no loading; any other case dims it.
 */
package fourier.milab.ui.research.activity.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import fourier.milab.ui.R

internal class ShowPdfTextContent(
	private val currentStep: () -> Int,
	private val isResearchValid: () -> Boolean,
	private val isDataLoading: () -> Boolean,
) {
	@Composable
	operator fun invoke() {
		val text = stringResource(R.string.research_show_pdf)
		val baseColor = MaterialTheme.colorScheme.onSurface
		// Step 0 dims the label even when valid and idle.
		val color = if (currentStep() != 0 && isResearchValid() && !isDataLoading()) baseColor else baseColor.copy(alpha = 0.4f)
		Text(text = text, color = color)
	}
}
