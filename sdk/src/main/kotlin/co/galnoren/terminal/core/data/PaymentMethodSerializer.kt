/*
 * Serializes a PaymentMethod as a single string primitive. Writing emits its value, or an empty
 * string when value is null. Reading hands the decoded string to PaymentMethod.fromValue, whose
 * handling of unknown strings decides the result.
 */
package co.galnoren.terminal.core.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object PaymentMethodSerializer: KSerializer<PaymentMethod> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("PaymentMethod", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: PaymentMethod) {
        encoder.encodeString(value.value ?: "")
    }

    override fun deserialize(decoder: Decoder): PaymentMethod {
        val stringVal = decoder.decodeString()
        return PaymentMethod.fromValue(stringVal)
    }
}
