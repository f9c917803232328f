/*
 * Defines the BRI payment methods, reads and writes them as their lowercase value strings through
 * a hand-written serializer, and converts them to and from the shared GenericPaymentMethod set.
 * The conversion loses detail: both card entries become CARD, and CARD comes back as INSERT_CARD.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.PaymentMethod
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = BRIPaymentMethod.Companion::class)
enum class BRIPaymentMethod(override val value: String?) : PaymentMethod {
    @SerialName("qris")
    QRIS("qris"),

    @SerialName("brizzi")
    BRIZZI("brizzi"),

    @SerialName("purchase")
    INSERT_CARD("purchase"),

    @SerialName("contactless")
    CONTACTLESS("contactless"),

    NONE(null),
    ;

    /**
     * NONE has no value, so it prints and serializes as its name, NONE.
     */
    override fun toString(): String = this.value ?: super.toString()

    fun toPaymentMethod(): GenericPaymentMethod? = when (this) {
        QRIS -> GenericPaymentMethod.QR
        BRIZZI -> GenericPaymentMethod.BRIZZI
        INSERT_CARD -> GenericPaymentMethod.CARD
        CONTACTLESS -> GenericPaymentMethod.CARD
        NONE -> null
    }

    companion object : KSerializer<BRIPaymentMethod> {
        override val descriptor = String.serializer().descriptor

        override fun serialize(
            encoder: Encoder,
            value: BRIPaymentMethod,
        ) {
            encoder.encodeString(value.toString())
        }

        fun toEnum(value: String): BRIPaymentMethod {
            // Matches the value, or the name for NONE, ignoring case, so "PURCHASE" gives
            // INSERT_CARD and "none" gives NONE; any other text also gives NONE.
            return entries.lastOrNull { (it.value ?: it.name).equals(value, true) } ?: NONE
        }
        override fun deserialize(decoder: Decoder): BRIPaymentMethod {
            return toEnum(decoder.decodeString())
        }

        fun fromPaymentMethod(methodName: String?): BRIPaymentMethod {
            // Matches the enum name exactly and with case, so "card" or null yields NONE.
            return when (GenericPaymentMethod.entries.firstOrNull { it.name == methodName }) {
                GenericPaymentMethod.CARD -> INSERT_CARD
                GenericPaymentMethod.QR -> QRIS
                GenericPaymentMethod.BRIZZI -> BRIZZI
                null -> NONE
            }
        }
    }
}
