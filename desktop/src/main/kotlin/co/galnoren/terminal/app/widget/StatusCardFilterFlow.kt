package co.galnoren.terminal.app.widget

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalDevice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filtering [Flow] of [Pair] of [TerminalDevice] and [ErrorData] that passes upstream items
 * through [StatusCardFilterCollector].
 */
class StatusCardFilterFlow(private val upstream: Flow<Pair<TerminalDevice, ErrorData>>) : Flow<Pair<TerminalDevice, ErrorData>> {
    override suspend fun collect(collector: FlowCollector<Pair<TerminalDevice, ErrorData>>) {
        // A new wrapping collector is built on each collect call, so every downstream collector
        // gets its own instance.
        upstream.collect(StatusCardFilterCollector(collector))
    }
}
