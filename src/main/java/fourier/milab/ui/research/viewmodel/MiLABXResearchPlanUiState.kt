package fourier.milab.ui.research.viewmodel

import fourier.milab.ui.research.data.MiLABXResearchVariable

/**
 * Holds the state of the research plan:
 * variables, experiment setup, and measurement map.
 */
data class MiLABXResearchPlanUiState(
    val independentVariables: List<MiLABXResearchVariable> = emptyList(),
    val dependentVariables: List<MiLABXResearchVariable> = emptyList(),
    val constantVariables: List<MiLABXResearchVariable> = emptyList(),
    val numOfTreatments: Int = 0,
    val treatmentsDetails: String = "",
    val controlsCounts: Int = 0,
    val controlsDetails: String = "",
    val durationUnit: Int = 0,
    val durationOfExperiment: String = "",
    val sampleRate: String = "",
    val repetitionsCount: Int = 0,
    val measurementMap: Map<Int, String> = emptyMap()
)
