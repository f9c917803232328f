/*
 * Lists the NTT payment methods with their wire string, label, allowed QR services and extra match
 * strings. The companion is both serializer and lookup: encoding writes value, while decoding and
 * fromTerminalResult go through fromValue's case-insensitive substring search and fall back to
 * CARD; toPaymentMethod folds each method into card or QR.
 */
package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.PaymentMethod
import co.galnoren.terminal.core.data.TerminalResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = NTTPaymentMethod.Companion::class)
enum class NTTPaymentMethod(
    override val value: String,
    val description: String,
    val capabilities: ServiceCapabilities,
    val alternativeValue: List<String>? = null
) :
    PaymentMethod {
    /**
     * ServiceCapabilities takes scan first, then show-QR; PaymentIntentParametersBuilder's scanQR
     * and showQR leave the service unset when the entry's flag is false, so both stay unset for
     * CARD.
     */
    @SerialName("CARD")
    CARD("CARD", "Credit Cards supported by NTT", ServiceCapabilities(false, false)),

    @SerialName("MULTIIPP")
    MULTIIPP("MULTIIPP", "Multi-Issuer Payment Plan (installment)", ServiceCapabilities(false, false)),

    @SerialName("ALIPAY+")
    ALIPAY_PLUS("ALIPAY+", "Alipay and Alipay+", ServiceCapabilities(true, true)),

    /**
     * Input "WECHATPAY" matches through this extra string; since WECHATPAYCIL is tested before
     * WECHATPAYOCGT, the text "WECHATPAYOCGT" also resolves here.
     */
    @SerialName("WECHATPAYCIL")
    WECHATPAYCIL("WECHATPAYCIL", "Wechat Pay CIL", ServiceCapabilities(true, true), listOf("WECHATPAY")),

    @SerialName("WECHATPAYOCGT")
    @Deprecated(
        "WECHATPAYOCGT service was discontinued in June 2025.",
        ReplaceWith("WECHATPAYCIL")
    )
    WECHATPAYOCGT("WECHATPAYOCGT", "Wechat Pay OCGT (service discontinued in June 2025)", ServiceCapabilities(true, true)),

    @SerialName("TRUEMONEY")
    TRUEMONEY("TRUEMONEY", "TrueMoney Wallet", ServiceCapabilities(true, false)),

    @SerialName("LINEPAY")
    LINEPAY("LINEPAY", "LINE Pay", ServiceCapabilities(true, true)),

    @SerialName("SHOPEE")
    SHOPEE("SHOPEE", "ShopeePay", ServiceCapabilities(true, false)),

    @SerialName("BBL QRCS")
    BBL_QRCS("BBL QRCS", "Visa/Master QR", ServiceCapabilities(false, true)),

    @SerialName("THAIQRCODE")
    THAIQRCODE("THAIQRCODE", "ThaiQR Code", ServiceCapabilities(false, true), listOf("QRCODE")),

    @SerialName("ATOME")
    ATOME("ATOME", "Atome", ServiceCapabilities(false, true)),

    @SerialName("SABUYMONEY")
    SABUYMONEY("SABUYMONEY", "Sabuy Money", ServiceCapabilities(true, false)),

    @SerialName("MAXME")
    MAXME("MAXME", "Max Me Wallet", ServiceCapabilities(true, true));

    /**
     * Converts NTTPaymentMethod to generic PaymentMethod
     * @return PaymentMethod as [GenericPaymentMethod]
     */
    fun toPaymentMethod(): GenericPaymentMethod {
        // Only CARD and MULTIIPP give the card kind; any other entry, including one added later,
        // falls to QR.
        when (this) {
            CARD, MULTIIPP -> return GenericPaymentMethod.CARD
            else -> {}
        }
        return GenericPaymentMethod.QR
    }

    companion object : KSerializer<NTTPaymentMethod> {
        override val descriptor: SerialDescriptor = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: NTTPaymentMethod) {
            encoder.encodeString(value.value)
        }

        fun toEnum(value: String): NTTPaymentMethod? {
            return fromValue(value)
        }

        override fun deserialize(decoder: Decoder): NTTPaymentMethod {
            // An unrecognised or empty string decodes to CARD instead of throwing.
            return toEnum(decoder.decodeString()) ?: CARD
        }

        fun fromTerminalResult(result: TerminalResult): NTTPaymentMethod {
            // Reads the text before the first "|" of terminalReference, e.g. "TRUEMONEY|123" gives
            // TRUEMONEY; a null reference becomes an empty string, which matches nothing and
            // yields CARD.
            return toEnum(result.terminalReference?.split("|")?.firstOrNull()
                .orEmpty()) ?: CARD
        }

        /**
         * Get the NTTPaymentMethod whose value, name or alternative value occurs in [value] (case-insensitive)
         */
        fun fromValue(value: String): NTTPaymentMethod? {
            return entries.firstOrNull {
                // Keywords are the extra strings plus value and name; the first entry in
                // declaration order with any keyword inside the input wins, so "ALIPAY+ CARD"
                // returns CARD.
                val keywords = it.alternativeValue?.plus(it.value)?.plus(it.name) ?: listOf(it.value, it.name)
                keywords.any { keyword -> value.contains(keyword, ignoreCase = true) }
            }
        }
    }
}

/** The SDK calls name the trade type [TradeType]; it is [NTTPaymentMethod]. */
typealias TradeType = NTTPaymentMethod
