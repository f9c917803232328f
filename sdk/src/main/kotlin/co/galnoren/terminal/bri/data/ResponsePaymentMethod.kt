package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.GenericPaymentMethod

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = ResponsePaymentMethod.Companion::class)
enum class ResponsePaymentMethod(val value: String) {
    INSERT_CARD("InsertCard"),
    CONTACTLESS("Contactless"),
    QRIS("Qris"),
    BRIZZI("Brizzi"),
    /**
     * NA is the fallback for any unrecognised value and maps to no generic payment method. Its
     * empty value is what gets serialised.
     */
    NA(""),
    ;

    override fun toString() = value
    fun toPaymentMethod(): GenericPaymentMethod? {
        return when (this) {
            INSERT_CARD -> GenericPaymentMethod.CARD
            CONTACTLESS -> GenericPaymentMethod.CARD
            QRIS -> GenericPaymentMethod.QR
            BRIZZI -> GenericPaymentMethod.BRIZZI
            NA -> null
        }
    }

    companion object : KSerializer<ResponsePaymentMethod> {
        override val descriptor: SerialDescriptor = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: ResponsePaymentMethod) {
            encoder.encodeString(value.toString())
        }

        override fun deserialize(decoder: Decoder): ResponsePaymentMethod {
            // Matching ignores case, so "QRIS" and "qris" both give QRIS. An unmatched string
            // becomes NA instead of failing.
            val string = decoder.decodeString()
            return entries
                .findLast { it.value.lowercase() == string.lowercase() } ?: NA
        }

        fun fromRequest(json: Map<String, Any>): ResponsePaymentMethod {
            // getValue throws when "action" is absent. "method" is optional and treated as null
            // when missing.
            val action = json.getValue("action").toString()
            val method = if (json.containsKey("method")) json.getValue("method").toString() else null

            // For a contactless action, the method selects Brizzi or Qris, otherwise Contactless.
            // For any other action, Brizzi or Qris still win, and everything else falls back to
            // InsertCard.
            return when {
                action == BRITerminalAction.CONTACTLESS.value -> when (method) {
                    BRIZZI.value -> BRIZZI
                    QRIS.value -> QRIS
                    else -> CONTACTLESS
                }

                method == BRIZZI.value -> BRIZZI
                method == QRIS.value -> QRIS
                else -> INSERT_CARD
            }
        }
    }
}
