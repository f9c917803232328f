/*
 * Adapts a collector of device-and-error pairs into an ErrorData collector by tagging each
 * incoming error with one fixed device.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalDevice

import kotlinx.coroutines.flow.FlowCollector

class DeviceErrorPairCollector(
    private val collector: FlowCollector<Pair<TerminalDevice, ErrorData>>,
    private val device: TerminalDevice
) : FlowCollector<ErrorData> {
    override suspend fun emit(value: ErrorData) = collector.emit(Pair(device, value))
}
