package co.galnoren.terminal.bri.data

import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.core.util.XLogger

/**
 * Facilitates the creation of [BRIAction] instances tailored for payment intents.
 * This class allows setting various parameters like order ID, amount, and payment method.
 * Then constructs a [BRIAction.Payment] object based on the provided or default parameters.
 *
 * @param T The type of amount, must be a subtype of [Number].
 */
class PaymentIntentParametersBuilder<T : Number> {
    private val orderID : String
    private val amount : T
    private val method : BRIPaymentMethod

    /**
     * A call with only an amount resolves to this overload rather than the defaulted one, so the
     * method is always CONTACTLESS.
     */
    constructor(amount: T) {
        this.orderID = TerminalBRI.createOrderID()
        this.amount = amount
        this.method = BRIPaymentMethod.CONTACTLESS
    }

    constructor(orderID : String, amount: T) {
        this.orderID = orderID
        this.amount = amount
        this.method = BRIPaymentMethod.CONTACTLESS
    }

    /**
     * When the method is omitted, this behaves the same as the single-argument constructor.
     */
    constructor(amount: T, method: BRIPaymentMethod = BRIPaymentMethod.CONTACTLESS) {
        this.orderID = TerminalBRI.createOrderID()
        this.amount = amount
        this.method = method
    }

    constructor(orderID : String, amount: T, method: BRIPaymentMethod = BRIPaymentMethod.CONTACTLESS) {
        this.orderID = orderID
        this.amount = amount
        this.method = method
    }

    fun build(): BRIAction.Payment<T> {
        XLogger.info("Transaction ID: $orderID")
        // CONTACTLESS builds a Contactless action with no payment method. Every other method
        // builds a Sale that carries the chosen method.
        return if(method == BRIPaymentMethod.CONTACTLESS) {
            BRIAction.Contactless(
                orderID = orderID,
                amount = amount,
            )
        } else {
            BRIAction.Sale(
                orderID = orderID,
                amount = amount,
                method = method,
            )
        }
    }
}
