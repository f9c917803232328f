/*
 * Companion factory returning an anonymous core TerminalDevice with read-only id and ipAddress
 * instead of the deprecated data class.
 */
@file:JvmName("TerminalDeviceKt")

package co.galnoren.terminal.h2h.data

public fun TerminalDevice.Companion.create(
    id: String,
    ipAddress: String,
): co.galnoren.terminal.core.data.TerminalDevice = object : co.galnoren.terminal.core.data.TerminalDevice() {
    override val id = id
    // The setter is private, so provider stays null.
    override var provider: String? = null
        private set
    override val ipAddress = ipAddress
}
