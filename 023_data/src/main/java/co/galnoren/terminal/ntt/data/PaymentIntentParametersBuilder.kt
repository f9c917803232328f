package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.util.XLogger

class PaymentIntentParametersBuilder {
    private val orderID: String
    private val amount: Double
    private val tradeType: TradeType
    private var serviceType: ServiceType? = null

    /**
     * Without an order ID, one is created here once. Trade type defaults to card.
     */
    constructor(amount: Double) {
        this.orderID = createOrderID()
        this.amount = amount
        this.tradeType = TradeType.CARD
    }

    constructor(orderID: String, amount: Double) {
        this.orderID = orderID
        this.amount = amount
        this.tradeType = TradeType.CARD
    }

    constructor(amount: Double, tradeType: TradeType) {
        this.orderID = createOrderID()
        this.amount = amount
        this.tradeType = tradeType
    }

    constructor(orderID: String, amount: Double, tradeType: TradeType) {
        this.orderID = orderID
        this.amount = amount
        this.tradeType = tradeType
    }

    /**
     * Generate payment's QR Code to be shown to the customer to scan.
     */
    fun showQR(): PaymentIntentParametersBuilder {
        // An unsupported trade type makes this call a silent no-op, so any earlier service choice
        // stays. When both QR calls succeed, the later one wins.
        if (tradeType.capabilities.supportsShowQr) {
            this.serviceType = ServiceType.SHOWQR
        }
        return this
    }

    /**
     * Scans the customer's payment QR Code.
     */
    fun scanQR(): PaymentIntentParametersBuilder {
        if (tradeType?.capabilities?.supportsScan == true) {
            this.serviceType = ServiceType.SCAN
        }
        return this
    }

    /**
     * Service type stays null unless a supported QR call was made. The order ID is fixed at
     * construction, so repeated builds reuse it.
     */
    fun build(): NTTAction.Payment {
        XLogger.info("Transaction ID: " + orderID)
        return NTTAction.Sale(orderID = orderID, paymentAmount = amount, tradeType = tradeType, serviceType = serviceType)
    }

}
