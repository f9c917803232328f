/*
 * Turns a flow of errors into a flow of (device, error) pairs with a null device by wrapping each
 * collector in RegisterDevicesMapCollector.
 */
package co.galnoren.terminal.gateway

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.gateway.data.TerminalDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RegisterDevicesMapFlow(
    private val source: Flow<ErrorData>
) : Flow<Pair<TerminalDevice?, ErrorData>> {
    /**
     * Each collect call collects the source again, and nothing is cached.
     */
    override suspend fun collect(collector: FlowCollector<Pair<TerminalDevice?, ErrorData>>) =
        source.collect(RegisterDevicesMapCollector(collector))
}
