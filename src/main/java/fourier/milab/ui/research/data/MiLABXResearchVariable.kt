/*
 * Immutable research variable record; type defaults to INDEPENDENT and measurementId to 0.
 */
package fourier.milab.ui.research.data

data class MiLABXResearchVariable(
    val type: EnumVariableType = EnumVariableType.INDEPENDENT,
    val name: String? = null,
    val measurementId: Int = 0,
    val explanation: String? = null
)
