/*
 * Enumerates the SDK's error codes, each pairing a numeric code with an optional server string and
 * an internal response status, and turns them into ErrorData or Result.Error values. The companion
 * object is its own string serializer: it writes the constant's name and reads a string back by
 * matching either the server string or the name, so an unfamiliar string decodes to UNKNOWN_ERROR
 * instead of failing.
 */
package co.galnoren.terminal.core.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = ErrorCode.Companion::class)
enum class ErrorCode(val code: Int, private val serverCode: String? =null, internal val responseCode: Int? = null) {
    /**
     * Positive codes repeat their responseCode; entries from KEY_INVALID onward use negative codes
     * counting down from -1.
     */
    INVALID_CREDENTIAL(401, responseCode = 401),
    INVALID_REQUEST(400, responseCode = 400),
    INTERNAL_SERVER_ERROR(500,responseCode = 500),
    /**
     * Unknown Error.
     * Also used when a received code matches no known entry.
     */
    UNKNOWN_ERROR(0, responseCode = 400),

    KEY_INVALID(-1, responseCode = 400) ,
    SEND_FAILED(-2, responseCode = 400) ,
    NOT_CONNECTED(-3, responseCode = 400) ,
    FAILED_TO_CONNECT(-4, responseCode = 400) ,
    UNSUPPORTED(-5, responseCode = 400) ,
    /**
     * Terminal is busy
     */
    TERMINAL_BUSY(-6, responseCode = 409),
    ENCRYPTION_FAILED(-7, responseCode = 400),
    DECLINED_BY_READER(-8, responseCode = 400),
    PAYMENT_UNPAID(-9, responseCode = 400),
    /**
     * DUPLICATED carries responseCode 200, unlike every other entry, which carries a 4xx or 5xx
     * value.
     */
    DUPLICATED(-10, responseCode = 200),
    CANCELLED(-11, responseCode = 400) ,
    TIMEOUT(-12, responseCode = 400) ,
    @Deprecated("Replace with [ErrorCode.DATA_NOT_FOUND]")
    NO_DATA_FOUND(-13, responseCode = 400) ,
    VOID_FAILED(-14, responseCode = 400) ,
    REFUNDED(-15, responseCode = 400) ,
    NEED_DO_SETTLEMENT(-16, responseCode = 400) ,
    CHIP_CARD_DETECTED(-17, responseCode = 400) ,
    TRANSACTION_FAILED(-18, responseCode = 400) ,
    TID_NOT_SET(-19, responseCode = 400) ,
    TID_NOT_MATCH(-20, responseCode = 400) ,
    /**
     * Decoding accepts both "UNAUTHORIZED" and "AUTHENTICATION_FAILED" for this entry, since
     * toEnum matches serverCode as well as name.
     */
    AUTHENTICATION_FAILED(-21, "UNAUTHORIZED", 401) ,
    WRONG_PIN(-22, responseCode = 400) ,
    @SerialName("DATA_NOT_FOUND")
    DATA_NOT_FOUND(-23, "DATA_NOT_FOUND", 404),
    @SerialName("TID_NOT_FOUND")
    TID_NOT_FOUND(-24, "TID_NOT_FOUND", 404),
    CARD_EXPIRED(-25, responseCode = 400),
    INSUFFICIENT_FUNDS(-26, responseCode = 400),
    DECLINED_BY_ISSUER(-27, responseCode = 400),
    INVALID_CARD(-28, responseCode = 400),
    STOLEN_CARD(-29, responseCode = 400),
    PIN_TRIES_EXCEEDED(-30, responseCode = 400),
    BAD_BATCH_NUMBER(-31, responseCode = 400),
    ORIGINAL_TRANSACTION_NOT_FOUND(-32, responseCode = 404),
    ISSUER_INOPERATIVE(-33, responseCode = 503),
    UNABLE_TO_ROUTE(-34, responseCode = 500),
    ACTION_CANNOT_BE_COMPLETED(-35, responseCode = 400),
    SERVICE_UNAVAILABLE(-36, responseCode = 503),
    ILLEGAL_PARAMETER(-37, responseCode = 400),
    RECONCILE_ERROR(-38, responseCode = 400),
    TRANSACTION_NOT_ALLOWED(-39, responseCode = 403),
    ;

    fun <T>toResult(message: String? = null, data: T? = null): Result<T> {
        return Result.Error(data, toError(message))
    }

    fun toError(message: String? = null): ErrorData {
        return ErrorData(this, message)
    }

    companion object: KSerializer<ErrorCode> {

        override val descriptor = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: ErrorCode) {
            encoder.encodeString(value.toString())
        }

        private fun toEnum(value: String): ErrorCode {
            var list = values().toList()
            list = list.asReversed()
            // Searches from the last entry backwards, so when several entries match, the
            // later-declared one wins; entries with a null serverCode match by name alone.
            // Example: "UNAUTHORIZED" returns AUTHENTICATION_FAILED, while "FOO" matches nothing
            // and returns UNKNOWN_ERROR.
            return list.find { it.serverCode == value || it.name == value } ?: ErrorCode.UNKNOWN_ERROR
        }

        override fun deserialize(decoder: Decoder): ErrorCode {
            val code = decoder.decodeString()
            return toEnum(code)
        }
    }

}
