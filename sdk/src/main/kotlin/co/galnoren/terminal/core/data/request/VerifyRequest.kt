/*
 * Fields the cloud checks before an action runs. It is sent inside a TransactionsRequest keyed by
 * serialNumber.
 */
package co.galnoren.terminal.core.data.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class VerifyRequest(
    @SerialName("serial_number") val serialNumber: String,
    @SerialName("payment_method") val paymentMethod: String,
    @SerialName("amount") val amount: Double,
) : TransactionsRequestPayload()
