/*
 * Renders the research print page: one scrolling form built from device, sensors, materials,
 * protocol, experiments and conclusions sections, followed by the print and go-to-lab buttons. UI
 * state is never passed as a value. Each section gets a lambda that reads one field from
 * `state()`, so the read happens inside that section, and every user edit goes back up as a
 * `MiLABXResearchEvent` through `onEvent`. Both buttons first send `SaveResearch`. Its `onSaved`
 * callback checks `isDataSaved()`, then either prints or launches the quick-start activity, or
 * else raises a local failure dialog. The experiments section copies picked images and `.mib`
 * files into `filesDir`, or takes a saved entry's id, and attaches the result with
 * `AddAttachedExperiment`.
 */
package fourier.milab.ui.research.activity.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.talvatra.lab_mate.EnumSensors
import com.talvatra.lab_mate.LabmatesHandler
import com.google.firebase.analytics.FirebaseAnalytics
import fourier.milab.ui.quickstart.activity.MiLABXQSMainActivity
import fourier.milab.ui.research.activity.ui.theme.AndroidTheme
import fourier.milab.ui.research.activity.ui.theme.titleSmallBold
import fourier.milab.ui.research.data.EnumExperimentAttachmentType
import fourier.milab.ui.research.data.MiLABXResearchAttachedExperiment
import fourier.milab.ui.research.viewmodel.MiLABXResearchEvent
import fourier.milab.ui.research.viewmodel.MiLABXResearchPrintUiState
import fourier.milab.ui.research.viewmodel.ResearchSensorItem
import fourier.milab.ui.utils.AppUtils
import fourier.milab.ui.utils.StringUtils
import fourier.milab.ui.utils.SystemUtils
import java.io.File
import fourier.milab.ui.R

/**
 * Every input is a lambda rather than a value, so this body never reads the research state itself.
 * A change to, say, `protocol` is read only where `ProtocolSection` invokes its lambda, not here.
 */
@Composable
fun MiLABXResearchPrintScreen(
    state: () -> MiLABXResearchPrintUiState,
    isDataLoading: () -> Boolean,
    isDataSaved: () -> Boolean,
    onEvent: (MiLABXResearchEvent) -> Unit
) {
    val scrollState = rememberScrollState()
    // Logs on each run of this body under the tag "recomposition". Every section logs under the
    // same tag, so filtering on it shows which parts recompose after an edit.
    Log.d("recomposition", "PRINT SCREEN RECOMPOSED")
    
    // Get context for navigation
    val context = LocalContext.current
    
    // State for failure dialog
    var showFailureDialog by remember { mutableStateOf(false) }
    
    // Padding comes before `fillMaxSize`, so the 16 dp margin sits outside the scrolling area. The
    // whole form scrolls as one column.
    Column(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxSize()
            .verticalScroll(scrollState)
    ) {
        //title
        Text(
            stringResource(R.string.research_print_page_title),
            modifier = Modifier.padding(8.dp),
            style = MaterialTheme.typography.titleLarge
        )

        // The sections are called in the order they appear on screen. Each lambda selects a single
        // field, so a section depends only on the field it displays.
        DeviceSection(deviceUsed = { state().deviceUsed }, onEvent = onEvent)
        HorizontalDivider(modifier = Modifier.padding(8.dp))

        SensorListSection(sensorsList = { state().selectedSensors }, onEvent = onEvent)
        HorizontalDivider(modifier = Modifier.padding(8.dp))

        MaterialsSection(materialsList = { state().materialsList }, onEvent = onEvent)
        HorizontalDivider(modifier = Modifier.padding(8.dp))

        ProtocolSection(protocol = { state().protocol }, onEvent = onEvent)
        HorizontalDivider(modifier = Modifier.padding(8.dp))

        // `isDataLoading` is passed positionally as the third argument. The section needs it to
        // show a spinner in its saved-experiments dialog.
        ExperimentsSection(
            attachedExperiments = { state().attachedExperiments },
            savedExperiments = { state().savedExperiments },
            isDataLoading,
            onEvent = onEvent
        )
        HorizontalDivider(modifier = Modifier.padding(8.dp))

        ConclusionSection(conclusions = { state().conclusions }, onEvent = onEvent)
        HorizontalDivider(modifier = Modifier.padding(8.dp))

        // Saving always comes first. `PrintResearch` is sent only from inside `onSaved`, and only
        // when `isDataSaved()` is true at the moment the callback runs. Otherwise the failure
        // dialog flag is set.
        val onPrint: () -> Unit = {
            onEvent(
                MiLABXResearchEvent.SaveResearch(
                    onSaved =
                        {
                            if (isDataSaved()) {
                                // The composable's context travels in the event, so whatever
                                // handles `PrintResearch` receives it.
                                onEvent(MiLABXResearchEvent.PrintResearch(context))
                            } else {
                                // Show failure dialog
                                showFailureDialog = true
                            }
                        }
                )
            )
        }

        // Follows the same save-then-check order as `onPrint`. On success it leaves this screen
        // for `MiLABXQSMainActivity` instead of printing.
        val onGoToLab: () -> Unit = {
            onEvent(
                MiLABXResearchEvent.SaveResearch(
                    onSaved = {
                        if (isDataSaved()) {
                            // Create intent to launch MiLABXQSMainActivity
                            val intent =
                                Intent(context, MiLABXQSMainActivity::class.java).apply {
                                    // The target activity receives two extras: a true flag under
                                    // `"EXTRA_FROM_RESEARCH"` and the record id under
                                    // `"EXTRA_RESEARCH_ID"`.
                                    putExtra("EXTRA_FROM_RESEARCH", true)
                                    // `state()` is called when the callback runs, not when the
                                    // lambda was built. It therefore returns whatever `recordId`
                                    // the state holds after the save reports back.
                                    putExtra("EXTRA_RESEARCH_ID", state().recordId)
                                }
                            context.startActivity(intent)
                        } else {
                            // Show failure dialog
                            showFailureDialog = true
                        }
                    },
                )
            )
        }

        // Both buttons read `isDataLoading` through the lambda and are disabled while it returns
        // true.
        ButtonsSection(
            onPrint = onPrint,
            onGoToLab = onGoToLab,
            isDataLoading = isDataLoading
        )
    }
    
    // Failure Dialog
    if (showFailureDialog) {
        // The dialog stays up until either its dismiss or its OK button clears
        // `showFailureDialog`. The flag is held with `remember`, so it survives recomposition but
        // not recreation of the composition.
        MiLABXResearchDialog(
            onDismiss = { showFailureDialog = false },
            title = stringResource(R.string.common_unexpected_error),
            content = {
                Text(stringResource(R.string.common_unexpected_error_short))
            },
            confirmButton = {
                TextButton(onClick = { showFailureDialog = false }) {
                    Text("OK")
                }
            }
        )
    }
}

/**
 * Shows two selectable device images. Index 0 is the tablet icon and index 1 is the labmate icon.
 * Selection is reported as `UpdateDeviceUsed(index)` and drawn from the `deviceUsed` value that
 * comes back.
 */
@Composable
fun DeviceSection(
    deviceUsed: () -> Int,
    onEvent: (MiLABXResearchEvent) -> Unit
) {
    val context = LocalContext.current
    // Wrapping the read in `derivedStateOf` means readers of `selectedDevice` are invalidated only
    // when the Int actually changes, for example from 0 to 1. Other changes in the same state
    // object do not trigger it.
    val selectedDevice by remember { derivedStateOf { deviceUsed() } }
    Log.d("recomposition", "DEVICE RECOMPOSED")
    
    Column(
        modifier = Modifier.padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title sits in its own padded column, separate from the row or column of buttons
        // below it.
        Text(stringResource(R.string.research_device_selection), style = MaterialTheme.typography.titleSmallBold)
    }

    // A phone held in portrait stacks the two buttons vertically. Any other case, such as a tablet
    // or a phone in landscape, puts them side by side.
    if (!SystemUtils.isPhonePortrait(context)) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The button whose index equals `selectedDevice` gets the primary-colored border. A
            // value other than 0 or 1 leaves both unhighlighted.
            DeviceIconButton(
                isSelected = selectedDevice == 0,
                icon = R.drawable.research_tablet_icon,
                onClick = {
                    onEvent(
                        MiLABXResearchEvent.UpdateDeviceUsed(0)
                    )
                }
            )

            // The index-to-icon mapping is written out in both layout branches. Changing it in one
            // branch without the other would make the two orientations disagree.
            DeviceIconButton(
                isSelected = selectedDevice == 1,
                icon = R.drawable.research_labmate_icon,
                onClick = {
                    onEvent(
                        MiLABXResearchEvent.UpdateDeviceUsed(1)
                    )
                }
            )
        }
    } else {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The portrait branch uses the same two buttons and the same indices as the row branch
            // above.
            DeviceIconButton(
                isSelected = selectedDevice == 0,
                icon = R.drawable.research_tablet_icon,
                onClick = {
                    onEvent(
                        MiLABXResearchEvent.UpdateDeviceUsed(0)
                    )
                }
            )

            // This button sends index 1, matching the labmate icon in the row branch.
            DeviceIconButton(
                isSelected = selectedDevice == 1,
                icon = R.drawable.research_labmate_icon,
                onClick = {
                    onEvent(
                        MiLABXResearchEvent.UpdateDeviceUsed(1)
                    )
                }
            )
        }
    }
}

/**
 * Lists the chosen sensors, each with its icon glyph and measurement name. Tapping "back to setup"
 * sends `PreviousStep`.
 */
@Composable
fun SensorListSection(
    sensorsList: () -> List<ResearchSensorItem>,
    onEvent: (MiLABXResearchEvent) -> Unit
) {
    // The list is read through `derivedStateOf`, so this section is invalidated only when the list
    // value changes.
    val sensors by remember { derivedStateOf { sensorsList() } }
    Log.d("recomposition", "SENSOR LIST RECOMPOSED")

    Column(
        modifier = Modifier.padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource(R.string.research_sensors_list), style = MaterialTheme.typography.titleSmallBold)

            Row(
                modifier = Modifier
                    .clickable {
                        // The whole back row, icon and label together, is the click target.
                        onEvent(MiLABXResearchEvent.PreviousStep)
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.research_arrow_left_icon),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Text(
                    stringResource(R.string.research_back_to_setup),
                    modifier = Modifier.padding(start = 4.dp),
                    style = MaterialTheme.typography.titleSmall
                )
            }
        }

        // Destructuring binds each `ResearchSensorItem`'s first component as `sensorId` and its
        // second as `measurementName`. `SensorListItem` takes them in the opposite order, name
        // first.
        sensors.forEach { (sensorId, measurementName) ->
            SensorListItem(measurementName, sensorId)
        }
    }
}

/**
 * Edits a list of material names as one text field per row. Rows are addressed purely by position
 * in the add, update and remove events.
 */
@Composable
fun MaterialsSection(
    materialsList: () -> List<String>,
    onEvent: (MiLABXResearchEvent) -> Unit
) {
    Log.d("recomposition", "materials RECOMPOSED")
    // The count and the list are derived separately. Typing in a field changes `materials` but not
    // `materialsCount`, so this loop is rebuilt only when a row is added or removed. For example,
    // editing ["a","b"] to ["a","bc"] keeps the count at 2.
    val materialsCount by remember { derivedStateOf { materialsList().size } }
    // `materials` is read only inside the `name` lambda, which `MaterialItem` invokes. A text edit
    // is therefore picked up in the item, not in this section.
    val materials by remember { derivedStateOf { materialsList() } }
    Column(
        modifier = Modifier.padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(stringResource(R.string.research_materials_title), style = MaterialTheme.typography.titleSmallBold)

        // Indices shift after a removal. `RemoveMaterial(1)` on ["a","b","c"] leaves ["a","c"],
        // and row 1 then shows "c" and sends its edits as index 1.
        for (i in 0 until materialsCount) {
            Row(
                modifier = Modifier
                    .padding(8.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each row's callback captures its own index `i`, so `UpdateMaterial(i, text)`
                // names the row's position at the time it was composed.
                MaterialItem(
                    name = { materials[i] },
                    onValueChanged = { materialName -> onEvent(MiLABXResearchEvent.UpdateMaterial(i, materialName)) }
                )

                // Row 0 never gets a remove control, so the first material cannot be deleted from
                // here. If the list is empty, no rows are drawn and only the add element appears.
                if (i > 0) {
                    RemoveValueElement(
                        modifier = Modifier
                            .clickable {
                                // The remove element gets its click behaviour through the modifier
                                // passed in, not through its own parameters.
                                onEvent(MiLABXResearchEvent.RemoveMaterial(i))
                            }
                    )
                }
            }
        }

        AddValueElement(
            modifier = Modifier.clickable {
                // Adding sends an empty name, so the new row shows the placeholder text until the
                // user types.
                onEvent(MiLABXResearchEvent.AddMaterial(""))
            },
            stringResource(R.string.research_add_material)
        )
    }
}

/**
 * A single multi-line text field for the protocol. The `protocol` lambda is handed straight to
 * `SimpleFormElement`, which decides where it is read.
 */
@Composable
fun ProtocolSection(
    protocol: () -> String,
    onEvent: (MiLABXResearchEvent) -> Unit
) {
    Log.d("recomposition", "Protocols RECOMPOSED")
    Column(
        modifier = Modifier.padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(stringResource(R.string.research_protocol), style = MaterialTheme.typography.titleSmallBold)

        // Every change is forwarded as `UpdateProtocol` with the full new text, not a difference
        // from the old text.
        SimpleFormElement(
            description = stringResource(R.string.research_protocol_description),
            value = protocol,
            valuePlaceHolder = stringResource(R.string.research_protocol_placeholder),
            onValueChanged = { newProtocol ->
                onEvent(
                    MiLABXResearchEvent.UpdateProtocol(newProtocol)
                )
            },
            singleLine = false,
        )
    }
}

/**
 * Lists attached experiments and offers three ways to attach another: an image, a `.mib` file, or
 * an entry from the saved list. The four dialog and preview flags are local UI state, and every
 * attachment is reported through `AddAttachedExperiment`.
 */
@Composable
fun ExperimentsSection(
    attachedExperiments: () -> List<MiLABXResearchAttachedExperiment>,
    savedExperiments: () -> List<Pair<Int, String>>,
    isDataLoading: () -> Boolean,
    onEvent: (MiLABXResearchEvent) -> Unit
) {
    Log.d("recomposition", "EXPERIMENTS RECOMPOSED")
    val context = LocalContext.current

    // Dialog visibility state
    var showSelectionDialog by remember { mutableStateOf(false) }
    // Opening the saved-experiments dialog always closes the selection dialog first, so the two
    // never show together.
    var showSavedDialog by remember { mutableStateOf(false) }
    // Set together with `previewImagePath` when an attached row is tapped.
    var showImagePreview by remember { mutableStateOf(false) }
    var previewImagePath by remember { mutableStateOf("") }
    // Controls only whether the attached list is shown. The add box stays visible either way.
    var expanded by remember { mutableStateOf(false) }

    // Collect derived state
    val attached by remember { derivedStateOf { attachedExperiments() } }

    // Activity Result Launcher for Screenshots
    val imagePicker =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let {
                // Handle Image Processing
                val fileName = StringUtils.getFileName(context, it)
                // The picked content is copied into the app's `filesDir`, so the attachment refers
                // to a file path this app owns rather than to the content URI.
                val inputStream = context.contentResolver.openInputStream(it)
                // The file name comes from `System.currentTimeMillis()` with a fixed `.jpg`
                // extension, giving `research_<millis>.jpg`.
                val file = File(context.filesDir, "research_${System.currentTimeMillis()}.jpg")
                // `use` closes both the input and output streams even if `copyTo` throws partway
                // through.
                inputStream?.use { input ->
                    file.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                // The attachment keeps the picker's display name for showing in the list, and the
                // local copy's absolute path for opening it.
                onEvent(
                    MiLABXResearchEvent.AddAttachedExperiment(
                        MiLABXResearchAttachedExperiment(
                            type = EnumExperimentAttachmentType.SCREENSHOT,
                            path = file.absolutePath,
                            name = fileName
                        )
                    )
                )
            }
        }

    // Activity Result Launcher for MIB files
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // Only the name is checked. Any name ending in `.mib`, in any letter case such as
            // `DATA.MIB`, passes. A null name or a name like `data.txt` shows the toast and copies
            // nothing.
            val fileName = StringUtils.getFileName(context, it)

            // Ensure it's a MIB file
            if (fileName != null && fileName.endsWith(".mib", ignoreCase = true)) {
                val inputStream = context.contentResolver.openInputStream(it)
                // The `research_mib_` prefix and `.mib` extension keep these copies apart from
                // image copies in the same directory.
                val file = File(context.filesDir, "research_mib_${System.currentTimeMillis()}.mib")
                inputStream?.use { input ->
                    file.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                onEvent(
                    MiLABXResearchEvent.AddAttachedExperiment(
                        MiLABXResearchAttachedExperiment(
                            type = EnumExperimentAttachmentType.MIB,
                            path = file.absolutePath,
                            name = fileName
                        )
                    )
                )
            } else {
                // Nothing is attached on this path, and the selection dialog stays open so the
                // user can pick again.
                Toast
                    .makeText(context, R.string.unsupported_file_type, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    Column(
        modifier = Modifier.padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The section title and its description are fixed texts from resources.
        Text(stringResource(R.string.research_my_experiments), style = MaterialTheme.typography.titleSmallBold)
        Text(stringResource(R.string.research_my_experiments_description), modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.titleSmall)

        // The whole row toggles `expanded`. The label and arrow both follow the same flag.
        Row(
            modifier = Modifier
                .padding(8.dp)
                .clickable { expanded = !expanded },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(
                    if (expanded) R.string.research_hide_experiments else R.string.research_show_experiments
                ),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall
            )
            Icon(
                imageVector = if (expanded) Icons.Default.KeyboardArrowUp
                else Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
        }

        // Collapsing animates the list out but keeps `attached` read, so the list stays current
        // for the next time it is expanded.
        AnimatedVisibility(visible = expanded) {
            Column {
                // Tapping any entry opens the preview with its `path`, whatever its attachment
                // type.
                attached.forEach { experiment ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                previewImagePath = experiment.path
                                showImagePreview = true
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // An attachment with a null name shows as an empty row that can still be
                        // tapped.
                        Text(text = experiment.name ?: "")
                    }
                }
            }
        }

        // The click target is the 400 by 200 dp box inside the 8 dp padding, and it opens the
        // selection dialog.
        Surface(
            modifier = Modifier
                .padding(8.dp)
                .background(Color.White)
                .size(400.dp, 200.dp)
                .clickable { showSelectionDialog = true },
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, Color.Gray)
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = Color.Gray
                )
                Text(stringResource(R.string.research_add_experiment_to_research))
            }
        }
    }

    // --- DIALOGS ---

    if (showSelectionDialog) {
        // The selection dialog stays open after the image or MIB picker returns. Only "Saved" or
        // "OK" closes it.
        MiLABXResearchDialog(
            onDismiss = { showSelectionDialog = false },
            title = stringResource(R.string.research_add_experiment_to_research),
            content = {
                Column {
                    Row {
                        Button(onClick = { imagePicker.launch("image/*") }) { Text("Image") }
                        Button(onClick = { filePicker.launch("*/*") }) { Text("MIB") }
                        // Switches dialogs in one click: the selection flag is cleared and the
                        // saved flag is set.
                        Button(onClick = {
                            showSelectionDialog = false
                            showSavedDialog = true
                        }) { Text("Saved") }
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { showSelectionDialog = false }) {
                    Text("OK")
                }
            }
        )
    }

    // While `isDataLoading()` is true, only a spinner is shown. The list appears once it returns
    // false.
    if (showSavedDialog) {
        MiLABXResearchDialog(
            onDismiss = { showSavedDialog = false },
            title = "Add from saved experiments",
            content = {
                if (isDataLoading()) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(16.dp)
                            .size(40.dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                } else {
                    // Each pair holds an Int identifier first and a display name second.
                    val savedPhotosList = savedExperiments()
                    if (savedPhotosList.isEmpty()) {
                        Text(
                            "No saved experiments found",
                            modifier = Modifier.padding(16.dp)
                        )
                    } else {
                        // The lazy list gets a fixed 300 dp height, so a long saved list scrolls
                        // inside the dialog.
                        LazyColumn(modifier = Modifier.height(300.dp)) {
                            items(savedPhotosList) { savedExperiment ->
                                Row(
                                    modifier = Modifier.clickable {
                                        // A saved experiment is attached as FROM_DB type. Its Int
                                        // identifier is turned into a string and stored in the
                                        // path field, not a file path. Choosing an entry closes
                                        // the dialog.
                                        onEvent(
                                            MiLABXResearchEvent.AddAttachedExperiment(
                                                MiLABXResearchAttachedExperiment(
                                                    type = EnumExperimentAttachmentType.FROM_DB,
                                                    path = savedExperiment.first.toString(),
                                                    name = savedExperiment.second
                                                )
                                            )
                                        )
                                        showSavedDialog = false
                                    },
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(text = savedExperiment.second)
                                }
                            }
                        }
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { showSavedDialog = false }) {
                    Text("OK")
                }
            }
        )
    }

    // `previewImagePath` is passed to `AsyncImage` unchanged as the image model.
    if (showImagePreview) {
        MiLABXResearchDialog(
            onDismiss = { showImagePreview = false },
            title = stringResource(R.string.research_preview),
            content = {
                AsyncImage(
                    model = previewImagePath,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(400.dp)
                        .padding(16.dp),
                    contentScale = ContentScale.Fit
                )
            },
            confirmButton = {
                TextButton(onClick = { showImagePreview = false }) {
                    Text("OK")
                }
            }
        )
    }
}

/**
 * A multi-line text field for the conclusions. It works the same way as `ProtocolSection`, but
 * sends `UpdateConclusions` with the full text.
 */
@Composable
fun ConclusionSection(
    conclusions: () -> String,
    onEvent: (MiLABXResearchEvent) -> Unit
) {
    Log.d("recomposition", "Conclusions RECOMPOSED")
    Column(
        modifier = Modifier.padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(stringResource(R.string.research_conclusions), style = MaterialTheme.typography.titleSmallBold)

        SimpleFormElement(
            description = stringResource(R.string.research_conclusions_description),
            value = conclusions,
            valuePlaceHolder = stringResource(R.string.research_conclusions_placeholder),
            onValueChanged = { conclusion ->
                onEvent(
                    MiLABXResearchEvent.UpdateConclusions(conclusion)
                )
            },
            singleLine = false,
        )
    }
}

/**
 * The defaults let it be called with no arguments, giving buttons that do nothing and are never
 * disabled.
 */
@Composable
fun ButtonsSection(
    onPrint: (() -> Unit) = {},
    onGoToLab: (() -> Unit) = {},
    isDataLoading: () -> Boolean = { false },
) {
    val context = LocalContext.current
    Log.d("recomposition", "BUTTONS RECOMPOSED")
    Row(
        modifier = Modifier
            .padding(8.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // `onPrint` runs before the analytics call. Any exception from Firebase is caught and
        // ignored, so logging cannot undo or block the save and print that has already been sent.
        Button(
            onClick = {
                onPrint()
                // Log analytics event
                try {
                    // The event is logged with an empty parameter bundle.
                    val bundle = Bundle()
                    FirebaseAnalytics.getInstance(context).logEvent("create_PDF", bundle)
                } catch (_: Exception) {
                }
            },
            modifier = Modifier
                .padding(4.dp)
                .fillMaxWidth()
                .weight(1f),
            enabled = !isDataLoading(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
            )
        ) {
            Text(stringResource(R.string.research_print_button))
        }

        // Uses the same pattern as the print button: the action first, then a best-effort
        // analytics event. Both buttons use `weight(1f)`, so they split the row width equally.
        Button(
            onClick = {
                onGoToLab()
                // Log analytics event
                try {
                    val bundle = Bundle()
                    FirebaseAnalytics.getInstance(context).logEvent("Go_To_Lab_from_Research", bundle)
                } catch (_: Exception) {
                }
            },
            modifier = Modifier
                .padding(4.dp)
                .fillMaxWidth()
                .weight(1f),
            enabled = !isDataLoading(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
            )
        ) {
            Text(stringResource(R.string.research_go_to_lab_button))
        }
    }
}

/**
 * Draws a sensor as an icon glyph in a 40 sp custom font, followed by its measurement name.
 */
@Composable
fun SensorListItem(
    measurementName: String,
    sensorId: Int
) {
    val context = LocalContext.current
    Row(
        modifier = Modifier.padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon string is looked up in `AppUtils` first. The `LabmatesHandler` lookup is used
        // only when that returns null.
        var sensorIconString = AppUtils.getSensorIconUnicode(EnumSensors.toEnum(sensorId))
        sensorIconString = sensorIconString ?: LabmatesHandler.getSensorIconUnicodeByLabmateID(
            EnumSensors.toEnum(sensorId)
        )

        // Loads the `sensors.ttf` asset as the font family, so the looked-up string draws as the
        // sensor's icon glyph.
        val typeface = Typeface.createFromAsset(context.assets, "sensors.ttf")
        val sensorIconFontFamily = FontFamily(typeface)

        // If both lookups return null, `!!` throws, so every `sensorId` shown here needs an icon
        // in one of the two tables.
        Text(
            text = sensorIconString!!,
            color = Color.Gray,
            fontSize = 40.sp,
            fontFamily = sensorIconFontFamily,
        )

        Text(measurementName)
    }
}

/**
 * Invokes `name()` in its own body, so a change to this row's text recomposes this item and not
 * `MaterialsSection`'s loop.
 */
@Composable
fun MaterialItem(
    name: () -> String,
    onValueChanged: (String) -> Unit
) {
    Log.d("recomposition", "MATERIAL ITEM RECOMPOSED")
    val nameValue = name()
    OutlinedTextField(
        value = nameValue,
        onValueChange = onValueChanged,
        placeholder = { Text(stringResource(R.string.research_material_name)) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
        ),
        singleLine = true
    )
}

/**
 * Draws an image button whose border color shows selection.
 */
@Composable
fun DeviceIconButton(
    isSelected: Boolean,
    icon: Int,
    onClick: () -> Unit,
) {
    // An unselected button still gets the same 2 dp border in transparent, so the image keeps its
    // size and position when selection changes.
    val borderColor = if (isSelected) {
        MaterialTheme.colorScheme.primary
    } else {
        Color.Transparent
    }

    // Order matters here: padding first, then the border drawn around the 60 dp tall image.
    // `clickable` is added last, so the tap area is the bordered region and excludes the padding.
    val iconModifier = Modifier
        .padding(8.dp)
        .border(width = 2.dp, color = borderColor, shape = RoundedCornerShape(10.dp))
        .height(60.dp)

    Image(
        painter = painterResource(icon),
        contentDescription = null,
        modifier = iconModifier.clickable { onClick() },
        contentScale = ContentScale.FillHeight
    )
}

@Preview
@Composable
fun PrintScreenPreview() {
    // With a default `MiLABXResearchPrintUiState` and an `onEvent` that ignores every event,
    // `onSaved` never runs. Neither button does anything in the preview.
    AndroidTheme(darkTheme = false, dynamicColor = false) {
        MiLABXResearchPrintScreen(
            state = { MiLABXResearchPrintUiState() },
            isDataLoading = { false },
            isDataSaved = { false },
            onEvent = {},
        )
    }
}
