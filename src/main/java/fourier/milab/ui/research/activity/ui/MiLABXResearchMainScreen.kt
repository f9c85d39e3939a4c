/*
 * Hosts the whole research flow: a modal drawer wraps a scaffold whose body cross-fades between
 * step pages keyed on the view model's currentStep. Small MutableState flags are remembered here
 * and handed to helper objects, such as the animated step content, the experiments section and the
 * dialog buttons. Those helpers flip the flags, and the dialogs at the bottom of this composable
 * read them. Drawer clicks, back presses and effects talk to the view model only through onEvent.
 * Drawer open and close calls are launched on a remembered coroutine scope because they run from
 * plain click and back callbacks.
 */
package fourier.milab.ui.research.activity.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import fourier.milab.ui.AInsteinChatbotManager
import fourier.milab.ui.R
import fourier.milab.ui.research.activity.ui.theme.titleSmallBold
import fourier.milab.ui.research.data.MiLABXResearchAttachedExperiment
import fourier.milab.ui.research.viewmodel.MiLABXResearchEvent
import fourier.milab.ui.research.viewmodel.MiLABXResearchViewModel
import kotlinx.coroutines.launch

/**
 * The research screen: a top bar, a drawer with the four steps, Show PDF and the attached experiments,
 * and the current step's page (start, introduction, plan, finish). The validation dialog is raised by the
 * introduction step; the AInstein help dialog is offered once on the introduction of a new research.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MiLABXResearchMainScreen(viewModel: MiLABXResearchViewModel) {
    // The context is captured for PrintResearch and for the experiments section.
    val context = LocalContext.current
    // Click and back callbacks are not suspending, so openDrawer and closeDrawer are launched on
    // this scope.
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    // Each dialog flag is kept as a MutableState object, not a delegated var, so the object itself
    // can be handed to a helper that sets it. The matching dialog below reads .value to decide
    // whether it shows.
    val showValidDialog = remember { mutableStateOf(false) }
    val showAInsteinDialog = remember { mutableStateOf(false) }
    // Set by the experiments section together with showImagePreviewDialog. The preview dialog
    // passes this path to AsyncImage.
    val previewImagePath = remember { mutableStateOf<String?>(null) }
    val showImagePreviewDialog = remember { mutableStateOf(false) }
    // Uses plain remember, so the experiments list collapses again whenever this composable leaves
    // composition.
    var experimentsExpanded by remember { mutableStateOf(false) }

    // Keyed on viewModel, so the same instance survives recompositions and is rebuilt only for a
    // different view model. It shares showValidDialog, which lets a step page raise the validation
    // dialog.
    val animatedContent = remember(viewModel) { MainScreenAnimatedContent(viewModel, showValidDialog) }
    // The lambdas read the view model each time they are invoked, so the label reflects current
    // values without rebuilding this object.
    val showPdfTextContent = remember(viewModel) {
        ShowPdfTextContent(
            currentStep = { viewModel.currentStep },
            isResearchValid = { viewModel.researchState.isValidForSaving() },
            isDataLoading = { viewModel.isDataLoading },
        )
    }
    // derivedStateOf lets readers follow attachedExperiments without this composable reading it. A
    // null list is turned into an empty one.
    val attachedExperiments = remember(viewModel) {
        derivedStateOf { viewModel.researchState.attachedExperiments ?: emptyList<MiLABXResearchAttachedExperiment>() }
    }
    // A single remembered lambda per view model, so helpers keyed on it get the same callback on
    // every recomposition.
    val onEvent: (MiLABXResearchEvent) -> Unit = remember(viewModel) { { viewModel.onEvent(it) } }
    val experimentsSectionContent = remember(viewModel, context) {
        ExperimentsSectionContent(attachedExperiments, onEvent, context, previewImagePath, showImagePreviewDialog)
    }
    // No keys are needed, since the flags these buttons wrap are themselves remembered for the
    // life of this composable.
    val validDialogButton = remember { MainScreenValidDialogButton(showValidDialog) }
    val aInsteinOpenButton = remember { MainScreenAInsteinOpenButton(showAInsteinDialog) }
    val aInsteinCloseButton = remember { MainScreenAInsteinCloseButton(showAInsteinDialog) }

    // Read once per recomposition. It drives both effects, the back handler, the drawer selection
    // and the animated page, so all of them agree on the same step.
    val currentStep = viewModel.currentStep

    // The finish step offers saved experiments to attach, so they are fetched whenever it is reached.
    LaunchedEffect(currentStep) {
        // Step 3 is the fourth drawer entry, the finish step.
        if (currentStep == 3) viewModel.onEvent(MiLABXResearchEvent.FetchSavedExperiments)
    }
    // Waits for a load to finish, so a research opened by id is not offered the help of a new one.
    LaunchedEffect(currentStep, viewModel.isDataLoading) {
        // The flag is set on the view model before the dialog shows, so it outlives this
        // composable's remembered state.
        if (!viewModel.isDataLoading && viewModel.shouldShowChatbotHelp()) {
            viewModel.chatbotHelpShown = true
            showAInsteinDialog.value = true
        }
    }

    // Closing the drawer takes the back press first. The second handler requires a closed drawer,
    // so the two are never active together. With the drawer closed on step 0, neither is enabled
    // and back reaches the activity.
    BackHandler(enabled = drawerState.isOpen) { scope.launch { closeDrawer(drawerState) } }
    BackHandler(enabled = !drawerState.isOpen && currentStep > 0) { viewModel.onEvent(MiLABXResearchEvent.PreviousStep) }

    // Show PDF follows the finish step's rule: save first, and print only what was saved.
    val onShowPdf: () -> Unit = {
        if (currentStep != 0 && viewModel.researchState.isValidForSaving() && !viewModel.isDataLoading) {
            // Printing waits for the save callback and is skipped when isDataSaved is false, so a
            // failed save prints nothing.
            viewModel.onEvent(
                MiLABXResearchEvent.SaveResearch(
                    onSaved = {
                        if (viewModel.isDataSaved) {
                            viewModel.onEvent(MiLABXResearchEvent.PrintResearch(context))
                        }
                    }
                )
            )
        }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // Scrolls so the expanded experiments list can grow past the screen height.
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    Text(
                        stringResource(R.string.research_title),
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The position in this list is the step number used for GoToStep and for the
                    // selected check, so reordering it changes navigation.
                    val steps = listOf(
                        R.string.research_step_start,
                        R.string.research_step_introduction,
                        R.string.research_step_plan,
                        R.string.research_step_finish,
                    )
                    steps.forEachIndexed { step, label ->
                        NavigationDrawerItem(
                            label = { Text(stringResource(label)) },
                            selected = currentStep == step,
                            onClick = {
                                viewModel.onEvent(MiLABXResearchEvent.GoToStep(step))
                                scope.launch { closeDrawer(drawerState) }
                            },
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                    }
                    HorizontalDivider(modifier = Modifier.padding(8.dp))
                    // Never shown as selected. The drawer close is launched and onShowPdf runs
                    // right away, without waiting for the close.
                    NavigationDrawerItem(
                        label = { showPdfTextContent() },
                        selected = false,
                        onClick = {
                            scope.launch { closeDrawer(drawerState) }
                            onShowPdf()
                        },
                        modifier = Modifier.padding(horizontal = 12.dp)
                    )
                    HorizontalDivider(modifier = Modifier.padding(8.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { experimentsExpanded = !experimentsExpanded }
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            stringResource(R.string.research_my_experiments),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleSmallBold
                        )
                        Icon(
                            imageVector = if (experimentsExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                    AnimatedVisibility(visible = experimentsExpanded) {
                        // The section content is composed only while the list is expanded.
                        with(experimentsSectionContent) { invoke() }
                    }
                }
            }
        }
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.research_title)) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { openDrawer(drawerState) } }) {
                            Icon(
                                imageVector = Icons.Filled.Menu,
                                contentDescription = stringResource(R.string.research_menu)
                            )
                        }
                    },
                    actions = {
                        if (viewModel.showChatbotTopBarButton) {
                            // The button hides itself before handing the click to the chatbot
                            // manager's shared instance.
                            TextButton(onClick = {
                                viewModel.showChatbotTopBarButton = false
                                AInsteinChatbotManager.getInstance().onChatbotBtnClick()
                            }) {
                                Text(stringResource(R.string.research_ainstein))
                            }
                        }
                    }
                )
            }
        ) { padding ->
            AnimatedContent(
                targetState = currentStep,
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize(),
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "research step"
            ) { step ->
                animatedContent(this, step)
            }
        }
    }

    // The dialogs are composed after the drawer, outside it. Each one shows while its flag is
    // true, and dismissing clears that flag.
    if (showValidDialog.value) {
        MiLABXResearchDialog(
            onDismiss = { showValidDialog.value = false },
            title = stringResource(R.string.research_intro_required_title),
            content = { Text(stringResource(R.string.research_intro_required_message)) },
            confirmButton = { validDialogButton() }
        )
    }

    if (showAInsteinDialog.value) {
        MiLABXResearchDialog(
            onDismiss = { showAInsteinDialog.value = false },
            title = stringResource(R.string.research_ainstein),
            content = { Text(stringResource(R.string.research_ainstein_help_message)) },
            confirmButton = { aInsteinOpenButton() },
            dismissButton = { aInsteinCloseButton() }
        )
    }

    // Opened from the experiments section, which sets the path before raising the flag.
    if (showImagePreviewDialog.value) {
        MiLABXResearchDialog(
            onDismiss = { showImagePreviewDialog.value = false },
            title = stringResource(R.string.research_preview),
            content = {
                AsyncImage(
                    model = previewImagePath.value,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(400.dp)
                        .padding(16.dp),
                    contentScale = ContentScale.Fit
                )
            },
            confirmButton = {
                TextButton(onClick = { showImagePreviewDialog.value = false }) {
                    // This label is a literal, not a string resource.
                    Text("OK")
                }
            }
        )
    }
}
