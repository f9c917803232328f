/*
 * Action that extracts nothing from request data: the amount is 0.0, the order ID, payment method
 * and terminal action are null, and the service payment method is empty.
 */
package co.galnoren.terminal.core.data

import kotlinx.serialization.json.JsonElement

class UnsupportedAction : Action() {
    override fun getTransactionAmount(data: Map<String, JsonElement>): Double = 0.0

    override fun getTransactionOrderID(data: Map<String, JsonElement>): String? = null

    override fun getPaymentMethod(data: Map<String, JsonElement>): String? = null

    override fun getServicePaymentMethod(data: Map<String, JsonElement>): String = ""

    override fun getTerminalAction(data: Map<String, JsonElement>): TerminalAction? = null
}
