/*
 * Install lifecycle states a handler publishes; Downloading carries a fraction and Failed a
 * message.
 */
package co.galnoren.terminal.app.util

sealed class InstallState {
    object Idle : InstallState()
    data class Downloading(val progress: Float) : InstallState() // progress 0.0 to 1.0, or -1 when unknown
    object Installing : InstallState()
    data class Failed(val message: String) : InstallState()
}
