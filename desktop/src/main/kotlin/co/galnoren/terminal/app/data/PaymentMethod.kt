/*
 * Payment methods encoded as plain JSON strings through the companion serializer, which writes
 * each constant's value and reads it back by matching that value.
 */
package co.galnoren.terminal.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PaymentMethod.Companion::class)
enum class PaymentMethod(val value: String? = null) {
  @SerialName("none")
  NONE("none"),

  @SerialName("PAYWAVE")
  PAYWAVE("PAYWAVE"),

  @SerialName("TAP")
  INSERT_CARD("TAP"),

  @SerialName("QRIS")
  QRIS("QRIS"),

  @SerialName("BRIZZI")
  BRIZZI("BRIZZI");

  companion object : KSerializer<PaymentMethod> {
    /**
     * Describes the enum as a primitive string.
     */
    override val descriptor: SerialDescriptor = String.serializer().descriptor

    override fun serialize(encoder: Encoder, value: PaymentMethod) {
      // Writes the declared value, which reading matches, so INSERT_CARD is written as TAP.
      encoder.encodeString(value.value ?: value.name)
    }

    fun toEnum(value: String): PaymentMethod {
      // Unknown strings fall back to NONE; each constant has a distinct value, so findLast hits
      // the single match, e.g. "TAP" gives INSERT_CARD.
      return entries.findLast { it.value == value } ?: NONE
    }

    override fun deserialize(decoder: Decoder): PaymentMethod {
      val value = decoder.decodeString()
      return toEnum(value)
    }
  }
}
