/*
 * Exposes an ErrorData flow as pairs whose device is always null. On each collect call it collects
 * the source through a RegisterDevicesErrorPairCollector.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalDevice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RegisterDevicesErrorPairFlow(
    private val flow: Flow<ErrorData>
) : Flow<Pair<TerminalDevice?, ErrorData>> {
    override suspend fun collect(collector: FlowCollector<Pair<TerminalDevice?, ErrorData>>) =
        flow.collect(RegisterDevicesErrorPairCollector(collector))
}
