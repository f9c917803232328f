/*
 * Hands a connection state unchanged to the given callback.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.ConnectionState

internal suspend fun notifyConnectionState(
    onResult: (state: ConnectionState) -> Unit,
    state: ConnectionState
) = onResult(state)
