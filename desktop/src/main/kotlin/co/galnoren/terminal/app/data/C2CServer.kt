/*
 * Serializable setting that holds one port, which defaults to 8189 when the decoded input leaves
 * it out.
 */
package co.galnoren.terminal.app.data

import kotlinx.serialization.Serializable

@Serializable
data class C2CServer(
    val port: Int = 8189,
)
