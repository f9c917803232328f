/*
 * Holds one top-level setup function that passes two provider objects to TerminalH2H, BRI first
 * and then NTT.
 */
package co.galnoren.terminal.app.util

import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.core.MultiTerminalOperation
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.ntt.TerminalNTT

/**
 * Adds the BRI and NTT providers to [TerminalH2H]
 */
fun defaultProviders() {
    // Nothing guards against repeats, so calling defaultProviders twice makes both addProvider
    // calls again.
    TerminalH2H.addProvider(TerminalBRI)
    TerminalH2H.addProvider(TerminalNTT)
}
