package fourier.milab.ui.research.viewmodel

/**
 * One sensor shown for a chosen measurement on the print screen. The print screen destructures it by
 * position, sensor id first and name second.
 */
data class ResearchSensorItem(
    val sensorId: Int,
    val name: String
)
