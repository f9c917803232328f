/*
 * Carries the refund details as a TransactionsRequestPayload, with each property mapped to a
 * snake_case JSON key and only ref_id, approval_code and batch_no allowed to be null.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.request.TransactionsRequestPayload
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer here, so ResponsePaymentMethod must also be
 * serializable for this to compile, and amount is written as a JSON number rather than a string.
 */
@Serializable
internal class RefundRequest(
    @SerialName("serial_number") val serialNumber: String,
    @SerialName("transaction_date") val transactionDate: String,
    @SerialName("amount") val amount: Double,
    @SerialName("reason") val reason: String,
    @SerialName("payment_method")
    val paymentMethod: ResponsePaymentMethod,
    @SerialName("refund_id") val refundId: String,
    @SerialName("ref_id") val refId: String?,
    @SerialName("approval_code") val approvalCode: String?,
    @SerialName("batch_no") val batchNo: String?
) : TransactionsRequestPayload()
