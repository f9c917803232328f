/*
 * Builds an installment action from an amount. The order ID comes from
 * TerminalAtom.createOrderID() unless the internal constructor supplies one, and build logs that
 * ID.
 */
package co.galnoren.terminal.atom.data

import co.galnoren.terminal.atom.TerminalAtom
import co.galnoren.terminal.core.util.XLogger

class InstallmentIntentParametersBuilder internal constructor(
    private val orderID: String,
    private val amount: Double,
) {
    constructor(
        amount: Double,
    ) : this(TerminalAtom.createOrderID(), amount)

    fun build(): AtomAction.Installment {
        XLogger.info("Transaction ID: $orderID")
        return AtomAction.Installment(
            orderID = orderID,
            amount = amount,
        )
    }
}
