package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.util.XLogger
import ulid.ULID

/**
 * Builder module for Payment Intent Parameters
 */
@Suppress("unused")
internal class PaymentIntentParametersBuilder<T : Number>
    @JvmOverloads constructor(
        private val orderID: String,
        private val amount: T,
        private val method: SaleMethod = SaleMethod.PURCHASE_CONTACTLESS,
    ) {

    /**
     * The Java overloads let callers omit the method, which defaults to contactless. The order ID
     * is a new ULID.
     */
    @JvmOverloads
    constructor(amount: T, method: SaleMethod = SaleMethod.PURCHASE_CONTACTLESS) : this(
        orderID = ULID.nextULID().toString(),
        amount = amount,
        method = method,
    )

    /**
     * Constructs to the [BRIAction]
     */
    fun build(): BRIAction.Payment<T> {
        XLogger.info("Transaction ID: $orderID")

        // Only PURCHASE_CONTACTLESS yields a Contactless action. Every other method, including
        // NONE, becomes a Sale carrying that method.
        return if (method === SaleMethod.PURCHASE_CONTACTLESS)
            BRIAction.Contactless(
                id = orderID,
                amount = amount,
            )
        else BRIAction.Sale(
            id = orderID,
            amount = amount,
            method = method,
        )
    }

}
