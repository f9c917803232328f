/*
 * Holds installment-plan figures decoded from JSON with capitalized keys such as Acquirer and
 * TotalAmt; every figure stays an unparsed string.
 */
package co.galnoren.terminal.shc.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class EppDetails(
    @SerialName("Acquirer") val acquirer: String,
    @SerialName("Tenure") val tenure: String,
    @SerialName("TotalAmt") val totalAmt: String,
    @SerialName("MonthlyAmt") val monthlyAmt: String,
    @SerialName("FinalAmt") val finalAmt: String,
)
