/*
 * Forwards a Boolean service state unchanged to the callback.
 */
package co.galnoren.terminal.h2h

internal suspend fun notifyServiceState(
    onResult: (state: Boolean) -> Unit,
    value: Boolean
) = onResult(value)
