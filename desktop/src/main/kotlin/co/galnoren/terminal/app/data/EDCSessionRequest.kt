/*
 * Holds the JSON body of an EDC session request, encoded with kotlinx.serialization and typed as a
 * BaseRequest.
 */
package co.galnoren.terminal.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property is nullable and defaults to null, so callers set only what they need. Keys use
 * snake_case through SerialName, customer and metadata stay free-form JsonElement trees, and
 * whether nulls are written depends on the Json encoder's settings.
 */
@Serializable
public data class EDCSessionRequest(
    @SerialName("reference_id") public val referenceId: String? = null,
    @SerialName("customer_id") public val customerId: String? = null,
    public val customer: JsonElement? = null,
    @SerialName("session_type") public val sessionType: SessionType? = null,
    public val country: String? = null,
    public val currency: String? = null,
    public val amount: Double? = null,
    public val mode: EDCMode? = null,
    public val description: String? = null,
    @SerialName("channel_properties") public val channelProperties: ChannelProperties? = null,
    public val metadata: JsonElement? = null,
    @SerialName("expires_at") public val expiresAt: String? = null,
) : BaseRequest
