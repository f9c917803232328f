/*
 * Pairs each emitted error with a null device and passes the pair to the wrapped collector.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalDevice

import kotlinx.coroutines.flow.FlowCollector

class RegisterDevicesErrorPairCollector(
    private val collector: FlowCollector<Pair<TerminalDevice?, ErrorData>>
) : FlowCollector<ErrorData> {
    override suspend fun emit(value: ErrorData) = collector.emit(Pair(null, value))

}
