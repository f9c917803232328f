/*
 * Models BRI transaction statuses as strings, matches them without regard to case, and groups the
 * statuses treated as successful.
 */
package co.galnoren.terminal.bri.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = BriStatus.Companion::class)
enum class BriStatus(val value: String) {
    SUCCESS("success"),
    FAILED("failed"),
    PAID("paid"),
    UNPAID("unpaid"),
    REFUND("refund"),
    NOT_FOUND("Not Found"),
    UNKNOWN("unknown"),
    ;
    companion object : KSerializer<BriStatus> {
        override fun serialize(
            encoder: Encoder,
            value: BriStatus,
        ) {
            encoder.encodeString(value.value)
        }

        /**
         * Both sides are lowercased, so "NOT FOUND" gives NOT_FOUND; unmatched text gives UNKNOWN.
         */
        fun toEnum(value: String) =
            entries.lastOrNull { it.value.lowercase() == value.lowercase() } ?: UNKNOWN

        override fun deserialize(decoder: Decoder): BriStatus = toEnum(decoder.decodeString())
        override val descriptor = String.serializer().descriptor
        /**
         * REFUND counts as a success here, while UNPAID, FAILED and NOT_FOUND do not.
         */
        val successStatusList = listOf(SUCCESS, PAID, REFUND)
    }
}
