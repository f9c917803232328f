/*
 * Builds an installment action from an amount, using an order ID from createOrderID unless the
 * internal constructor supplies one, and logs that ID on each build.
 */
package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.util.XLogger

public class InstallmentIntentParametersBuilder internal constructor(
    private val orderID: String,
    private val amount: Double
) {
    public constructor(
        amount: Double
    ) : this(createOrderID(), amount)

    public fun build(): SHCAction.Installment {
        XLogger.info("Transaction ID: $orderID")
        return SHCAction.Installment(orderID, amount)
    }
}
