package co.galnoren.terminal.core.data

import kotlinx.serialization.Serializable

/**
 * Error reported by the SDK or the cloud API: `{"code": ..., "message": ...}`.
 */
@Serializable
data class ErrorData(
    val code: ErrorCode,
    val message: String? = null,
) {
    /** Wraps this error in a [Result.Error] without data. */
    fun <T> transform(): Result<T> = Result.Error(null, this)
}

/** HTTP status that the local API answers with for this code. */
val ErrorCode.httpResponseCode: Int?
    get() = responseCode
