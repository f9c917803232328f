package co.galnoren.terminal.bri.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable(with = PaymentMethod.Companion::class)
internal enum class PaymentMethod(val value: String) {
    InsertCard("InsertCard"),
    Contactless("Contactless"),
    Qris("Qris"),
    Brizzi("Brizzi"),
    /**
     * Empty value. Deserialization falls back to this for any unrecognized string.
     */
    NA("");

    override fun toString() = value

    companion object : KSerializer<PaymentMethod> {
        override fun serialize(encoder: Encoder, value: PaymentMethod) {
            encoder.encodeString(value.toString())
        }

        override fun deserialize(decoder: Decoder): PaymentMethod =
            decoder.decodeString().let {
                // Matching is case-insensitive. An empty string matches NA.
                entries.findLast { pm -> pm.value.lowercase() == it.lowercase() } ?: NA
            }

        /**
         * Encoded as a plain string, so String's descriptor is reused.
         */
        override val descriptor: SerialDescriptor = String.serializer().descriptor

        /**
         * BRIZZI or QRIS on the response overrides the action. Otherwise the contactless action
         * gives Contactless, and every other action gives InsertCard. A missing "action" key
         * throws.
         */
        fun fromRequest(
            json: JsonObject,
            response: BriTerminalResult,
        ) = json.getValue("action").jsonPrimitive.content.let { action ->
            if (action == BRITerminalAction.CONTACTLESS.value) {
                return@let when (response.method) {
                    SaleMethod.BRIZZI -> Brizzi
                    SaleMethod.QRIS -> Qris
                    else -> Contactless
                }
            } else {
                return@let when (response.method) {
                    SaleMethod.BRIZZI -> Brizzi
                    SaleMethod.QRIS -> Qris
                    else -> InsertCard
                }
            }
        }

        /**
         * A missing "method" key behaves like any unmatched method. A missing "action" key throws
         * NoSuchElementException.
         */
        fun fromRequest(
            json: Map<String, Any>,
        ) = json.getValue("action").toString().let { action ->
            val method = if (json.containsKey("method")) json.getValue("method").toString() else null
            if (action == BRITerminalAction.CONTACTLESS.value) {
                return@let when (method) {
                    SaleMethod.BRIZZI.value -> Brizzi
                    SaleMethod.QRIS.value -> Qris
                    else -> Contactless
                }
            } else {
                return@let when (method) {
                    SaleMethod.BRIZZI.value -> Brizzi
                    SaleMethod.QRIS.value -> Qris
                    else -> InsertCard
                }
            }
        }
    }
}
