/*
 * Defines a kotlinx.serialization request payload whose properties map to snake_case JSON keys
 * through SerialName, and which extends TransactionsRequestPayload so it fits wherever that base
 * type is expected.
 */
package co.galnoren.terminal.bri.data

import co.galnoren.terminal.core.data.request.TransactionsRequestPayload
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The nullable fields have no default values, so callers must pass each one explicitly, even when
 * it is null.
 */
@Serializable
internal data class VoidRequest(
  @SerialName("payment_request_id")
  val paymentRequestId: String?,

  @SerialName("serial_number")
  val serialNumber: String,

  @SerialName("transaction_date")
  val transactionDate: String,

  @SerialName("payment_method")
  val paymentMethod: ResponsePaymentMethod,

  @SerialName("approval_code")
  val approvalCode: String?,

  @SerialName("batch_no")
  val batchNo: String?,

  @SerialName("ref_id")
  val refId: String?
) : TransactionsRequestPayload()
