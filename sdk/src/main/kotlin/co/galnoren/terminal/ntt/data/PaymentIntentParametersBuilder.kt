package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.ntt.TerminalNTT

/**
 * Builder for creating PaymentIntentParameters
 *
 * Provides a fluent interface for building PaymentIntentParameters with sensible defaults.
 */
class PaymentIntentParametersBuilder(
    private val orderID: String,
    private val amount: Double,
    private val tradeType: NTTPaymentMethod
) {
    /**
     * Creates a new PaymentIntentParametersBuilder with the specified amount
     * @param amount The payment amount
     */
    constructor(amount: Double) :
            this(TerminalNTT.createOrderID(), amount, NTTPaymentMethod.CARD)

    /**
     * Creates a new PaymentIntentParametersBuilder with the specified amount
     * @param amount The payment amount
     * @param orderID The user custom order identifier
     */
    constructor(orderID: String, amount: Double) :
            this(orderID, amount, NTTPaymentMethod.CARD)

    /**
     * Creates a new PaymentIntentParametersBuilder with the specified amount and transaction type
     * @param amount The payment amount
     * @param tradeType The transaction type for the payment
     */
    constructor(amount: Double, tradeType: NTTPaymentMethod) :
            this(TerminalNTT.createOrderID(), amount, tradeType)

    /**
     * This stays null unless showQR or scanQR is called with a trade type that supports it. The
     * default constructors pick CARD, which supports neither.
     */
    private var serviceType: ServiceType? = null

    /**
     * Use the show-QR service when the trade type supports it
     * @return Current builder instance for method chaining
     */
    fun showQR(): PaymentIntentParametersBuilder {
        // An unsupported trade type leaves serviceType unchanged instead of failing. If both
        // showQR and scanQR succeed, the last call wins.
        if (tradeType.capabilities.supportsShowQr) {
            serviceType = ServiceType.SHOWQR
        }
        return this
    }

    /**
     * Use the scan service when the trade type supports it
     * @return Current builder instance for method chaining
     */
    fun scanQR(): PaymentIntentParametersBuilder {
        if (tradeType.capabilities.supportsScan) {
            serviceType = ServiceType.SCAN
        }
        return this
    }

    /**
     * Builds the [NTTAction.Payment] instance
     * @return The configured [NTTAction.Payment] instance
     */
    fun build(): NTTAction.Payment {
        XLogger.info("Transaction ID: ${orderID}")
        // This returns a Sale even though the declared type is Payment. The order ID is fixed per
        // builder, generated once by the amount-only constructors.
        return NTTAction.Sale(
            orderID = orderID,
            amount = amount,
            tradeType = tradeType,
            serviceType = serviceType,
        )
    }
}
