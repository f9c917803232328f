package co.galnoren.terminal.h2h

/**
 * The desktop host-to-host gateway. The poll loop runs in this process with the default scope
 * (no foreground service, unlike the Android one), so start and stop are those of
 * [BaseTerminalGateway].
 */
object TerminalH2H : BaseTerminalGateway()
