/*
 * Holds the parameters of an installment transaction and turns them into a BRIAction.Installment
 * when build is called. The order ID either comes from the caller or is generated once through
 * TerminalBRI.createOrderID at construction, so repeated build calls reuse the same ID.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.core.util.XLogger

/**
 * Class to prepare params for a [BRIAction.Installment]
 *
 */
class InstallmentIntentParametersBuilder<T : Number> {
    private val orderID : String
    private val plan : String
    private val period : String
    private val amount : T

    constructor(plan : String,period: String, amount: T) {
        this.orderID = TerminalBRI.createOrderID()
        this.plan = plan
        this.period = period
        this.amount = amount
    }

    constructor(orderID : String, plan : String,period: String, amount: T) {
        this.orderID = orderID
        this.plan = plan
        this.period = period
        this.amount = amount
    }

    fun build(): BRIAction.Installment<T> {
        XLogger.info("Transaction ID: $orderID")
        return BRIAction.Installment(
            orderID = orderID,
            amount = amount,
            plan = plan,
            period = period
        )
    }
}
