package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.PaymentMethod
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.Locale

@Serializable(with = SaleMethod.Companion::class)
public enum class SaleMethod(val value: String? = null) {
    @SerialName("qris")
    QRIS("qris"),

    @SerialName("brizzi")
    BRIZZI("brizzi"),

    @SerialName("purchase")
    PURCHASE("purchase"),

    PURCHASE_CONTACTLESS("purchase"),

    @SerialName("Verification")
    CARD_VERIFICATION("Card Verification"),

    NA("N/A"),

    NONE;

    /**
     * Serialization writes this string, so CARD_VERIFICATION becomes "Card Verification" and NONE,
     * which has no value, falls back to its name "NONE".
     */
    override fun toString(): String = value ?: super.toString()

    fun toPaymentMethod(): PaymentMethod? = when (this) {
        QRIS -> PaymentMethod.QR
        BRIZZI -> PaymentMethod.BRIZZI
        PURCHASE -> PaymentMethod.CARD
        PURCHASE_CONTACTLESS -> PaymentMethod.CARD
        CARD_VERIFICATION -> PaymentMethod.CARD
        NA -> null
        NONE -> null
    }

    public companion object Companion : KSerializer<SaleMethod> {
        override val descriptor: SerialDescriptor = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: SaleMethod) {
            encoder.encodeString(value.toString())
        }

        /**
         * Matching ignores case. Because of lastOrNull, "purchase" reads back as
         * PURCHASE_CONTACTLESS rather than PURCHASE. NONE never matches, and unknown text gives
         * NA.
         */
        fun toEnum(value: String): SaleMethod =
            entries.lastOrNull { value.lowercase(Locale.ROOT) == it.value?.lowercase(Locale.ROOT) }
                ?: NA

        override fun deserialize(decoder: Decoder): SaleMethod = toEnum(decoder.decodeString())

        /**
         * Matches the PaymentMethod name exactly, with case. A null or unknown name gives NONE,
         * and CARD always maps to PURCHASE.
         */
        fun fromPaymentMethod(methodName: String?): SaleMethod {
            val method: PaymentMethod? = PaymentMethod.entries.firstOrNull { (it.name == methodName) }
            return when (method) {
                null -> NONE
                PaymentMethod.CARD -> PURCHASE
                PaymentMethod.QR -> QRIS
                PaymentMethod.BRIZZI -> BRIZZI
            }
        }
    }
}
