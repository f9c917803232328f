/*
 * Builds a payment action from an integer amount and an order ID. The ID is generated by
 * TerminalAtom.createOrderID() unless the internal constructor supplies one. The action is SALE
 * unless qr() switches it to PAYMENT_QR before build.
 */
package co.galnoren.terminal.atom.data

import co.galnoren.terminal.atom.TerminalAtom
import co.galnoren.terminal.core.util.XLogger

class PaymentIntentParametersBuilder internal constructor(
    private val orderID: String,
    private val amount: Int,
) {
    private var type: AtomTransactionType = AtomTransactionType.SALE

    constructor(
        amount: Int,
    ) : this(TerminalAtom.createOrderID(), amount)

    fun qr(): PaymentIntentParametersBuilder {
        this.type = AtomTransactionType.PAYMENT_QR
        return this
    }

    fun build(): AtomAction.Payment {
        XLogger.info("Transaction ID: $orderID")
        return AtomAction.Payment(
            orderID = orderID,
            amount = amount,
            action = type,
        )
    }
}
