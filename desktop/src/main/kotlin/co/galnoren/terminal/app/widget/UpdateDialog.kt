/*
 * Shows an update dialog whose icon, title, body and buttons come from two inputs: the install
 * state read from the flow and the status of the fetched version. Each of the icon, title and body
 * checks the install state first and uses the version status only as a fallback, so progress and
 * failure override the version message. The dialog only reads the flow. The caller moves it
 * through the idle, downloading, installing and failed states after receiving onUpdate. User
 * choices leave the dialog only through onUpdate and onDismiss.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import co.galnoren.terminal.app.util.InstallState
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.data.response.VersionStatus
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.downloading_update_message
import co.galnoren.terminal.gatewayapp.generated.resources.downloading_update_title
import co.galnoren.terminal.gatewayapp.generated.resources.force_update_title
import co.galnoren.terminal.gatewayapp.generated.resources.installing_update_message
import co.galnoren.terminal.gatewayapp.generated.resources.installing_update_title
import co.galnoren.terminal.gatewayapp.generated.resources.later_button
import co.galnoren.terminal.gatewayapp.generated.resources.ok_button
import co.galnoren.terminal.gatewayapp.generated.resources.release_notes
import co.galnoren.terminal.gatewayapp.generated.resources.up_to_date_message
import co.galnoren.terminal.gatewayapp.generated.resources.up_to_date_title
import co.galnoren.terminal.gatewayapp.generated.resources.update_available_message
import co.galnoren.terminal.gatewayapp.generated.resources.update_available_title
import co.galnoren.terminal.gatewayapp.generated.resources.update_failed_message
import co.galnoren.terminal.gatewayapp.generated.resources.update_failed_title
import co.galnoren.terminal.gatewayapp.generated.resources.update_now_button

import com.mikepenz.markdown.m3.Markdown

import kotlinx.coroutines.flow.MutableStateFlow

import org.jetbrains.compose.resources.stringResource

@Composable
fun UpdateDialog(
    latestVersion: LatestVersion,
    installStateFlow: MutableStateFlow<InstallState>,
    onDismiss: () -> Unit,
    onUpdate: (downloadUrl: String?) -> Unit
) {
    // collectAsState subscribes to the flow, so each new install state recomposes the whole dialog
    // with fresh icon, text and buttons.
    val installState = installStateFlow.collectAsState().value
    val isForceUpdate = latestVersion.status == VersionStatus.FORCE_UPDATE
    // Downloading is matched by type because it carries a progress value, while Installing is a
    // single object compared by equality.
    val isInstalling =
        installState is InstallState.Downloading ||
            installState == InstallState.Installing
    // The dismiss button is hidden while downloading or installing, for forced updates, and after
    // a failure. A failure therefore leaves only the update button, which acts as a retry.
    val showDismiss =
        !isInstalling &&
            latestVersion.status != VersionStatus.FORCE_UPDATE &&
            installState !is InstallState.Failed

    // For a forced update or an active install, onDismissRequest is an empty lambda, so clicking
    // outside or pressing escape cannot close the dialog. A failed, non-forced update can still be
    // dismissed this way.
    AlertDialog(
        modifier = Modifier.padding(16.dp),
        onDismissRequest = if (isForceUpdate || isInstalling) {
            {}
        } else {
            onDismiss
        },
        icon = {
            when {
                // Branch order matters: a failure during a forced update shows the error icon, not
                // the warning icon, because install-state branches come first. Any status not
                // listed gets no icon.
                installState is InstallState.Failed ->
                    Icon(Icons.Default.Error, null, tint = MaterialTheme.colorScheme.error)
                installState is InstallState.Downloading -> Icon(Icons.Default.CloudDownload, null)
                installState == InstallState.Installing -> Icon(Icons.Default.Sync, null)
                latestVersion.status == VersionStatus.UP_TO_DATE ->
                    Icon(Icons.Default.CheckCircle, null, tint = MaterialTheme.colorScheme.primary)
                latestVersion.status == VersionStatus.UPDATE_AVAILABLE -> Icon(Icons.Default.Info, null)
                latestVersion.status == VersionStatus.FORCE_UPDATE -> Icon(Icons.Default.Warning, null)
                else -> {}
            }
        },
        title = {
            val title =
                when {
                    // Titles use the same precedence as the icons, and any status not listed falls
                    // through to an empty title.
                    installState is InstallState.Failed -> {
                        stringResource(Res.string.update_failed_title)
                    }
                    installState is InstallState.Downloading -> {
                        stringResource(Res.string.downloading_update_title)
                    }
                    installState == InstallState.Installing -> {
                        stringResource(Res.string.installing_update_title)
                    }
                    latestVersion.status == VersionStatus.UP_TO_DATE -> {
                        stringResource(Res.string.up_to_date_title)
                    }
                    latestVersion.status == VersionStatus.UPDATE_AVAILABLE -> {
                        stringResource(Res.string.update_available_title)
                    }
                    latestVersion.status == VersionStatus.FORCE_UPDATE -> {
                        stringResource(Res.string.force_update_title)
                    }
                    else -> {
                        ""
                    }
                }
            Text(title, fontWeight = FontWeight.SemiBold)
        },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The body is chosen by install state alone; the version status only matters once
                // the state is Idle.
                when (installState) {
                    is InstallState.Downloading -> {
                        Text(stringResource(Res.string.downloading_update_message))
                        Spacer(Modifier.height(16.dp))
                        // A progress value of exactly -1f marks an unknown total and gives an
                        // indeterminate bar. Any other value is drawn as a filled fraction, so
                        // 0.25f fills a quarter of the width.
                        when (installState.progress) {
                            -1f -> {
                                LinearProgressIndicator(Modifier.fillMaxWidth())
                            }
                            else -> {
                                // drawStopIndicator is given an empty lambda so no end marker is
                                // drawn on the determinate bar.
                                @Suppress("DEPRECATION")
                                LinearProgressIndicator(
                                    progress = { installState.progress },
                                    modifier = Modifier.fillMaxWidth(),
                                    drawStopIndicator = {}
                                )
                            }
                        }
                    }
                    InstallState.Installing -> {
                        Text(stringResource(Res.string.installing_update_message))
                        Spacer(Modifier.height(16.dp))
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    is InstallState.Failed -> {
                        // The failure message carried by the state is inserted into the localized
                        // failure string as its format argument.
                        Text(stringResource(Res.string.update_failed_message, installState.message))
                    }
                    InstallState.Idle -> {
                        // In the Idle state only these listed statuses produce body text.
                        when (latestVersion.status) {
                            VersionStatus.UP_TO_DATE -> {
                                Text(stringResource(Res.string.up_to_date_message))
                            }
                            // Forced and optional updates share the same message and release
                            // notes; they differ only in the title, the icon and whether Later is
                            // offered.
                            VersionStatus.UPDATE_AVAILABLE, VersionStatus.FORCE_UPDATE -> {
                                Text(
                                    stringResource(
                                        Res.string.update_available_message,
                                        latestVersion.latestVersion ?: "Unknown"
                                    )
                                )
                                // Show release notes if available and relevant status
                                latestVersion.releaseNotes?.takeIf { it.isNotBlank() }?.let { notes ->
                                    Spacer(Modifier.height(16.dp))
                                    // Release notes appear only when they are non-null and not
                                    // blank, so whitespace-only notes are skipped entirely.
                                    Text(stringResource(Res.string.release_notes), fontWeight = FontWeight.Medium)
                                    // Wrapping the notes in a vertical scroll keeps long Markdown
                                    // notes from stretching the dialog past the window.
                                    Box(modifier = Modifier.verticalScroll(rememberScrollState())) {
                                        Markdown(latestVersion.releaseNotes ?: "N/A")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            when (installState) {
                is InstallState.Failed, // Show retry/update button on failure
                InstallState.Idle -> { // Show update button when idle and update available/forced
                    // Confirm buttons appear only in the Idle and Failed states. In Failed, Update
                    // Now calls onUpdate again, and it is always enabled there because
                    // isInstalling is false.
                    when (latestVersion.status) {
                        VersionStatus.UPDATE_AVAILABLE, VersionStatus.FORCE_UPDATE -> {
                            Button(
                                onClick = {
                                    // Pass the download URL stored in the latestVersion state
                                    onUpdate(latestVersion.downloadUrl)
                                },
                                // Disable button while downloading (should not be visible anyway)
                                enabled = !isInstalling
                            ) {
                                Text(stringResource(Res.string.update_now_button))
                            }
                        }
                        // When the app is already up to date, OK is the only way out besides an
                        // outside click, since Later is not offered for this status.
                        VersionStatus.UP_TO_DATE -> {
                            // When up to date, the confirm button just dismisses
                            Button(
                                onClick = onDismiss
                            ) {
                                // The OK button reuses onDismiss, so the caller cannot tell it
                                // apart from Later or an outside click.
                                Text(stringResource(Res.string.ok_button))
                            }
                        }
                    }
                }
                is InstallState.Downloading,
                InstallState.Installing -> {
                    // No confirm button during these states
                }
            }
        },
        dismissButton = {
            if (showDismiss) {
                // Show 'Later' for UPDATE_AVAILABLE status
                if (latestVersion.status == VersionStatus.UPDATE_AVAILABLE) {
                    // Later is offered only for an optional update that is idle, so a forced
                    // update can never be postponed from this dialog.
                    TextButton(
                        onClick = onDismiss,
                        enabled = !isInstalling // Disable while downloading (shouldn't be visible anyway)
                    ) { Text(stringResource(Res.string.later_button)) }
                }
            }
        }
    )
}
