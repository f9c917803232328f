/*
 * Forwards each emitted error to a pair collector with the device slot left null.
 */
package co.galnoren.terminal.gateway

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.gateway.data.TerminalDevice
import kotlinx.coroutines.flow.FlowCollector

internal class RegisterDevicesMapCollector<in T>(
    private val collector: FlowCollector<Pair<TerminalDevice?, ErrorData>>
) : FlowCollector<T> {
    /**
     * A value that is not ErrorData makes the cast throw.
     */
    override suspend fun emit(value: T) =
        collector.emit(Pair(null, value as ErrorData))
}
