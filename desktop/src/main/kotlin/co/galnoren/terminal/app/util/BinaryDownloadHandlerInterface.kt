/*
 * Downloads and installs from a URL, publishing progress and outcome through InstallState.
 */
package co.galnoren.terminal.app.util

import kotlinx.coroutines.flow.MutableStateFlow

interface BinaryDownloadHandlerInterface {
    suspend fun downloadUrlHandler(url: String, stateFlow: MutableStateFlow<InstallState>): Boolean
}
