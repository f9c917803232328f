/*
 * Connection modes and their wire strings, with a companion that serializes each mode as a plain
 * string. On reading, any unrecognised string becomes HOST_TO_HOST rather than failing.
 */
package co.galnoren.terminal.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = ConnectionMode.Companion::class)
enum class ConnectionMode(val value: String) {
    @SerialName("host_to_host") HOST_TO_HOST("host_to_host"),
    @SerialName("client_to_client") CLIENT_TO_CLIENT("client_to_client");

    override fun toString(): String {
        return value
    }

    companion object : KSerializer<ConnectionMode> {
        override val descriptor: SerialDescriptor = String.serializer().descriptor
        override fun serialize(encoder: Encoder, value: ConnectionMode) {
            // Writes value through toString, which is the same string that toEnum matches when
            // reading it back.
            encoder.encodeString(value.toString())
        }
        fun toEnum(value: String): ConnectionMode {
            // Matches on value, not name: "client_to_client" gives CLIENT_TO_CLIENT, while "foo"
            // gives HOST_TO_HOST.
            return entries.lastOrNull { it.value == value } ?: HOST_TO_HOST
        }
        override fun deserialize(decoder: Decoder): ConnectionMode {
            val value = decoder.decodeString()
            return toEnum(value)
        }
    }
}
