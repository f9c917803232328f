/*
 * Serializable channel settings carrying an optional terminal ID under the key terminal_id.
 */
package co.galnoren.terminal.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelProperties(
    @SerialName("terminal_id") val terminalId: String? = null,
)
