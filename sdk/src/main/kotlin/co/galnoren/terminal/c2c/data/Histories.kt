/*
 * Carries optional history-query filters as a serializable Request.
 */
package co.galnoren.terminal.c2c.data

import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.response.CommandType

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so callers set any subset.
 */
@Serializable
data class Histories(
    val commands: List<CommandType>? = null,
    val statuses: List<Status>? = null,
    val from: String? = null,
    val to: String? = null,
) : Request
