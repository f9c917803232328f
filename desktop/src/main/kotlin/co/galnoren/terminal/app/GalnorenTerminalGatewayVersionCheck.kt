/*
 * Fetches the latest version from TerminalApp and stores it in the Compose state. It sets the
 * dialog flag when the status is either update available or forced update, so both statuses show
 * the same dialog.
 */
package co.galnoren.terminal.app

import androidx.compose.runtime.MutableState
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.data.response.VersionStatus

internal class GalnorenTerminalGatewayVersionCheck(
    private val showUpdateDialogState: MutableState<Boolean>,
    private val latestVersionState: MutableState<LatestVersion?>,
) {
    suspend fun run() {
        val data = TerminalApp.versionCheck()
        latestVersionState.value = data

        // Any other status, or a null result, leaves the dialog flag as it was rather than
        // resetting it to false.
        if (latestVersionState.value?.status == VersionStatus.UPDATE_AVAILABLE) {
            showUpdateDialogState.value = true
        } else if (latestVersionState.value?.status == VersionStatus.FORCE_UPDATE) {
            showUpdateDialogState.value = true
        }
    }
}
