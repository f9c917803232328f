package co.galnoren.terminal.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Any string other than "EDC" decodes to UNKNOWN instead of failing.
 */
@Serializable(with = EDCMode.Companion::class)
enum class EDCMode(val value: String? = null) {
    @SerialName("EDC")EDC("EDC"),
    UNKNOWN;

    /**
     * Companion object for custom serialization and deserialization of the EDCMode enum class.
     * It implements the KSerializer interface, which allows us to define how the enum is serialized and deserialized.
     */
    companion object : KSerializer<EDCMode> {
        override val descriptor: SerialDescriptor = String.serializer().descriptor
        override fun serialize(encoder: Encoder, value: EDCMode) {
            // toString is the enum name, so EDC writes "EDC" and UNKNOWN writes "UNKNOWN".
            encoder.encodeString(value.toString())
        }
        fun toEnum(value: String): EDCMode {
            // UNKNOWN's value is null, so it matches nothing. "UNKNOWN" still decodes to UNKNOWN
            // through the fallback.
            return entries.lastOrNull { it.value == value } ?: UNKNOWN
        }
        override fun deserialize(decoder: Decoder): EDCMode {
            val value = decoder.decodeString()
            return toEnum(value)
        }
    }
}
