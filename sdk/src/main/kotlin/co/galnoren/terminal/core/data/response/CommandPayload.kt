package co.galnoren.terminal.core.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payload of a cloud [Command]; which class it is follows the command type.
 */
@Serializable
sealed interface CommandPayload {
    val attempts: Int?
}

@Serializable
data class SettlementPayload(
    @SerialName("payment_method")
    val paymentMethod: String? = null,
    @SerialName("attempts")
    override val attempts: Int? = null,
) : CommandPayload
