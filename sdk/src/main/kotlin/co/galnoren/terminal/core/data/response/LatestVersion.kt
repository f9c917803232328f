/*
 * The cloud's reply to a version check, and how urgently the app should update.
 */
package co.galnoren.terminal.core.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VersionStatus {
    UP_TO_DATE,
    UPDATE_AVAILABLE,
    FORCE_UPDATE,
}

/**
 * Missing fields decode as up to date, with no release details.
 */
@Serializable
data class LatestVersion(
    @SerialName("status") val status: VersionStatus = VersionStatus.UP_TO_DATE,
    @SerialName("latest_version") val latestVersion: String? = null,
    @SerialName("release_notes") val releaseNotes: String? = null,
    @SerialName("download_url") val downloadUrl: String? = null,
)
