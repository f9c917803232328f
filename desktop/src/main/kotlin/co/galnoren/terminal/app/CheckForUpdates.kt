/*
 * Fetches the latest version information, stores it in Compose state and raises the update dialog
 * flag when the status shows an update is available or forced.
 */
package co.galnoren.terminal.app

import androidx.compose.runtime.MutableState
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.data.response.VersionStatus

/**
 * Check if newer version available
 *
 * @param showUpdateDialogState MutableState<Boolean>
 * @param latestVersionState MutableState<LatestVersion?>
 */
suspend fun checkForUpdates(
    showUpdateDialogState: MutableState<Boolean>,
    latestVersionState: MutableState<LatestVersion?>
) {
    val latestVersion = TerminalApp.versionCheck()
    latestVersionState.value = latestVersion
    // Any other status, or a null result, leaves the dialog flag as it was rather than setting it
    // to false.
    when {
        latestVersionState.value?.status == VersionStatus.UPDATE_AVAILABLE -> showUpdateDialogState.value =
            true

        latestVersionState.value?.status == VersionStatus.FORCE_UPDATE -> showUpdateDialogState.value =
            true
    }
}
