/*
 * Shows the edit-success message in the given snackbar host, suspending until it is dismissed.
 */
package co.galnoren.terminal.app

import androidx.compose.material3.SnackbarHostState

@Suppress("UnusedPrivateMember") suspend fun showEditSuccessSnackbar(snackbarHostState: SnackbarHostState, editSuccessMessage: String) {
    snackbarHostState.showSnackbar(editSuccessMessage)
}
