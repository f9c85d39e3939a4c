/*
 * Immutable snapshot of the intro form: text fields default to empty, and isIntroValid is a stored
 * flag, false by default, not derived from them.
 */
package fourier.milab.ui.research.viewmodel

data class MiLABXResearchIntroUiState(
    val schoolName: String = "",
    val className: String = "",
    val studentsName: String = "",
    val researchQuestion: String = "",
    val scientificBackground: String = "",
    val hypothesis: String = "",
    val researchTitle: String = "",
    val isIntroValid: Boolean = false
)
