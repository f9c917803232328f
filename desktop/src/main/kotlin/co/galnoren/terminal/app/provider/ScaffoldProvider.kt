/*
 * Wraps a SnackbarHostState so callers can show a snackbar, with a callback that runs only when
 * its action is pressed.
 */
package co.galnoren.terminal.app.provider

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

class ScaffoldProvider(val state: SnackbarHostState = SnackbarHostState()) {
    suspend fun showSnackbar(
        message: String,
        actionLabel: String? = null,
        duration: SnackbarDuration = SnackbarDuration.Short,
        actionListener: (() -> Unit)? = null,
    ) {
        // Suspends until the snackbar is dismissed or its action is pressed; no dismiss button is
        // offered.
        val result =
            state.showSnackbar(
                message = message,
                actionLabel = actionLabel,
                withDismissAction = false,
                duration = duration,
            )

        when (result) {
            SnackbarResult.ActionPerformed -> actionListener?.invoke()
            else -> {}
        }
    }
}
