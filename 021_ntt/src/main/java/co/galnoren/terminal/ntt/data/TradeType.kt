package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.PaymentMethod
import co.galnoren.terminal.core.data.TerminalResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = TradeType.Companion::class)
enum class TradeType(
    val value: String,
    val description: String,
    val capabilities: ServiceCapabilities,
    val alternativeValue: List<String>? = null,
) {
    @SerialName("CARD")
    CARD("CARD", "Credit Cards supported by NTT", ServiceCapabilities(false, false)),

    @SerialName("MULTIIPP")
    MULTIIPP("MULTIIPP", "Multi-Issuer Payment Plan (installment)", ServiceCapabilities(false, false)),

    @SerialName("ALIPAY+")
    ALIPAY_PLUS("ALIPAY+", "Alipay and Alipay+", ServiceCapabilities(true, true)),

    @SerialName("WECHATPAYCIL")
    WECHATPAYCIL("WECHATPAYCIL", "Wechat Pay CIL", ServiceCapabilities(true, true), listOf("WECHATPAY")),

    @Deprecated("WECHATPAYOCGT service was discontinued in June 2025.", ReplaceWith("WECHATPAYCIL"))
    @SerialName("WECHATPAYOCGT")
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


    companion object : KSerializer<TradeType> {
        override val descriptor: SerialDescriptor = String.serializer().descriptor
        /**
         * Writes `value`, so BBL_QRCS becomes "BBL QRCS".
         */
        override fun serialize(encoder: Encoder, value: TradeType) = encoder.encodeString(value.value)
        fun toEnum(value: String): TradeType? = TradeType.fromValue(value)
        override fun deserialize(decoder: Decoder): TradeType {
            val value = decoder.decodeString()
            // Unknown text decodes as CARD instead of failing.
            return toEnum(value) ?: CARD
        }

        fun fromTerminalResult(result: TerminalResult): TradeType {
            // The trade type is the part of the terminal reference before the first '|'
            val type = result.terminalReference?.split("|")?.firstOrNull()
            return TradeType.toEnum(type ?: "") ?: CARD
        }

        // Returns the first entry whose value, name or alternative value occurs in the given text, ignoring case
        fun fromValue(value: String): TradeType? {
            TradeType.entries.forEach { enum ->
                val alternatives = enum.alternativeValue?.plus(enum.value)?.plus(enum.name) ?: listOf(enum.value, enum.name)
                if (alternatives.any { value.contains(it, ignoreCase = true) }) {
                    return enum
                }
            }
            return null
        }
    }

    fun toPaymentMethod(): PaymentMethod {
        // Only CARD and MULTIIPP map to card; every other entry maps to QR.
        return when (this) {
            CARD -> PaymentMethod.CARD
            MULTIIPP -> PaymentMethod.CARD
            else -> PaymentMethod.QR
        }
    }

}
