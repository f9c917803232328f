/*
 * Shows the update flow while the shared flag in state is true: UpdateDialog presents the latest
 * version, and its update action stores a download URL and opens a confirmation dialog. Confirming
 * launches a coroutine that hands the stored URL to the download handler, which reports progress
 * through installState back into UpdateDialog. If the handler reports failure, the URL is opened
 * externally and the flow is closed. Setting state to false from any path removes the whole flow.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler

import co.galnoren.terminal.app.util.BinaryDownloadHandlerInterface
import co.galnoren.terminal.app.util.InstallState
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.util.XLogger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Composable
fun CheckVersion(
    state: MutableState<Boolean>,
    latestVersionState: LatestVersion?,
    handler: BinaryDownloadHandlerInterface,
) {

    val uriHandler = LocalUriHandler.current
    val coroutineScope = rememberCoroutineScope()

    if (state.value) {
        // These remembered values live only while state is true, so hiding and reopening the flow
        // starts again from Idle with no stored URL.
        val showUpdateConfirmDialog = remember { mutableStateOf(false) }
        val installState = remember { MutableStateFlow<InstallState>(InstallState.Idle) }
        val downloadUrlToUpdate = remember { mutableStateOf<String?>(null) }
        // The argument is ignored; the download always uses the stored URL.
        val startUpdateProcess = remember(coroutineScope, handler, installState, uriHandler, state) {
            { _: String? ->
                coroutineScope.launch {
                    XLogger.debug("downloadUrlToUpdate: ${downloadUrlToUpdate.value}")
                    // With no stored URL the coroutine does nothing: no download, no fallback, and
                    // the flag stays unchanged.
                    downloadUrlToUpdate.value?.let { downloadUrl ->
                        val dlResult = handler.downloadUrlHandler(
                            url = downloadUrl,
                            stateFlow = installState
                        )
                        // A false result falls back to opening the URL through the platform URI
                        // handler and closes the flow; on success the flag stays true, so
                        // UpdateDialog keeps showing installState.
                        if (dlResult.not()) {
                            uriHandler.openUri(downloadUrl)
                            state.value = false
                        }
                    }
                }
            }
        }

        // With a null version nothing is drawn, even though state is true.
        latestVersionState?.let { version ->

            if (showUpdateConfirmDialog.value) {
                // Both buttons and outside dismissal only hide this confirmation; UpdateDialog
                // underneath stays open.
                AlertDialog(
                    onDismissRequest = {
                        showUpdateConfirmDialog.value = false
                    },
                    confirmButton = {
                        Button(
                            onClick = {
                                showUpdateConfirmDialog.value = false
                                startUpdateProcess(downloadUrlToUpdate.value)
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary
                            )
                        ) { Text("Yes, update now") }
                    },
                    dismissButton = {
                        TextButton(
                            onClick = {
                                showUpdateConfirmDialog.value = false
                            }
                        ) { Text("No, later") }
                    },
                    title = { Text("Install new update?") },
                    text = { Text("Currently this update binary is recommended to be installed by you manually to your terminal.") },
                )
            }

            // The URL stored by onUpdate is the one the confirm button later passes on for
            // download.
            UpdateDialog(
                latestVersion = version,
                installStateFlow = installState,
                onDismiss = {
                    state.value = false
                },
                onUpdate = {
                    showUpdateConfirmDialog.value = true
                    downloadUrlToUpdate.value = it
                }
            )
        }
    }
}
