/*
 * Splits a device-and-error pair and passes the device and the error to the callback as separate
 * arguments.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalDevice

internal suspend fun notifyErrorPair(
    onResult: (device: TerminalDevice, error: ErrorData) -> Unit,
    pair: Pair<TerminalDevice, ErrorData>
) = onResult(pair.first, pair.second)
