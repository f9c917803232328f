package co.galnoren.terminal.gateway

/**
 * The old name of the host-to-host gateway, now [co.galnoren.terminal.h2h.BaseTerminalGateway].
 */
typealias BaseTerminalGateway = co.galnoren.terminal.h2h.BaseTerminalGateway
