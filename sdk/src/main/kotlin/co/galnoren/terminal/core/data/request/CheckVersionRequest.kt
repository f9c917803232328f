/*
 * Body posted to the cloud version check: the app version and the platform name.
 */
package co.galnoren.terminal.core.data.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CheckVersionRequest(
    @SerialName("version") val version: String,
    @SerialName("platform") val platform: String,
)
