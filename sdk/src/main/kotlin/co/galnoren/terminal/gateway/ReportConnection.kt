/*
 * Calls the callback once, synchronously, with the given connection state.
 */
package co.galnoren.terminal.gateway

import co.galnoren.terminal.core.data.ConnectionState

fun reportConnection(
    state: ConnectionState,
    onResult: (ConnectionState) -> Unit
) {
    onResult(state)
}
