package co.galnoren.terminal.cashup.data

import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.TerminalAction

/**
 * Actions sent to the Cashup app. The value is both the request's "action" and what the
 * transaction store keeps as the action (through toString).
 */
enum class CashupTerminalAction(val value: String) : TerminalAction {
    CARD("CARD"),
    QRIS("QRIS"),
    VOID("VOID");

    /**
     * BaseTerminalCashup.toServicePayload compares the stored action with value, so toString
     * must return value.
     */
    override fun toString(): String = this.value

    /**
     * VOID carries no payment method of its own and gives null.
     */
    fun toPaymentMethod(): GenericPaymentMethod? = when (this) {
        CARD -> GenericPaymentMethod.CARD
        QRIS -> GenericPaymentMethod.QR
        VOID -> null
    }
}
