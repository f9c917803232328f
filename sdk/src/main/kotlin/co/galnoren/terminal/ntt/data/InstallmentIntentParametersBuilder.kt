package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.ntt.TerminalNTT

/**
 * Builder for creating InstallmentIntentParameters
 *
 * Provides a fluent interface for building InstallmentIntentParameters with sensible defaults.
 */
class InstallmentIntentParametersBuilder(
    private val orderID: String,
    private val amount: Double
) {
    /**
     * Creates a new InstallmentIntentParametersBuilder with the specified amount
     * @param amount The payment amount
     */
    constructor(amount: Double) : 
        this(TerminalNTT.createOrderID(), amount)

    /**
     * Builds the [NTTAction.Installment] instance
     * @return The configured [NTTAction.Installment] instance
     */
    fun build(): NTTAction.Installment {
        // The order ID is logged at build time. The amount-only constructor generates it once per
        // builder, so repeated build calls reuse the same ID.
        XLogger.info("Transaction ID: ${orderID}")
        return NTTAction.Installment(
            orderID = orderID,
            amount = amount
        )
    }
}
