package co.galnoren.terminal.core.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status of a transaction; [value] is what the transaction store keeps.
 */
@Serializable
enum class Status(val value: String) {
    @SerialName("SUCCESS") SUCCESS("SUCCESS"),
    @SerialName("FAILED") FAILED("FAILED"),
    @SerialName("UNKNOWN") UNKNOWN("UNKNOWN"),
}
