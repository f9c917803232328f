/*
 * Serializes payment methods as plain strings through the enum's companion, which doubles as its
 * serializer; decoding matches text against each entry's value and yields null when nothing
 * matches.
 */
package co.galnoren.terminal.app.service

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = HttpPaymentMethod.Companion::class)
enum class HttpPaymentMethod(val value: String? = null) {
  INSERT_CARD("INSERT_CARD"),
  CONTACTLESS("CONTACTLESS"),
  CARD("CARD"),
  BRIZZI("BRIZZI"),
  QRIS("QRIS");

  companion object : KSerializer<HttpPaymentMethod?> {
    /**
     * Borrows String's descriptor, so the enum is described as an ordinary string field.
     */
    override val descriptor: SerialDescriptor = String.serializer().descriptor

    override fun serialize(encoder: Encoder, value: HttpPaymentMethod?) {
      // An enum's toString is its name, which matches its value here; null becomes the text
      // "null", which decodes back to null.
      encoder.encodeString(value.toString())
    }

    // Unknown values map to null instead of failing.
    fun toEnum(value: String): HttpPaymentMethod? = entries.lastOrNull { it.value == value }

    /**
     * For example, "QRIS" decodes to QRIS, while "CASH" decodes to null.
     */
    override fun deserialize(decoder: Decoder): HttpPaymentMethod? {
      val value = decoder.decodeString()
      return toEnum(value)
    }
  }
}
