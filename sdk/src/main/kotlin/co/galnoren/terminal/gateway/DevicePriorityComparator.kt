/*
 * Compares terminal devices by priority alone, so devices with equal priority return 0 and a
 * stable sort keeps their order.
 */
package co.galnoren.terminal.gateway

import co.galnoren.terminal.gateway.data.TerminalDevice

internal class DevicePriorityComparator : Comparator<TerminalDevice> {
    override fun compare(a: TerminalDevice, b: TerminalDevice): Int {
        // Ascending by priority value
        return compareValues(a.priority, b.priority)
    }
}
