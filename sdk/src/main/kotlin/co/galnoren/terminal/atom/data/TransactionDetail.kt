/*
 * Holds one transaction's record as decoded through kotlinx.serialization, with every field kept
 * as an optional string. The class adds no logic of its own: equality, copy and the generated
 * serializer come from the data class and the serialization plugin, and they follow the
 * constructor order below.
 */
package co.galnoren.terminal.atom.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload that omits a key still decodes into an instance.
 * SerialName fixes each wire key, which differs from the Kotlin name in two places: expDate
 * becomes expiryDate and merchant_transID becomes merchantTransId. Amounts, dates and codes stay
 * raw strings, so callers must parse them.
 */
@Serializable
data class TransactionDetail(
    @SerialName("TSI")
    val tsi: String? = null,
    @SerialName("TVR")
    val tvr: String? = null,
    @SerialName("aid")
    val aid: String? = null,
    @SerialName("appName")
    val appName: String? = null,
    @SerialName("approveCode")
    val approveCode: String? = null,
    @SerialName("baseAmount")
    val baseAmount: String? = null,
    @SerialName("batchNo")
    val batchNo: String? = null,
    @SerialName("cardHolder")
    val cardHolder: String? = null,
    @SerialName("cardNumber")
    val cardNumber: String? = null,
    @SerialName("cardType")
    val cardType: String? = null,
    @SerialName("expDate")
    val expiryDate: String? = null,
    @SerialName("invoiceNo")
    val invoiceNo: String? = null,
    @SerialName("isoResponseCode")
    val isoResponseCode: String? = null,
    @SerialName("merchantAddress")
    val merchantAddress: String? = null,
    @SerialName("merchantId")
    val merchantId: String? = null,
    @SerialName("merchantName")
    val merchantName: String? = null,
    @SerialName("merchant_transID")
    val merchantTransId: String? = null,
    @SerialName("refNo")
    val refNo: String? = null,
    @SerialName("signature")
    val signature: String? = null,
    @SerialName("swipeType")
    val swipeType: String? = null,
    @SerialName("tc")
    val tc: String? = null,
    @SerialName("terminalId")
    val terminalId: String? = null,
    @SerialName("tip")
    val tip: String? = null,
    @SerialName("totalAmount")
    val totalAmount: String? = null,
    @SerialName("traceNo")
    val traceNo: String? = null,
    @SerialName("transDate")
    val transDate: String? = null,
    @SerialName("transDateTime")
    val transDateTime: String? = null,
    @SerialName("transTime")
    val transTime: String? = null,
    @SerialName("transactionType")
    val transactionType: String? = null,
)
