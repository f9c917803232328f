/*
 * Shows the delete-success message in the given snackbar host, suspending until it is dismissed.
 */
package co.galnoren.terminal.app

import androidx.compose.material3.SnackbarHostState

@Suppress("UnusedPrivateMember") suspend fun showDeleteSuccessSnackbar(snackbarHostState: SnackbarHostState, deleteSuccessMessage: String) {
    snackbarHostState.showSnackbar(deleteSuccessMessage)
}
