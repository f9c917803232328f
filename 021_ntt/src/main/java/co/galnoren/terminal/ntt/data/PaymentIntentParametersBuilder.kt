package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.util.XLogger

class PaymentIntentParametersBuilder(
    private val orderID: String,
    private val amount: Double,
    private val tradeType: TradeType
) {
    /**
     * Stays null unless showQR or scanQR is called on a trade type that supports it; the last
     * supported call wins.
     */
    private var serviceType: ServiceType? = null

    constructor(amount: Double) : this(
        orderID = createOrderID(),
        amount = amount,
        tradeType = TradeType.CARD
    )

    constructor(orderID: String, amount: Double) : this(
        orderID = orderID,
        amount = amount,
        tradeType = TradeType.CARD
    )

    constructor(amount: Double, tradeType: TradeType) : this(
        orderID = createOrderID(),
        amount = amount,
        tradeType = tradeType
    )

    /**
     * Does nothing when the trade type lacks show-QR support, so CARD and MULTIIPP never get a
     * service type.
     */
    fun showQR(): PaymentIntentParametersBuilder {
        if (tradeType.capabilities.supportsShowQr) serviceType = ServiceType.SHOWQR

        return this
    }

    fun scanQR(): PaymentIntentParametersBuilder {
        if (tradeType.capabilities.supportsScan) serviceType = ServiceType.SCAN

        return this
    }

    fun build(): NTTAction.Payment {
        XLogger.info("Transaction ID: $orderID")

        // The Sale is returned typed as NTTAction.Payment.
        return NTTAction.Sale(
            orderID = orderID,
            amount = amount,
            tradeType = tradeType,
            serviceType = serviceType
        )
    }
}
