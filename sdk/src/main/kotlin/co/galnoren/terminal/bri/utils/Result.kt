/*
 * Splits packed terminal references into their parts and exposes them on TerminalResult, parsing
 * only for QR results.
 */
package co.galnoren.terminal.bri.utils

import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.TerminalResult

// Terminal references are split as "<referenceID>|<referenceNumber>::<approval>"
fun String.referenceID(): String {
    return this.split("|").first()
}

fun String.getLast(): String {
    return this.split("|").last()
}

/**
 * For "A|B::C", referenceNumber gives "B" and approval gives "C"; a missing separator yields the
 * whole segment.
 */
fun String.referenceNumber(): String {
    return this.getLast().split("::").first()
}

fun String.approval(): String {
    return this.getLast().split("::").last()
}

fun TerminalResult.referenceID(): String? {
    // Non-QR references are returned whole.
    return if (this.paymentMethod == GenericPaymentMethod.QR.toString()) {
        this.terminalReference?.referenceID()
    } else {
        this.terminalReference
    }
}

fun TerminalResult.referenceNumber(): String? {
    return if (this.paymentMethod == GenericPaymentMethod.QR.toString()) {
        this.terminalReference?.referenceNumber()
    } else {
        this.terminalReference
    }
}

/**
 * Parses for every payment method, unlike the QR-only checks above.
 */
fun TerminalResult.approval(): String? {
    return this.terminalReference?.approval()
}
