package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.util.XLogger

/**
 * Builds an installment action; the secondary constructor generates the order ID, which build
 * logs.
 */
class InstallmentIntentParametersBuilder(
    private val orderID: String,
    private val amount: Double
) {
    constructor(amount: Double) : this(
        orderID = createOrderID(),
        amount = amount,
    )

    fun build(): NTTAction.Installment {
        XLogger.info("Transaction ID: $orderID")

        return NTTAction.Installment(orderID = orderID, amount = amount)
    }
}
