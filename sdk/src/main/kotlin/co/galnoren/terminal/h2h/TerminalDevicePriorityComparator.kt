/*
 * Orders terminal devices by ascending priority value, so a sort with this comparator puts the
 * lowest priority first.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.TerminalDevice

class TerminalDevicePriorityComparator : Comparator<TerminalDevice> {
    override fun compare(
        left: TerminalDevice,
        right: TerminalDevice
    ) = compareValues(left.priority, right.priority)
}
