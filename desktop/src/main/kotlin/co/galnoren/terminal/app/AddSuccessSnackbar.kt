/*
 * Shows the add-success message in the given snackbar host, suspending until it is dismissed.
 */
package co.galnoren.terminal.app

import androidx.compose.material3.SnackbarHostState

@Suppress("UnusedPrivateMember") suspend fun showAddSuccessSnackbar(snackbarHostState: SnackbarHostState, addSuccessMessage: String) {
    snackbarHostState.showSnackbar(addSuccessMessage)
}
