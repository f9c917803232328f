/*
 * App-wide Compose state for the chosen connection type and port; any change recomposes its
 * readers.
 */
package co.galnoren.terminal.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ConnectionManager {
    var connectionType by mutableStateOf(ConnectionType.HOST_TO_HOST)
    var port by mutableStateOf("8080")
}
