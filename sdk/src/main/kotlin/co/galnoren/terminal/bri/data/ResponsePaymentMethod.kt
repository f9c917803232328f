/*
 * Represents the payment method reported in a terminal response. It is serialized as its plain
 * string value and mapped onto the core GenericPaymentMethod. Deserialization matches the incoming
 * string case-insensitively and falls back to NA for unknown text. The two fromRequest functions
 * derive the method from the request's action instead: one reads the method from the parsed
 * response, the other from the request map. Both pass Brizzi and Qris through and otherwise pick
 * Contactless or InsertCard, depending on whether the action was contactless.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.GenericPaymentMethod

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

@Serializable(with = ResponsePaymentMethod.Companion::class)
enum class ResponsePaymentMethod(val value: String) {
    INSERT_CARD("InsertCard"),
    CONTACTLESS("Contactless"),
    QRIS("Qris"),
    BRIZZI("Brizzi"),
    /**
     * NA is the fallback for unrecognized input and maps to no GenericPaymentMethod.
     */
    NA(""),
    ;

    override fun toString() = value
    fun toPaymentMethod(): GenericPaymentMethod? {
        return when (this) {
            INSERT_CARD -> GenericPaymentMethod.CARD
            // Inserted and contactless card payments both become CARD.
            CONTACTLESS -> GenericPaymentMethod.CARD
            QRIS -> GenericPaymentMethod.QR
            BRIZZI -> GenericPaymentMethod.BRIZZI
            NA -> null
        }
    }

    companion object : KSerializer<ResponsePaymentMethod> {
        /**
         * Reusing the String descriptor makes the enum appear in JSON as a plain string.
         */
        override val descriptor: SerialDescriptor = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: ResponsePaymentMethod) {
            encoder.encodeString(value.toString())
        }

        override fun deserialize(decoder: Decoder): ResponsePaymentMethod {
            val string = decoder.decodeString()
            // The values differ even when lowercased, so at most one entry matches. For example
            // "qris" and "QRIS" both decode to QRIS, while "Debit" decodes to NA.
            return entries
                .findLast { it.value.lowercase() == string.lowercase() } ?: NA
        }

        /**
         * getValue throws when the request has no action key, and jsonPrimitive throws when that
         * value is not a primitive.
         */
        fun fromRequest(
            json: JsonObject,
            response: BriTerminalResult,
        ) = json.getValue("action").jsonPrimitive.content.let { action ->
            if (action == BRITerminalAction.CONTACTLESS.value) {
                // With a contactless action, any response method other than Brizzi or Qris,
                // including InsertCard or NA, is reported as Contactless.
                return@let when (response.method) {
                    BRIZZI -> BRIZZI
                    QRIS -> QRIS
                    else -> CONTACTLESS
                }
            } else {
                // For any other action the default is InsertCard, even when the response said
                // Contactless.
                return@let when (response.method) {
                    BRIZZI -> BRIZZI
                    QRIS -> QRIS
                    else -> INSERT_CARD
                }
            }
        }

        fun fromRequest(json: Map<String, Any>): ResponsePaymentMethod {
            // getValue throws when "action" is absent. "method" is optional and treated as null
            // when missing. JSON strings are read by their content, without the quotes.
            val action = json.getValue("action").let { (it as? JsonPrimitive)?.content ?: it.toString() }
            val method = json["method"]?.let { (it as? JsonPrimitive)?.content ?: it.toString() }

            // For a contactless action, the request method selects Brizzi or Qris, otherwise
            // Contactless. For any other action, Brizzi or Qris still win, and everything else
            // falls back to InsertCard.
            return when {
                action == BRITerminalAction.CONTACTLESS.value -> when (method) {
                    BRIPaymentMethod.BRIZZI.value -> BRIZZI
                    BRIPaymentMethod.QRIS.value -> QRIS
                    else -> CONTACTLESS
                }

                method == BRIPaymentMethod.BRIZZI.value -> BRIZZI
                method == BRIPaymentMethod.QRIS.value -> QRIS
                else -> INSERT_CARD
            }
        }
    }
}
