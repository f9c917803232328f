package co.galnoren.terminal.atom.utils

import co.galnoren.terminal.core.data.TerminalResult

// The invoice number is the segment before the first '|' in the reference.
fun String.invoiceNo(): String {
    // Without '|' this returns the whole string; split never returns empty.
    return this.split("|").first()
}

fun TerminalResult.invoiceNo(): String? {
    return terminalReference?.invoiceNo()
}
