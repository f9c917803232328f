/*
 * Serializable BaseRequest carrying an optional payment session ID under the key
 * payment_session_id.
 */
package co.galnoren.terminal.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EDCCancelRequest(
    @SerialName("payment_session_id") val paymentSessionId: String? = null,
) : BaseRequest
