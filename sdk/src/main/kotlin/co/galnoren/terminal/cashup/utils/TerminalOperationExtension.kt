/*
 * Forwards a receipt-printing toggle to the shared TerminalCashup, but only for configurations
 * that are also a MultiTerminalOperation.
 */
package co.galnoren.terminal.cashup.utils

import co.galnoren.terminal.cashup.TerminalCashup
import co.galnoren.terminal.core.MultiTerminalOperation
import co.galnoren.terminal.core.PrintReceiptConfiguration

fun PrintReceiptConfiguration.setPrintReceiptEnabled(isEnabled: Boolean) {
    // Other configuration types ignore the call without any error or change.
    if (this is MultiTerminalOperation) {
        TerminalCashup.setPrintReceiptEnabled(isEnabled)
    }
}
