package co.galnoren.terminal.gateway.data

/**
 * The old name of the device model, now [co.galnoren.terminal.h2h.data.TerminalDevice]
 * (id, ipAddress, active; equality and copy ignore state, error and priority).
 */
@Suppress("DEPRECATION")
typealias TerminalDevice = co.galnoren.terminal.h2h.data.TerminalDevice
