/*
 * Splits a device-error pair into two arguments and calls the callback once with them.
 */
package co.galnoren.terminal.gateway

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.gateway.data.TerminalDevice

fun reportError(
    pair: Pair<TerminalDevice, ErrorData>,
    onResult: (TerminalDevice, ErrorData) -> Unit
) {
    onResult(pair.first, pair.second)
}
