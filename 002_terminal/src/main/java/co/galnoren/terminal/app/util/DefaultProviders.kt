package co.galnoren.terminal.app.util

import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.gateway.TerminalGateway
import co.galnoren.terminal.ntt.TerminalNTT

fun defaultProviders() {
    TerminalGateway.addProvider(TerminalBRI)
    TerminalGateway.addProvider(TerminalNTT)
}
