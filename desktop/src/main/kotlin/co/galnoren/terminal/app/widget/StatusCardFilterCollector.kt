/*
 * Filters a flow of device/error pairs so that only the pairs whose device is null reach the
 * downstream collector.
 */
package co.galnoren.terminal.app.widget

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.gateway.data.TerminalDevice
import kotlinx.coroutines.flow.FlowCollector

class StatusCardFilterCollector<T>(
    private val downstream: FlowCollector<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val device = (value as Pair<TerminalDevice?, ErrorData?>).first
        when {
            // Pairs that hold a device are dropped, and nothing is emitted for them.
            device == null -> downstream.emit(value)
        }
    }
}
