/*
 * Maps payment method identifiers to enum constants and writes them as plain strings, with the
 * companion acting as the kotlinx serializer for the enum. Reading goes through toEnum, so any
 * unrecognized string becomes UNKNOWN instead of causing a failure.
 */
package co.galnoren.terminal.bri.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = ServicePaymentMethod.Companion::class)
enum class ServicePaymentMethod(val value: String? = null) {
    ID_INSERT_CARD("ID_INSERT_CARD"),
    ID_CONTACTLESS("ID_CONTACTLESS"),
    ID_BRIZZI("ID_BRIZZI"),
    ID_QRIS("ID_QRIS"),
    UNKNOWN;

    companion object : KSerializer<ServicePaymentMethod> {
        /**
         * Reusing the String descriptor makes formats treat the enum as a primitive string.
         */
        override val descriptor: SerialDescriptor = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: ServicePaymentMethod) {
            // Writes the constant name, which equals value for the named entries. UNKNOWN is
            // written as "UNKNOWN" and reads back as UNKNOWN through the fallback.
            encoder.encodeString(value.toString())
        }

        fun toEnum(value: String): ServicePaymentMethod {
            // For example, "ID_QRIS" gives ID_QRIS, while "CASH" matches nothing and falls back to
            // UNKNOWN.
            return ServicePaymentMethod.entries.lastOrNull { it.value == value }
                ?: ServicePaymentMethod.UNKNOWN
        }

        override fun deserialize(decoder: Decoder): ServicePaymentMethod {
            val value = decoder.decodeString()
            return toEnum(value)
        }
    }
}
