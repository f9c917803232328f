/*
 * Maps payment product codes to their JSON strings, their generic payment method and the
 * transaction types used for sales and voids. The companion object is also the serializer: it
 * writes each entry's value as a plain string and reads strings back by matching them against
 * entry values and names. Decoding never fails on unknown or empty text, because both decoding
 * paths fall back to CARD.
 */
package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.TerminalResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = ProductCode.Companion::class)
public enum class ProductCode(public val value: String?, public val category: Category? = null) {
    /**
     * CARD has no value, so it serializes as an empty string and can be matched only by its name
     * when decoded.
     */
    CARD(null),
    CARD_PRE_AUTH("PRE_AUTH"),
    CARD_SALE_COMPLETE("SALE_COMPLETE"),
    EWALLET("EWALLET"),
    QR_ALIPAYPLUS("QR_ALIPAYPLUS"),
    QR_BOOST("QR_BOOST"),
    QR_DUITNOW("QR_DUITNOW"),
    QR_FAVE_PAY("QR_FAVEPAY"),
    QR_GRAB_PAY("QR_GRABPAY"),
    QR_MCASH("QR_MCASH"),
    QR_NETS_PAY("QR_NETSPAY"),
    QR_RED_PAY("QR_REDPAY"),
    QR_UNION_PAY("QR_UNIONPAY"),
    ;

    /**
     * Describes the category of a QR Payment
     * @property value Json value of the category
     */
    @Serializable
    public enum class Category(public val value: String) {
        @SerialName("GENERATE")
        GENERATE("GENERATE"),

        @SerialName("SCAN")
        SCAN("SCAN"),
    }

    public fun toPaymentMethod(): GenericPaymentMethod =
        when (this) {
            CARD, CARD_PRE_AUTH, CARD_SALE_COMPLETE -> GenericPaymentMethod.CARD
            else -> GenericPaymentMethod.QR
        }

    internal fun toTransactionSaleType(): SHCTransactionType =
        if (this == CARD)
            /**
             * Only CARD maps to plain SALE; every other entry gets E_WALLET_SALE, including
             * CARD_PRE_AUTH and CARD_SALE_COMPLETE.
             */
            SHCTransactionType.SALE
        else
            SHCTransactionType.E_WALLET_SALE

    internal fun toTransactionVoidType(): SHCTransactionType =
        when (this) {
            CARD -> SHCTransactionType.VOID
            CARD_PRE_AUTH -> SHCTransactionType.VOID_PRE_AUTHORIZATION
            CARD_SALE_COMPLETE -> SHCTransactionType.VOID_SALE_COMPLETE
            // QR payment types
            else -> SHCTransactionType.E_WALLET_VOID
        }

    /**
     * filters the generic payment types (CARD, EWALLET, CARD_PRE_AUTH, CARD_SALE_COMPLETE)
     * @return itself or null if it is one of the generic payment types
     */
    public fun filtered(): ProductCode? =
        takeUnless { listOf(CARD, EWALLET, CARD_PRE_AUTH, CARD_SALE_COMPLETE).contains(this) }

    public companion object : KSerializer<ProductCode> {
        /**
         * Reusing the String descriptor makes formats treat this enum as a primitive string rather
         * than a structure.
         */
        override val descriptor: SerialDescriptor =
            String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: ProductCode) {
            encoder.encodeString(value.value ?: "")
        }

        /**
         * Finds the first entry whose value or name is contained in [value], ignoring case.
         */
        public fun toEnum(value: String): ProductCode? =
            entries.firstOrNull {
                // An entry matches if the input contains its value or name, ignoring case, and
                // entries are tried in declaration order. For example, "card_pre_auth" contains
                // "CARD", so it resolves to CARD before CARD_PRE_AUTH is tried. An empty input
                // matches nothing and yields null.
                listOfNotNull(it.value, it.name).any { typeValue ->
                    value.contains(typeValue, true)
                }
            }

        override fun deserialize(decoder: Decoder): ProductCode {
            val value = decoder.decodeString()
            return toEnum(value) ?: CARD
        }

        public fun fromTerminalResult(result: TerminalResult): ProductCode {
            // A null payment method becomes an empty string, which matches no entry, so the result
            // is CARD.
            return toEnum(result.paymentMethod ?: "") ?: CARD
        }
    }
}
