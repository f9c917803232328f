/*
 * Holds one settlement summary decoded with kotlinx.serialization, mapping each JSON key named in
 * SerialName to a nullable String property that falls back to null when the key is absent.
 */
package co.galnoren.terminal.atom.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because every property has a default, an empty JSON object decodes into an instance with all
 * fields null. Counts and amounts stay raw Strings, so callers must parse them themselves. The
 * snake-style key merchant_transID is mapped to merchantTransId.
 */
@Serializable
data class SettlementDetail(
    @SerialName("bankCode")
    val bankCode: String? = null,
    @SerialName("batchNo")
    val batchNo: String? = null,
    @SerialName("isClearBatch")
    val isClearBatch: String? = null,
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
    @SerialName("quantity")
    val quantity: String? = null,
    @SerialName("terminalId")
    val terminalId: String? = null,
    @SerialName("totalAmount")
    val totalAmount: String? = null,
    @SerialName("totalAmountRefund")
    val totalAmountRefund: String? = null,
    @SerialName("totalAmountSuccess")
    val totalAmountSuccess: String? = null,
    @SerialName("totalAmountVoid")
    val totalAmountVoid: String? = null,
    @SerialName("totalTransRefund")
    val totalTransRefund: String? = null,
    @SerialName("totalTransSuccess")
    val totalTransSuccess: String? = null,
    @SerialName("totalTransVoid")
    val totalTransVoid: String? = null,
    @SerialName("transDateTime")
    val transDateTime: String? = null
)
