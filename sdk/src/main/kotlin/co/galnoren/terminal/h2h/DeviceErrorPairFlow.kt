/*
 * Wraps an ErrorData flow so that each error is delivered paired with a fixed device. The wrapping
 * happens again on every collect call.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalDevice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeviceErrorPairFlow(
    private val flow: Flow<ErrorData>,
    private val device: TerminalDevice
) : Flow<Pair<TerminalDevice, ErrorData>> {
    override suspend fun collect(collector: FlowCollector<Pair<TerminalDevice, ErrorData>>) =
        flow.collect(DeviceErrorPairCollector(collector, device))
}
