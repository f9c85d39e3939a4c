/*
 * Holds everything shown when printing a research record as one immutable value; every field
 * defaults to zero or empty, so a no-argument instance is blank.
 */
package fourier.milab.ui.research.viewmodel

import fourier.milab.ui.research.data.MiLABXResearchAttachedExperiment

/**
 * As a data class, updates go through copy() and two states compare equal field by field.
 */
data class MiLABXResearchPrintUiState(
    val recordId: Int = 0,
    val deviceUsed: Int = 0,
    val selectedSensors: List<ResearchSensorItem> = emptyList(),
    val materialsList: List<String> = emptyList(),
    val protocol: String = "",
    val attachedExperiments: List<MiLABXResearchAttachedExperiment> = emptyList(),
    val conclusions: String = "",
    val savedExperiments: List<Pair<Int, String>> = emptyList(),
)
