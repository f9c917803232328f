package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.util.XLogger

/**
 * Parameters: amount and optional [ProductCode].
 * Optional orderId that can be added through additional parameter
 */
public class PaymentIntentParametersBuilder internal constructor(
    private val orderID: String,
    private val amount: Double,
    private val productCode: ProductCode?
) {
    /**
     * With no product code, the sale carries a null code.
     */
    public constructor(
        amount: Double
    ) : this(createOrderID(), amount, null)

    public constructor(
        amount: Double,
        productCode: ProductCode?
    ) : this(createOrderID(), amount, productCode)

    /**
     * Parameters: amount and custom orderID
     */
    public constructor(
        orderID: String,
        amount: Double
    ) : this(orderID, amount, null)

    /**
     * Always returns a Sale, after logging the order ID.
     */
    public fun build(): SHCAction.Payment {
        XLogger.info("Transaction ID: $orderID")
        return SHCAction.Sale(orderID, amount, productCode)
    }
}
