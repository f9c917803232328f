package co.galnoren.terminal.gateway

import co.galnoren.terminal.h2h.TerminalH2H

/**
 * The old name of the desktop gateway object, now [TerminalH2H].
 */
typealias TerminalGateway = TerminalH2H
