/*
 * Session types serialized as plain strings; the companion reads a string back by matching each
 * constant's value, falling back to UNKNOWN.
 */
package co.galnoren.terminal.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = SessionType.Companion::class)
enum class SessionType(val value: String? = null) {
  @SerialName("PAY")
  PAY("PAY"),
  UNKNOWN;

  companion object : KSerializer<SessionType> {
    override val descriptor: SerialDescriptor = String.serializer().descriptor

    override fun serialize(encoder: Encoder, value: SessionType) {
      // toString gives the constant name, equal to the value for PAY; UNKNOWN has no value, so its
      // written name matches nothing and still reads back as UNKNOWN.
      encoder.encodeString(value.toString())
    }

    fun toEnum(value: String): SessionType {
      return entries.findLast { it.value == value } ?: UNKNOWN
    }

    override fun deserialize(decoder: Decoder): SessionType {
      val value = decoder.decodeString()
      return toEnum(value)
    }
  }
}
