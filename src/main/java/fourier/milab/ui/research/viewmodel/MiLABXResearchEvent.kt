/*
 * Defines the closed set of events that describe each change or action on a research record, from
 * step navigation and form fields to variables, protocol, materials, saving, loading, printing and
 * opening attachments. Each event is a data class carrying only the payload that change needs, or
 * a data object when it needs none. Because the interface is sealed, a `when` over it can be
 * checked for exhaustiveness by the compiler.
 */
package fourier.milab.ui.research.viewmodel

import android.content.Context
import fourier.milab.ui.research.data.EnumVariableType
import fourier.milab.ui.research.data.MiLABXResearch
import fourier.milab.ui.research.data.MiLABXResearchAttachedExperiment

sealed interface MiLABXResearchEvent {
    // Navigation and lifecycle events
    data class GoToStep(val step: Int) : MiLABXResearchEvent
    data object NextStep : MiLABXResearchEvent
    data object PreviousStep : MiLABXResearchEvent
    data object CreateNewResearch : MiLABXResearchEvent

    // Research Information
    data class UpdateStudentsName(val name: String?) : MiLABXResearchEvent
    data class UpdateResearchTitle(val title: String?) : MiLABXResearchEvent
    data class UpdateSchoolName(val name: String?) : MiLABXResearchEvent

    data class AddAttachedExperiment(val experiment: MiLABXResearchAttachedExperiment) : MiLABXResearchEvent
    /**
     * Identifies the attached experiment by its position in a list rather than by the experiment
     * value itself.
     */
    data class RemoveAttachedExperiment(val index: Int) : MiLABXResearchEvent

    data class UpdateClassName(val name: String?) : MiLABXResearchEvent
    data class UpdateScientificBackground(val background: String?) : MiLABXResearchEvent
    data class UpdateResearchQuestion(val question: String?) : MiLABXResearchEvent
    data class UpdateHypothesis(val hypothesis: String?) : MiLABXResearchEvent

    // Variables
    data class AddVariable(val type: EnumVariableType) : MiLABXResearchEvent
    /**
     * The index only has meaning within the list of variables of the given type.
     */
    data class RemoveVariable(val type: EnumVariableType, val index: Int) : MiLABXResearchEvent
    data class UpdateVariableValue(val type: EnumVariableType, val index: Int, val value: String) : MiLABXResearchEvent
    /**
     * Unlike the events above, these carry no variable type, so the index alone must pick the
     * variable.
     */
    data class UpdateVariableExplanation(val index: Int, val text: String) : MiLABXResearchEvent
    data class UpdateVariableMeasurementId(val index: Int, val id: Int) : MiLABXResearchEvent

    // Protocol
    data object FetchSavedExperiments : MiLABXResearchEvent
    data class UpdateDeviceUsed(val device: Int) : MiLABXResearchEvent
    data class UpdateControlsDetails(val details: String?) : MiLABXResearchEvent
    data class UpdateControlsCounts(val count: Int) : MiLABXResearchEvent
    data class UpdateTreatmentsDetails(val details: String?) : MiLABXResearchEvent
    data class UpdateNumOfTreatments(val count: Int) : MiLABXResearchEvent
    data class UpdateRepetitionsCount(val count: Int) : MiLABXResearchEvent
    data class UpdateSampleRate(val rate: String?) : MiLABXResearchEvent
    /**
     * Material names are non-null here, while most text fields in this interface accept null.
     */
    data class AddMaterial(val name: String) : MiLABXResearchEvent
    data class UpdateMaterial(val index: Int, val name: String) : MiLABXResearchEvent
    data class RemoveMaterial(val index: Int) : MiLABXResearchEvent
    data class UpdateProtocol(val protocol: String?) : MiLABXResearchEvent

    data class UpdateDurationUnit(val unit: Int) : MiLABXResearchEvent
    data class UpdateDurationOfExperiment(val duration: String?) : MiLABXResearchEvent
    data object FetchSavedResearches : MiLABXResearchEvent
    /**
     * The callback is part of the data class, so equality between two SaveResearch events compares
     * the lambdas by reference.
     */
    data class SaveResearch(val onSaved: () -> Unit = {}) : MiLABXResearchEvent
    data class RemoveResearch(val research: MiLABXResearch) : MiLABXResearchEvent
    data class LoadResearch(val research: MiLABXResearch) : MiLABXResearchEvent
    data class LoadResearchById(val id: Int) : MiLABXResearchEvent
    /**
     * The Context travels with the event, so printing uses whatever Context the sender supplies at
     * that moment.
     */
    data class PrintResearch(val context: Context) : MiLABXResearchEvent
    data class UpdateConclusions(val conclusions: String?) : MiLABXResearchEvent
    data class OpenAttachmentInLab(val context: Context, val attachment: MiLABXResearchAttachedExperiment) :
        MiLABXResearchEvent
}
