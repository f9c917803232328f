/*
 * TerminalDevice built from only an id and IP address, with no provider.
 */
package co.galnoren.terminal.core.data

internal class InternalTerminalDevice constructor(
    override val id: String,
    override val ipAddress: String
): TerminalDevice() {
    override val provider: String? = null
}
