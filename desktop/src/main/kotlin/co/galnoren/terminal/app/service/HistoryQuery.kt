/*
 * Serializable filter for history lookups: by default it selects every command type and only
 * successful statuses, and it leaves both time bounds unset.
 */
package co.galnoren.terminal.app.service

import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.response.CommandType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HistoryQuery(
    @SerialName("commands")
    val commands: List<CommandType?> = CommandType.entries,
    @SerialName("statuses")
    val statuses: List<Status> = listOf(Status.SUCCESS),
    @SerialName("from")
    val from: String? = null,
    @SerialName("to")
    val to: String? = null
)
