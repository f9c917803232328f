/*
 * Pairs each numeric transaction code with a product code; SETTLEMENT has none. Each constant
 * serializes as its own code string. The companion turns a code string or a terminal result's
 * payment method into a type, and toVoidType maps a type to its matching void type.
 */
package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.data.TerminalResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SHCTransactionType(val value: String, val type: ProductCode?) : TerminalAction {
    @SerialName(value = "0") TERMINATE_SESSION("0", ProductCode.CARD),
    @SerialName(value = "1") SALE("1", ProductCode.CARD),
    @SerialName(value = "2") VOID("2", ProductCode.CARD),
    @SerialName(value = "3") SETTLEMENT("3", null),
    @SerialName(value = "4") PRE_AUTHORIZATION("4", ProductCode.CARD_PRE_AUTH),
    @SerialName(value = "5") SALE_COMPLETE("5", ProductCode.CARD_SALE_COMPLETE),
    @SerialName(value = "6") VOID_PRE_AUTHORIZATION("6", ProductCode.CARD_PRE_AUTH),
    @SerialName(value = "7") E_WALLET_SALE("7", ProductCode.EWALLET),
    @SerialName(value = "8") E_WALLET_VOID("8", ProductCode.EWALLET),
    @SerialName(value = "9") E_WALLET_SETTLEMENT("9", ProductCode.EWALLET),
    @SerialName(value = "10") VOID_SALE_COMPLETE("10", ProductCode.CARD_SALE_COMPLETE),
    @SerialName(value = "11") MOTO_SALE("11", ProductCode.CARD),
    @SerialName(value = "12") EPP_SALE("12", ProductCode.CARD),
    ;

    companion object {
        /**
         * Matches the code string without regard to case; an unknown code returns null instead of
         * throwing.
         */
        fun toEnum(value: String): SHCTransactionType? = entries.firstOrNull { it.value.equals(value, true) }

        fun fromTerminalResult(result: TerminalResult): SHCTransactionType {
            // Falls back to SALE when the result has no payment method or the product-code chain
            // yields null.
            return result.paymentMethod?.let { paymentMethod ->
                ProductCode.toEnum(paymentMethod)?.toTransactionSaleType()
            } ?: SALE
        }
    }

    /**
     * Void types map to themselves, so repeated calls give the same result. For example,
     * PRE_AUTHORIZATION gives VOID_PRE_AUTHORIZATION, while SETTLEMENT or MOTO_SALE fall through
     * to VOID.
     */
    internal fun toVoidType(): SHCTransactionType {
        return when (this) {
            E_WALLET_SALE, E_WALLET_VOID -> E_WALLET_VOID
            PRE_AUTHORIZATION, VOID_PRE_AUTHORIZATION -> VOID_PRE_AUTHORIZATION
            SALE_COMPLETE, VOID_SALE_COMPLETE -> VOID_SALE_COMPLETE
            else -> VOID
        }
    }

    override fun toString(): String {
        // String templates print the code rather than the constant name, for example "5" for
        // SALE_COMPLETE.
        return value
    }
}
