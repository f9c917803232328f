/*
 * Wraps a downstream collector and tags every emitted value with the one device given at
 * construction.
 */
package co.galnoren.terminal.gateway

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.gateway.data.TerminalDevice
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceErrorCollector<in T>(
    private val collector: FlowCollector<Pair<TerminalDevice, ErrorData>>,
    private val device: TerminalDevice
) : FlowCollector<T> {
    /**
     * A value that is not ErrorData makes the cast throw.
     */
    override suspend fun emit(value: T) =
        collector.emit(Pair(device, value as ErrorData))
}
