/*
 * Immutable material entry: nullable name plus a checked flag, false by default.
 */
package fourier.milab.ui.research.data

data class MiLABXResearchMaterial(
    val isChecked: Boolean = false,
    val name: String? = null
)
