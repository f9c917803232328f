/*
 * Lists the actions a BRI terminal can be asked to perform, each carrying its exact wire string,
 * some of which contain spaces. A hand-written serializer writes that string and maps strings
 * back, falling back to UNKNOWN on any mismatch.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.TerminalAction
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = BRITerminalAction.Companion::class)
enum class BRITerminalAction(val value: String) : TerminalAction {
    @SerialName("Contactless")
    CONTACTLESS("Contactless"),

    @SerialName("Sale")
    SALE("Sale"),

    @SerialName("Settlement")
    SETTLEMENT("Settlement"),

    @SerialName("Void")
    VOID("Void"),

    @SerialName("Reprint Any")
    REPRINT_ANY("Reprint Any"),

    @SerialName("Reprint Last")
    REPRINT_LAST("Reprint Last"),

    @SerialName("Card Verification")
    CARD_VERIFICATION("Card Verification"),

    @SerialName("Sale Completion")
    SALE_COMPLETION("Sale Completion"),

    /**
     * The wire string differs from the entry name, so toEnum("INSTALLMENT") gives UNKNOWN.
     */
    @SerialName("Cicilan")
    INSTALLMENT("Cicilan"),

    @SerialName("Check Status")
    CHECK_STATUS("Check Status"),

    @SerialName("Check Trx")
    CHECK_TRX("Check Trx"),

    @SerialName("Refund Qris")
    REFUND_QRIS("Refund Qris"),

    /**
     * Fallback for unrecognised input; it serializes as "UNKNOWN", which reads back as itself.
     */
    UNKNOWN("UNKNOWN");

    override fun toString(): String = this.value

    companion object : KSerializer<BRITerminalAction> {
        override val descriptor = String.serializer().descriptor

        override fun serialize(
            encoder: Encoder,
            value: BRITerminalAction,
        ) {
            encoder.encodeString(value.toString())
        }

        /**
         * Unlike the other BRI enums, this match is exact and case-sensitive, so "sale" gives
         * UNKNOWN; all values are distinct, so lastOrNull finds at most one match.
         */
        fun toEnum(value: String) = entries.lastOrNull { it.value == value } ?: UNKNOWN

        override fun deserialize(decoder: Decoder): BRITerminalAction {
            return toEnum(decoder.decodeString())
        }
    }
}
