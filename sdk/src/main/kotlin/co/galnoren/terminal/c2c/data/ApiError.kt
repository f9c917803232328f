package co.galnoren.terminal.c2c.data

import co.galnoren.terminal.core.data.ErrorCode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Error body of the client-to-client API.
 */
@Serializable
data class ApiError(
    @SerialName("code") val errorCode: ErrorCode,
    @SerialName("message") val message: String? = null,
)
