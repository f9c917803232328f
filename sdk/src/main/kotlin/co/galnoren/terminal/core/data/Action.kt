package co.galnoren.terminal.core.data

import kotlinx.serialization.json.JsonElement

/**
 * A terminal action with its request fields. Providers read each derived value from [data].
 */
abstract class Action(val data: Map<String, JsonElement> = emptyMap()) {
    abstract fun getTransactionAmount(data: Map<String, JsonElement>): Double

    abstract fun getTransactionOrderID(data: Map<String, JsonElement>): String?

    abstract fun getPaymentMethod(data: Map<String, JsonElement>): String?

    abstract fun getServicePaymentMethod(data: Map<String, JsonElement>): String

    abstract fun getTerminalAction(data: Map<String, JsonElement>): TerminalAction?

    val transactionAmount: Double
        get() = getTransactionAmount(data)

    val transactionOrderID: String?
        get() = getTransactionOrderID(data)

    val paymentMethod: String?
        get() = getPaymentMethod(data)

    val servicePaymentMethod: String
        get() = getServicePaymentMethod(data)

    val terminalAction: TerminalAction?
        get() = getTerminalAction(data)

    /** Whether the cloud must verify this action before it runs. */
    open val isNeedVerified: Boolean = true
}

/**
 * Marker for a provider's action kinds; its toString() is stored in the transaction's action column.
 */
interface TerminalAction
