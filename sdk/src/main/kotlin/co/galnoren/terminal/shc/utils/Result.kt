package co.galnoren.terminal.shc.utils

// A terminal reference is "invoice|rrn|approval" for a pre-authorisation, the ref id for an
// e-wallet payment and the invoice otherwise (SHCTerminalResult.toTerminalResult). Each piece is
// read by its position in the split reference; a missing piece reads as "".

fun List<String>.invoiceNo(): String {
    return getOrNull(0).orEmpty()
}

fun List<String>.rrn(): String {
    return getOrNull(1).orEmpty()
}

fun List<String>.approval(): String {
    return getOrNull(2).orEmpty()
}

fun List<String>.referenceID(): String {
    return getOrNull(0).orEmpty()
}
