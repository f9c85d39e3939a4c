/*
 * Describes one experiment attachment by its kind, its path and an optional name.
 */
package fourier.milab.ui.research.data

data class MiLABXResearchAttachedExperiment (
    val type: EnumExperimentAttachmentType,
    val path: String,
    val name: String? = null
)
