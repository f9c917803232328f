/*
 * Holds the terminal app's settings as a serializable record whose snake_case names set the stored
 * keys, so input missing any key still decodes using that field's default.
 */
package co.galnoren.terminal.app.data

import co.galnoren.terminal.core.TimeoutType
import co.galnoren.terminal.h2h.data.TerminalDevice
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A stored transaction_timeouts map replaces the default CARD 5, QR 10 map whole rather than
 * merging, so a map holding only CARD leaves no QR entry.
 */
@Serializable
data class SettingsConfig(
    @SerialName("api_key") val apiKey: String = "",
    @SerialName("test_api_key") val testApiKey: String = "",
    @SerialName("transaction_timeouts") val transactionTimeouts: Map<TimeoutType, Int> = mapOf(
        TimeoutType.CARD to 5,
        TimeoutType.QR to 10
    ),
    @SerialName("connection_mode") val connectionMode: ConnectionMode = ConnectionMode.HOST_TO_HOST,
    @SerialName("client_to_client") val clientToClient: C2CServer = C2CServer(),
    @SerialName("devices") val devices: List<TerminalDevice> = emptyList(),
    @SerialName("print_receipt") val printReceipt: Boolean = true,
)
