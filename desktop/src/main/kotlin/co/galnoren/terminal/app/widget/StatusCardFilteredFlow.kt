/*
 * Wraps a device/error flow so that each value passes through StatusCardFilterCollector before it
 * reaches the caller's collector.
 */
package co.galnoren.terminal.app.widget

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.gateway.data.TerminalDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Forwards only the upstream pairs that carry no device.
class StatusCardFilteredFlow(
    private val upstream: Flow<Pair<TerminalDevice?, ErrorData?>>
) : Flow<Pair<TerminalDevice?, ErrorData?>> {

    override suspend fun collect(collector: FlowCollector<Pair<TerminalDevice?, ErrorData?>>) {
        // Each call collects upstream anew and suspends until upstream completes.
        upstream.collect(StatusCardFilterCollector(collector))
    }
}
