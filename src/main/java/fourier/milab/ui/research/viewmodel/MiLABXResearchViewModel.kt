/*
 * Holds one research plan as Compose state, driven as a four-step form, and saves, loads and
 * deletes it by calling package-level functions on the IO dispatcher. The UI sends
 * MiLABXResearchEvent values to onEvent, which routes them to update methods. Each update replaces
 * researchState with a modified copy, and the derived intro, plan and print UI states then
 * recompute from it. lastSavedResearch is the baseline for hasUnsavedChanges, and creating,
 * loading and saving a research each reset it. All asynchronous operations share the
 * _isDataLoading flag.
 */
package fourier.milab.ui.research.viewmodel

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvatra.lab_mate.CSensorsInfo
import fourier.milab.ui.MiLABXApplication
import fourier.milab.ui.MiLABXBaseComposeActivity
import fourier.milab.ui.MiLABXSharedPreferences
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity
import fourier.milab.ui.research.data.EnumExperimentAttachmentType
import fourier.milab.ui.research.data.EnumVariableType
import fourier.milab.ui.research.data.MiLABXResearch
import fourier.milab.ui.research.data.MiLABXResearchAttachedExperiment
import fourier.milab.ui.research.data.MiLABXResearchVariable
import fourier.milab.ui.utils.AppUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MiLABXResearchViewModel : ViewModel() {

    /**
     * Every edit replaces the whole object instead of mutating it, so Compose readers and the
     * derivedStateOf blocks below observe the change.
     */
    private val _researchState = mutableStateOf(MiLABXResearch())
    var researchState: MiLABXResearch
        get() = _researchState.value
        private set(value) { _researchState.value = value }

    private val _savedResearchesList = mutableStateOf<List<MiLABXResearch>>(emptyList())
    val savedResearchesList: List<MiLABXResearch> get() = _savedResearchesList.value

    /**
     * Pairs of record id and name; fetchSavedExperiments turns a null name into an empty string.
     */
    private val _savedExperimentsList = mutableStateOf<List<Pair<Int, String>>>(emptyList())
    val savedExperimentsList: List<Pair<Int, String>> get() = _savedExperimentsList.value

    /**
     * Set to true when each asynchronous operation starts. It is cleared by the fetch and load
     * methods, by the failure paths and by resetLoadingState.
     */
    val _isDataLoading = mutableStateOf(false)
    val isDataLoading: Boolean get() = _isDataLoading.value

    private val _isDataSaved = mutableStateOf(false)
    val isDataSaved: Boolean get() = _isDataSaved.value

    /**
     * Read once, when the view model is built. Any exception leaves the map empty, so
     * getMeasurementNameById returns null and the plan offers no measurements.
     */
    private val measurementMap: Map<Int, String> = try {
        CSensorsInfo.getInstance().workbookMeasurementsIds
    } catch (e: Exception) { emptyMap() }
    /**
     * Compared with != against researchState to detect unsaved edits.
     */
    var lastSavedResearch: MiLABXResearch? = null

    /**
     * Set to false by createNewResearch and to true by loadResearchById; shouldShowChatbotHelp
     * reads it.
     */
    var chatbotHelpShown by mutableStateOf(false)
    private var isNewResearch = false

    /**
     * Makes sure that a fresh view model already holds a blank research with one variable of each
     * type.
     */
    init { createNewResearch() }

    /**
     * Starts a blank research with one variable of each type and one empty material, so each list
     * opens with a row. The baseline is set to this same state, so a new research reports no
     * unsaved changes.
     */
    fun createNewResearch() {
        researchState = MiLABXResearch(
            researchVariables = listOf(
                MiLABXResearchVariable(EnumVariableType.INDEPENDENT),
                MiLABXResearchVariable(EnumVariableType.DEPENDENT),
                MiLABXResearchVariable(EnumVariableType.CONSTANT)
            ),
            materials = listOf("")
        )
        lastSavedResearch = researchState
        _isDataSaved.value = false
        isNewResearch = true
        chatbotHelpShown = false
    }

    /**
     * Recomputes whenever researchState is replaced. Null text fields become empty strings for the
     * text inputs.
     */
    val introUiState by derivedStateOf {
        MiLABXResearchIntroUiState(
            schoolName = researchState.schoolName ?: "",
            className = researchState.className ?: "",
            studentsName = researchState.studentsName ?: "",
            researchQuestion = researchState.researchQuestion ?: "",
            scientificBackground = researchState.scientificBackground ?: "",
            hypothesis = researchState.hypothesis ?: "",
            researchTitle = researchState.researchTitle ?: "",
            isIntroValid = isResearchIntroValid()
        )
    }

    /**
     * Splits the variables by type and keeps their relative order. A variable's position inside
     * its filtered list is the index that the update and remove methods take.
     */
    val planUiState by derivedStateOf {
        val independentVariable = researchState.researchVariables?.filter {
            it.type == EnumVariableType.INDEPENDENT
        } ?: emptyList()
        val dependentVariable = researchState.researchVariables?.filter {
            it.type == EnumVariableType.DEPENDENT
        } ?: emptyList()
        val constantVariable = researchState.researchVariables?.filter {
            it.type == EnumVariableType.CONSTANT
        } ?: emptyList()

        MiLABXResearchPlanUiState(
            independentVariables = independentVariable,
            dependentVariables = dependentVariable,
            constantVariables = constantVariable,
            numOfTreatments = researchState.numOfTreatments,
            treatmentsDetails = researchState.treatmentsDetails ?: "",
            controlsCounts = researchState.controlsCounts,
            controlsDetails = researchState.controlsDetails ?: "",
            durationUnit = researchState.durationUnit,
            durationOfExperiment = researchState.durationOfExperiment ?: "",
            sampleRate = researchState.sampleRate ?: "",
            repetitionsCount = researchState.repetitionsCount,
            measurementMap = measurementMap
        )
    }

    /**
     * Also reads savedExperimentsList, so it recomputes when fetchSavedExperiments completes.
     */
    val printUiState by derivedStateOf {
        MiLABXResearchPrintUiState(
            recordId = researchState.recordId,
            deviceUsed = researchState.deviceUsed,
            selectedSensors = getResearchSensorItems(),
            materialsList = researchState.materials ?: emptyList(),
            protocol = researchState.protocol ?: "",
            attachedExperiments = researchState.attachedExperiments ?: emptyList(),
            conclusions = researchState.conclusions ?: "",
            savedExperiments = savedExperimentsList
        )
    }

    private val _showChatbotTopBarButton = mutableStateOf(false)
    var showChatbotTopBarButton: Boolean
        get() = _showChatbotTopBarButton.value
        set(value) { _showChatbotTopBarButton.value = value }

    /**
     * Valid steps run from 0 to 3.
     */
    private val _currentStep = mutableIntStateOf(0)
    val currentStep: Int get() = _currentStep.intValue

    /**
     * Moves forward without checking the intro, unlike goToStep.
     */
    fun goToNextStep() { if (currentStep < 3) _currentStep.intValue++ }
    fun goToPreviousStep() { if (currentStep > 0) _currentStep.intValue-- }
    /**
     * Ignores out-of-range steps. From step 1, a forward jump is refused while the intro is
     * invalid: with an empty title, goToStep(2) returns and the step stays 1. Backward jumps are
     * always allowed.
     */
    fun goToStep(step: Int) {
        if (step in 0..3) {
            if (step > currentStep && currentStep == 1 && !isResearchIntroValid()) {
                return
            }
            _currentStep.intValue = step
        }
    }

    fun hasUnsavedChanges(): Boolean {
        return researchState != lastSavedResearch
    }

    /**
     * Walks down the chain of ContextWrapper base contexts until it finds an Activity, and returns
     * null if the chain ends without one.
     */
    internal fun getActivity(context: Context): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> getActivity(context.baseContext)
        else -> null
    }

    /**
     * For the explanation and measurement-id events, the type is always DEPENDENT, whatever the
     * event carries.
     */
    fun onEvent(event: MiLABXResearchEvent) {
        when (event) {
            is MiLABXResearchEvent.UpdateSchoolName -> updateSchoolName(event.name)
            is MiLABXResearchEvent.UpdateClassName -> updateClassName(event.name)
            is MiLABXResearchEvent.UpdateStudentsName -> updateStudentsName(event.name)
            is MiLABXResearchEvent.UpdateResearchQuestion -> updateResearchQuestion(event.question)
            is MiLABXResearchEvent.UpdateScientificBackground -> updateScientificBackground(event.background)
            is MiLABXResearchEvent.UpdateHypothesis -> updateHypothesis(event.hypothesis)
            is MiLABXResearchEvent.UpdateResearchTitle -> updateResearchTitle(event.title)
            is MiLABXResearchEvent.AddVariable -> addVariable(event.type)
            is MiLABXResearchEvent.RemoveVariable -> removeVariable(event.type, event.index)
            is MiLABXResearchEvent.UpdateVariableValue -> updateVariableValue(event.type, event.index, event.value)
            is MiLABXResearchEvent.UpdateVariableExplanation -> updateVariableExplanation(EnumVariableType.DEPENDENT, event.index, event.text)
            is MiLABXResearchEvent.UpdateVariableMeasurementId -> updateVariableMeasurementId(EnumVariableType.DEPENDENT, event.index, event.id)
            is MiLABXResearchEvent.UpdateNumOfTreatments -> updateNumOfTreatments(event.count)
            is MiLABXResearchEvent.UpdateTreatmentsDetails -> updateTreatmentsDetails(event.details)
            is MiLABXResearchEvent.UpdateControlsCounts -> updateControlsCounts(event.count)
            is MiLABXResearchEvent.UpdateControlsDetails -> updateControlsDetails(event.details)
            is MiLABXResearchEvent.UpdateDurationUnit -> updateDurationUnit(event.unit)
            is MiLABXResearchEvent.UpdateDurationOfExperiment -> updateDurationOfExperiment(event.duration)
            is MiLABXResearchEvent.UpdateSampleRate -> updateSampleRate(event.rate)
            is MiLABXResearchEvent.UpdateRepetitionsCount -> updateRepetitionsCount(event.count)
            is MiLABXResearchEvent.UpdateDeviceUsed -> updateDeviceUsed(event.device)
            is MiLABXResearchEvent.AddMaterial -> addMaterial(event.name)
            is MiLABXResearchEvent.UpdateMaterial -> updateMaterial(event.index, event.name)
            is MiLABXResearchEvent.RemoveMaterial -> removeMaterial(event.index)
            is MiLABXResearchEvent.UpdateProtocol -> updateProtocol(event.protocol)
            is MiLABXResearchEvent.AddAttachedExperiment -> addAttachedExperiment(event.experiment)
            is MiLABXResearchEvent.RemoveAttachedExperiment -> removeAttachedExperiment(event.index)
            is MiLABXResearchEvent.UpdateConclusions -> updateConclusions(event.conclusions)
            MiLABXResearchEvent.NextStep -> goToNextStep()
            MiLABXResearchEvent.PreviousStep -> goToPreviousStep()
            is MiLABXResearchEvent.GoToStep -> goToStep(event.step)
            is MiLABXResearchEvent.SaveResearch -> saveResearch(event.onSaved)
            is MiLABXResearchEvent.PrintResearch -> printResearch(event.context)
            MiLABXResearchEvent.FetchSavedResearches -> fetchSavedResearches()
            is MiLABXResearchEvent.LoadResearch -> loadResearch(event.research)
            is MiLABXResearchEvent.LoadResearchById -> loadResearchById(event.id)
            MiLABXResearchEvent.CreateNewResearch -> createNewResearch()
            MiLABXResearchEvent.FetchSavedExperiments -> fetchSavedExperiments()
            is MiLABXResearchEvent.OpenAttachmentInLab -> openAttachmentInLab(event.context, event.attachment)
            is MiLABXResearchEvent.RemoveResearch -> removeResearch(event.research)
        }
    }

    /**
     * Each setter copies the research with one field changed; passing null clears that field.
     */
    fun updateSchoolName(newName: String?) { researchState = researchState.copy(schoolName = newName) }
    fun updateClassName(newName: String?) { researchState = researchState.copy(className = newName) }
    fun updateStudentsName(newName: String?) { researchState = researchState.copy(studentsName = newName) }
    fun updateResearchQuestion(newQuestion: String?) { researchState = researchState.copy(researchQuestion = newQuestion) }
    fun updateScientificBackground(newBackground: String?) { researchState = researchState.copy(scientificBackground = newBackground) }
    fun updateHypothesis(newHypothesis: String?) { researchState = researchState.copy(hypothesis = newHypothesis) }
    fun updateResearchTitle(newTitle: String?) { researchState = researchState.copy(researchTitle = newTitle) }
    fun updateResearchVariables(newVariables: List<MiLABXResearchVariable>?) { researchState = researchState.copy(researchVariables = newVariables) }
    fun updateNumOfTreatments(newCount: Int) { researchState = researchState.copy(numOfTreatments = newCount) }
    fun updateTreatmentsDetails(newDetails: String?) { researchState = researchState.copy(treatmentsDetails = newDetails) }
    fun updateControlsCounts(newCount: Int) { researchState = researchState.copy(controlsCounts = newCount) }
    fun updateControlsDetails(newDetails: String?) { researchState = researchState.copy(controlsDetails = newDetails) }
    fun updateDurationUnit(newUnit: Int) { researchState = researchState.copy(durationUnit = newUnit) }
    fun updateDurationOfExperiment(newDuration: String?) { researchState = researchState.copy(durationOfExperiment = newDuration) }
    fun updateSampleRate(newRate: String?) { researchState = researchState.copy(sampleRate = newRate) }
    fun updateDurationDetails(newDetails: String?) { researchState = researchState.copy(durationDetails = newDetails) }
    fun updateRepetitionsCount(newCount: Int) { researchState = researchState.copy(repetitionsCount = newCount) }
    fun updateDeviceUsed(newDevice: Int) { researchState = researchState.copy(deviceUsed = newDevice) }
    fun updateProtocol(newProtocol: String?) { researchState = researchState.copy(protocol = newProtocol) }
    fun updateConclusions(newConclusions: String?) { researchState = researchState.copy(conclusions = newConclusions) }

    /**
     * The qualified call targets the package-level function, not this member. After the deletion,
     * the list is refreshed, and that refresh clears the loading flag. If the deleted record is
     * the one being edited, a new blank research replaces it.
     */
    fun removeResearch(research: MiLABXResearch) {
        _isDataLoading.value = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { fourier.milab.ui.research.viewmodel.removeResearch(research) }
                fetchSavedResearches()
                if (researchState.recordId == research.recordId) {
                    createNewResearch()
                }
            } catch (e: Exception) {
                Log.e("MiLABX", "Failed to delete research ${research.recordId}", e)
                // This path clears the flag itself, because the refresh never runs here.
                _isDataLoading.value = false
            }
        }
    }

    fun printResearch(context: Context) {
        _isDataLoading.value = true
        // The cast throws if the context does not resolve to a MiLABXBaseComposeActivity. The
        // loading flag was already set before that happens.
        val activity = getActivity(context) as MiLABXBaseComposeActivity
        viewModelScope.launch {
            // Passes this view model so the package-level function can read the current research.
            fourier.milab.ui.research.viewmodel.printResearch(context, this@MiLABXResearchViewModel, activity)
        }
    }

    /**
     * onSaved runs only after a successful write, or at once when there is nothing to save.
     */
    fun saveResearch(onSaved: () -> Unit = {}) {
        _isDataLoading.value = true
        _isDataSaved.value = false

        // When nothing differs from the baseline, no I/O runs and the research is flagged as
        // saved.
        if (!hasUnsavedChanges()) {
            _isDataSaved.value = true
            onSaved()
            return
        }

        viewModelScope.launch {
            try {
                // The orphans must be computed before the baseline is overwritten. An orphan is an
                // attachment from the last save that is not FROM_DB and whose path no longer
                // appears. Example: the last save had paths A and B and the current list has only
                // A, so B is deleted.
                val currentPaths = researchState.attachedExperiments?.map { it.path } ?: emptyList()
                val orphanedAttachments = lastSavedResearch?.attachedExperiments?.filter {
                    it.type != EnumExperimentAttachmentType.FROM_DB && !currentPaths.contains(it.path)
                } ?: emptyList()

                // A recordId of 0 marks a research that has never been stored. The insert returns
                // the new id, which is written into the state before that state becomes the
                // baseline, so the two stay equal.
                if (researchState.recordId == 0) {
                    val newId = withContext(Dispatchers.IO) { insertResearchRecord(this@MiLABXResearchViewModel) }
                    researchState = researchState.copy(recordId = newId.toInt())
                    lastSavedResearch = researchState
                } else {
                    withContext(Dispatchers.IO) { updateResearchRecord(this@MiLABXResearchViewModel) }
                    lastSavedResearch = researchState
                }

                // Files are deleted only after the record write succeeds, so a failed write leaves
                // them in place.
                withContext(Dispatchers.IO) { deleteAttachedFiles(orphanedAttachments) }

                // Flag success after all I/O completes
                _isDataSaved.value = true
                onSaved()
            } catch (e: Exception) {
                _isDataLoading.value = false
                _isDataSaved.value = false
                Log.d("Error inserting", "fail $e")
            }
        }
    }

    /**
     * Waits 500 ms before reading the list on the IO dispatcher. It sets the loading flag inside
     * the coroutine and clears it when done.
     */
    fun fetchSavedResearches() {
        viewModelScope.launch {
            _isDataLoading.value = true
            delay(500)
            val loadedList = withContext(Dispatchers.IO) { fetchSavedResearchList() }
            _savedResearchesList.value = loadedList
            _isDataLoading.value = false
        }
    }

    fun fetchSavedExperiments() {
        viewModelScope.launch {
            _isDataLoading.value = true
            delay(300)
            // A null experiment name becomes an empty string.
            val loaded = withContext(Dispatchers.IO) { fetchSavedExperimentList().map { it.first to (it.second ?: "") } }
            _savedExperimentsList.value = loaded
            _isDataLoading.value = false
        }
    }

    /**
     * Loads with the package-level function. A null result leaves the current research untouched.
     * A loaded research is not new, so the chatbot help stays hidden.
     */
    fun loadResearchById(id: Int) {
        viewModelScope.launch {
            _isDataLoading.value = true
            val research = withContext(Dispatchers.IO) { fourier.milab.ui.research.viewmodel.loadResearch(id) }
            if (research != null) {
                loadResearch(research)
                isNewResearch = false
                chatbotHelpShown = true
            }
            _isDataLoading.value = false
        }
    }

    fun resetLoadingState() { _isDataLoading.value = false }

    /**
     * The baseline becomes the given research, so it starts with no unsaved changes. It does not
     * change isNewResearch or chatbotHelpShown.
     */
    fun loadResearch(research: MiLABXResearch) {
        researchState = research
        lastSavedResearch = research
    }

    /**
     * Returns a mutable copy so edits never touch the list held by researchState.
     */
    fun getVariablesStateCopy(): MutableList<MiLABXResearchVariable> = (researchState.researchVariables ?: emptyList()).toMutableList()
    fun addVariable(type: EnumVariableType) {
        val currentState = getVariablesStateCopy()
        currentState.add(MiLABXResearchVariable(type))
        updateResearchVariables(currentState)
    }
    /**
     * The index counts only variables of the given type. Index 0 is never removed, so each type
     * keeps its first row. Example: with [I, D0, D1, C], removeVariable(DEPENDENT, 1) removes D1.
     * An index past the last match changes nothing and does not update the state.
     */
    fun removeVariable(type: EnumVariableType, index: Int) {
        if (index <= 0) return
        val currentState = getVariablesStateCopy()
        var count = 0
        for (i in currentState.indices) {
            if (currentState[i].type == type) {
                if (count == index) {
                    currentState.removeAt(i)
                    updateResearchVariables(currentState)
                    return
                }
                count++
            }
        }
    }
    /**
     * Uses the same per-type counting as removeVariable. An index with no match still reassigns an
     * equal list.
     */
    fun updateVariableValue(type: EnumVariableType, index: Int, newName: String) {
        val currentState = getVariablesStateCopy()
        var count = 0
        for (i in currentState.indices) {
            if (currentState[i].type == type) {
                if (count == index) {
                    currentState[i] = currentState[i].copy(name = newName)
                }
                count++
            }
        }
        updateResearchVariables(currentState)
    }
    /**
     * Only dependent variables take an explanation; any other type returns at once.
     */
    fun updateVariableExplanation(type: EnumVariableType, index: Int, explanation: String) {
        if (type != EnumVariableType.DEPENDENT) return
        val currentState = getVariablesStateCopy()
        var count = 0
        for (i in currentState.indices) {
            if (currentState[i].type == type) {
                if (count == index) {
                    currentState[i] = currentState[i].copy(explanation = explanation)
                }
                count++
            }
        }
        updateResearchVariables(currentState)
    }
    /**
     * A measurementId of 0 counts as no measurement in getSelectedMeasurements and
     * getResearchSensorItems.
     */
    fun updateVariableMeasurementId(type: EnumVariableType, index: Int, measurementId: Int) {
        val currentState = getVariablesStateCopy()
        var count = 0
        for (i in currentState.indices) {
            if (currentState[i].type == type) {
                if (count == index) {
                    currentState[i] = currentState[i].copy(measurementId = measurementId)
                }
                count++
            }
        }
        updateResearchVariables(currentState)
    }

    /**
     * updateMaterial and removeMaterial throw IndexOutOfBoundsException for an index outside the
     * list.
     */
    fun getMaterialsStateCopy(): MutableList<String> = (researchState.materials ?: emptyList()).toMutableList()
    fun addMaterial(name: String) {
        val current = getMaterialsStateCopy()
        current.add(name)
        researchState = researchState.copy(materials = current.toList())
    }
    fun updateMaterial(index: Int, name: String) {
        val current = getMaterialsStateCopy()
        current[index] = name
        researchState = researchState.copy(materials = current.toList())
    }
    fun removeMaterial(index: Int) {
        val current = getMaterialsStateCopy()
        current.removeAt(index)
        researchState = researchState.copy(materials = current.toList())
    }
    fun getAttachedExperimentsStateCopy(): MutableList<MiLABXResearchAttachedExperiment> = (researchState.attachedExperiments ?: emptyList()).toMutableList()
    /**
     * Delegates the add-or-replace rule to the research object.
     */
    fun addAttachedExperiment(experiment: MiLABXResearchAttachedExperiment) {
        researchState = researchState.addOrReplaceAttachment(experiment)
    }
    /**
     * The attachment's file stays on disk here; saveResearch deletes it later as an orphan.
     */
    fun removeAttachedExperiment(index: Int) {
        val current = getAttachedExperimentsStateCopy()
        current.removeAt(index)
        researchState = researchState.copy(attachedExperiments = current.toList())
    }
    /**
     * The intro is valid only when both the title and the students' name are non-empty; goToStep
     * and introUiState use this check.
     */
    fun isResearchIntroValid(): Boolean {
        return !researchState.researchTitle.isNullOrEmpty() && !researchState.studentsName.isNullOrEmpty()
    }
    fun getMeasurementNameById(id: Int): String? = measurementMap[id]
    /**
     * Dependent variables whose measurementId is 0 are skipped.
     */
    fun getSelectedMeasurements(): List<Int> {
        return researchState.researchVariables
            ?.filter { it.type == EnumVariableType.DEPENDENT && it.measurementId != 0 }
            ?.map { it.measurementId } ?: emptyList()
    }
    /**
     * A measurement missing from measurementMap gets an empty name.
     */
    fun getResearchSensorItems(): List<ResearchSensorItem> {
        return researchState.researchVariables
            ?.filter { it.type == EnumVariableType.DEPENDENT && it.measurementId != 0 }
            ?.map { variable ->
                val measurementName = getMeasurementNameById(variable.measurementId) ?: ""
                val sensorId = getSensorIdForMeasurement(variable.measurementId)
                ResearchSensorItem(
                    sensorId = sensorId,
                    name = measurementName
                )
            } ?: emptyList()
    }
    /**
     * A non-positive id returns an empty list. Otherwise the !! throws if CSensorsInfo returns
     * null. Each sensor name is localized with the unit index stored in shared preferences for
     * that sensor and measurement.
     */
    fun getSensorsForMeasurement(measurementId: Int): List<ResearchSensorItem> {
        if (measurementId <= 0) return emptyList()
        return CSensorsInfo.getSensorsByMeasurementId(measurementId)!!.map { pair ->
            val index = MiLABXSharedPreferences.measurementUnitIndex(
                MiLABXApplication.sharedInstance() as ContextWrapper,
                pair.first.sensorID, pair.second
            )
            ResearchSensorItem(
                sensorId = pair.first.sensorID.getVal(),
                name = AppUtils.localizedFullSensorName(
                    MiLABXApplication.sharedInstance() as Context,
                    pair.first, pair.second, index
                )
            )
        }
    }

    fun getSensorIdForMeasurement(measurementId: Int): Int {
        return CSensorsInfo.getFirstSensorIdByMeasurementId(measurementId)
    }

    /**
     * MIB attachments are passed as content URIs from the FileProvider with authority
     * "<package>.provider". FROM_DB attachments store the record id in path, and toInt throws if
     * path is not numeric. Any other type sends only the "From" extra.
     */
    fun openAttachmentInLab(context: Context, attachment: MiLABXResearchAttachedExperiment) {
        val intent = Intent(context, MiLABXQSMainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            if (attachment.type == EnumExperimentAttachmentType.MIB) {
                val file = File(attachment.path)
                val fileUri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
                putExtra("extra_filetoopen", fileUri)
                putExtra("Mode", AppUtils.EnumAppState.QS_EXTERNAL_MODE.ordinal)
            } else if (attachment.type == EnumExperimentAttachmentType.FROM_DB) {
                putExtra("EXTRA_RECORD_ID_TO_OPEN", attachment.path.toInt())
                putExtra("Mode", AppUtils.EnumAppState.QS_LOCAL_STORAGE_MODE.ordinal)
            }
            putExtra("From", 1)
        }
        context.startActivity(intent)
    }

    /**
     * The help shows only on step 1, for a research created in this session, and only until
     * chatbotHelpShown is set.
     */
    fun shouldShowChatbotHelp(): Boolean {
        return currentStep == 1 && isNewResearch && !chatbotHelpShown
    }
}
