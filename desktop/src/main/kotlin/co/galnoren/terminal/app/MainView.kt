/*
 * Builds the gateway's main screen: a scaffold with header, footer and a scrolling grid of status
 * controls and devices, with a logs panel that can open beside it. Every device change (add, edit,
 * toggle, delete) replaces configState.devices with a new list built by plus, map or filter. The
 * dialog flags and deviceToEdit are shared by the callbacks: choosing a device to edit sets
 * deviceToEdit and opens the add/edit dialog. A delete request from that dialog swaps it for the
 * confirm dialog, which then removes deviceToEdit. The split between the device area and the logs
 * panel is held in state that the drag handle updates.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.pointer.ResizePointerIcon
import co.galnoren.terminal.app.widget.AddEditDeviceDialog
import co.galnoren.terminal.app.widget.AppFooter
import co.galnoren.terminal.app.widget.AppHeader
import co.galnoren.terminal.app.widget.AppVScrollbar
import co.galnoren.terminal.app.widget.StatusAndControlsSection
import co.galnoren.terminal.app.widget.devicesSection
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.cancel
import co.galnoren.terminal.gatewayapp.generated.resources.delete_confirmation_text
import co.galnoren.terminal.gatewayapp.generated.resources.delete_confirmation_title
import co.galnoren.terminal.gatewayapp.generated.resources.device_added_successfully
import co.galnoren.terminal.gatewayapp.generated.resources.device_deleted_successfully
import co.galnoren.terminal.gatewayapp.generated.resources.device_edited_successfully
import co.galnoren.terminal.gatewayapp.generated.resources.yes_delete
import co.galnoren.terminal.h2h.data.TerminalDevice
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * A null deviceToEdit puts the shared dialog in add mode, and a non-null one puts it in edit mode.
 * deviceToEdit is not cleared after a save or a delete. The delete confirmation therefore acts on
 * whichever device was last opened for editing.
 */
@Composable
fun GatewayScreen(navController: NavHostController, configState: SettingsConfigManager) {
    var showAddEditDialog by remember { mutableStateOf(false) }
    var deviceToEdit by remember { mutableStateOf<TerminalDevice?>(null) }
    var showDeleteConfirmDialog by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The messages are resolved here during composition because stringResource is composable. It
    // cannot be called inside the onSave and onClick lambdas or the launched coroutines that show
    // the snackbars.
    val deleteSuccessMessage = stringResource(Res.string.device_deleted_successfully)
    val addSuccessMessage = stringResource(Res.string.device_added_successfully)
    val editSuccessMessage = stringResource(Res.string.device_edited_successfully)

    // Opened by the callback given to StatusAndControlsSection and closed by the logs panel's
    // onClose. The panel is drawn only when the outer width is Expanded as well.
    var showLogsPanel by remember { mutableStateOf(false) }

    // Add/Edit device dialog
    if(showAddEditDialog) {
        // The IP field is requested only when configState reports the provider app as unavailable.
        AddEditDeviceDialog(
            device = deviceToEdit,
            needIPAddress = !configState.isProviderAppAvailable,
            onDismissRequest = { showAddEditDialog = false },
            onSave = { id, ip ->
                if (deviceToEdit == null) {
                    // A new device is appended as active, and the list is replaced instead of
                    // being mutated in place.
                    configState.devices = configState.devices.plus(
                        TerminalDevice(
                            id,
                            ip,
                            active = true
                        )
                    )
                    // showSnackbar suspends until the snackbar is dismissed, so it runs in the
                    // remembered scope and does not block the save callback.
                    scope.launch { snackbarHostState.showSnackbar(addSuccessMessage) }
                } else {
                    // Edits match by equality against deviceToEdit, so every list entry equal to
                    // it is rewritten. For example, two identical entries both receive the new id
                    // and ip. The existing active flag is carried over.
                    configState.devices = configState.devices.map { item ->
                        if (item == deviceToEdit) TerminalDevice(
                            id,
                            ip,
                            active = item.active
                        ) else item
                    }
                    scope.launch { snackbarHostState.showSnackbar(editSuccessMessage) }
                }

                showAddEditDialog = false
            },
            onDeleteRequest = {
                showAddEditDialog = false
                showDeleteConfirmDialog = true
            }
        )
    }

    // Delete device confirm dialog
    if (showDeleteConfirmDialog) {
        // The confirm button keeps every item not equal to deviceToEdit. If deviceToEdit were
        // null, no device would be removed.
        AlertDialog(
            onDismissRequest = { showDeleteConfirmDialog = false },
            title = { Text(stringResource(Res.string.delete_confirmation_title)) },
            text = { Text(stringResource(Res.string.delete_confirmation_text)) },
            confirmButton = {
                Button(
                    onClick = {
                        configState.devices = configState.devices.filter { item -> item != deviceToEdit }
                        showDeleteConfirmDialog = false

                        scope.launch { snackbarHostState.showSnackbar(deleteSuccessMessage) }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer
                    )
                ) { Text(stringResource(Res.string.yes_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirmDialog = false }) { Text(stringResource(Res.string.cancel)) }
            },
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }

    // Main layout with logs panel
    BoxWithConstraints {
        // Sizes the whole area to decide whether the logs panel may be shown at all. The inner
        // grid makes its own, separate size check.
        val boxWindowSize = this.boxWindowSize()
        val isExpandedWidth = boxWindowSize.widthSizeClass == WindowWidthSizeClass.Expanded

        // These are kept as State objects and not only as delegates because dragSplitHandler
        // receives the objects themselves and updates them from pointer events.
        val totalWidthState = remember { mutableStateOf(0) }
        var totalWidthPx by totalWidthState
        // The fraction of the row's weighted width given to the device area. At 0.5 the devices
        // and the logs split the space left after the 8dp handle equally.
        val splitPositionState = remember { mutableStateOf(0.5f) } // 50/50 split
        var splitPosition by splitPositionState
        val isDraggingSplitterState = remember { mutableStateOf(false) }
        var isDraggingSplitter by isDraggingSplitterState

        // One state is shared so that text typed into AppHeader filters the list built by
        // devicesSection.
        val searchTextState = remember { mutableStateOf("") }

        // Records the row's pixel width on every resize, so the drag handler has the full width
        // behind a drag.
        val rowModifier = Modifier.fillMaxSize()
            .onSizeChanged { totalWidthPx = it.width }

        Row(modifier = rowModifier) {
            // With logs shown, this side's weight is splitPosition and the logs side's is 1 -
            // splitPosition. For example, 0.6 gives a 60/40 split. When the logs panel is not
            // drawn, this is the row's only weighted child, so it fills the row whatever its
            // weight.
            Box(modifier = Modifier.weight(if (showLogsPanel) splitPosition else 1f), contentAlignment = Alignment.TopStart) {
                Scaffold(
                    topBar = { AppHeader(navController, searchTextState = searchTextState, isTestMode = configState.isTestMode) },
                    snackbarHost = { SnackbarHost(snackbarHostState)},
                    bottomBar = { AppFooter(configState) },
                ) { paddingValues ->
                    val gridState = rememberLazyGridState()

                    // This box measures the scaffold content, not the window. When the logs panel
                    // takes half of an expanded window, this pane may fall below Expanded and drop
                    // to one column.
                    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                        // The same count is used as the span of the status section and of the
                        // items in devicesSection, so those items fill a whole grid row in both
                        // layouts.
                        val columns = if (boxWindowSize().widthSizeClass == WindowWidthSizeClass.Expanded) 2 else 1

                        LazyVerticalGrid(
                            modifier = Modifier.fillMaxSize().padding(paddingValues),
                            columns = GridCells.Fixed(columns),
                            state = gridState,
                            verticalArrangement = Arrangement.spacedBy(24.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            contentPadding = PaddingValues(16.dp),
                        ) {
                            // Status and control components
                            item(span = { GridItemSpan(columns) }) {
                                // The last argument is the callback that opens the logs panel.
                                StatusAndControlsSection(navController, configState, { showLogsPanel = true })
                            }
                            // Adds the device items into this grid's scope, filtered by the search
                            // keyword. Toggling a device's active flag maps every equal entry to a
                            // copy with the new value and keeps ids and IPs unchanged.
                            devicesSection(
                                mode = configState.connectionMode,
                                keyword = searchTextState.value,
                                devices = configState.devices,
                                isProviderAppAvailable = configState.isProviderAppAvailable,
                                span = { GridItemSpan(columns) },
                                onAddDevice = { deviceToEdit = null; showAddEditDialog = true },
                                onEditDevice = { device -> deviceToEdit = device; showAddEditDialog = true },
                                onDeviceActiveChange = { device: TerminalDevice, active: Boolean ->
                                    XLogger.debug("[onDeviceActiveChange] $device $active")

                                    configState.devices = configState.devices.map { item ->
                                        if (item == device) item.copy(active = active) else item
                                    }
                                },
                            )
                        }

                        // The scrollbar shares gridState with the grid and is drawn over its right
                        // edge, not beside it.
                        AppVScrollbar(
                            state = gridState,
                            modifier = Modifier.align(alignment = Alignment.CenterEnd).fillMaxHeight()
                        )
                    }
                }
            }

            // Requires both the open flag and an expanded outer width. On a narrower window, the
            // flag can stay true while only the device side is drawn.
            if (showLogsPanel && isExpandedWidth) {
                // Drag handle
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(8.dp)
                        .pointerHoverIcon(ResizePointerIcon.horizontal)
                        // The handler reads and writes the splitter's states, and keeps
                        // splitPosition within 0.2..0.8, so neither side can be dragged to nothing.
                        .pointerInput(
                            Unit,
                            dragSplitHandler(isDraggingSplitterState, totalWidthState, splitPositionState)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Visual indicator for the splitter
                    VerticalDivider(
                        thickness = if (isDraggingSplitter) 2.dp else 1.dp,
                        color = if (isDraggingSplitter) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
                    )
                }

                // Logs Panel Wrapper - This Box represents the area of the logs panel
                Box(
                    modifier = Modifier.weight(1f - splitPosition),
                    contentAlignment = Alignment.TopStart
                ) {
                    // onClose only resets the flag. The split position is remembered separately,
                    // so reopening the panel restores the last dragged ratio.
                    LogScreenContent(
                        navController,
                        false,
                        configState,
                        onClose = { showLogsPanel = false }
                    )
                }
            }
        }
    }
}
