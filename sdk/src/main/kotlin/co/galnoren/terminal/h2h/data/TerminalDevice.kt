/*
 * Deprecated serializable data class holding a terminal device's id, IP address and active flag,
 * overriding the core TerminalDevice base class's id and ipAddress with mutable properties.
 */
package co.galnoren.terminal.h2h.data

import kotlinx.serialization.Serializable

@Deprecated(
    message = "Please use co.galnoren.terminal.core.data.TerminalDevice.Companion.create()",
    replaceWith = ReplaceWith("co.galnoren.terminal.core.data.TerminalDevice"),
)
@Serializable
public data class TerminalDevice(
    override var id: String,
    override var ipAddress: String,
    var active: Boolean = true,
) : co.galnoren.terminal.core.data.TerminalDevice() {
    /**
     * Two-argument form that always marks the device active.
     */
    public constructor(id: String, ipAddress: String) : this(id, ipAddress, true)

    // Serialized, but kept out of equals/hashCode/toString/copy
    override val provider: String? = null

    public companion object
}
