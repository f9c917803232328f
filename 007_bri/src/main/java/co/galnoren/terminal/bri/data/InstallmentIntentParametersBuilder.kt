package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.util.XLogger
import ulid.ULID

/**
 * Builder module for Installment Intent Parameters
 */
@Suppress("MemberVisibilityCanBePrivate")
internal class InstallmentIntentParametersBuilder<T : Number>
    constructor(
        private val orderID: String,
        private val plan: String,
        private val period: String,
        private val amount: T,
    ) {

    /**
     * Each build without an explicit ID gets a fresh, time-sortable ULID as the order ID.
     */
    constructor(plan: String, period: String, amount: T) : this(
        orderID = ULID.nextULID().toString(),
        plan = plan,
        period = period,
        amount = amount,
    )

    /**
     * Constructs to the [BRIAction]
     */
    fun build(): BRIAction.Installment<T> {
        // The ID is logged so the transaction can be traced.
        XLogger.info("Transaction ID: $orderID")

        return BRIAction.Installment(
            id = orderID,
            amount = amount,
            plan = plan,
            period = period,
        )
    }

}
