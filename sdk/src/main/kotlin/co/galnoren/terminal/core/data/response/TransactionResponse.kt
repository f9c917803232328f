/*
 * Code and message the cloud API answers transaction, verify, log and callback calls with.
 */
package co.galnoren.terminal.core.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransactionResponse(
    @SerialName("code") val apiCode: String? = null,
    @SerialName("message") val apiMessage: String? = null,
)
