package co.galnoren.terminal.core.emulated

import co.galnoren.terminal.core.data.Result
import kotlinx.serialization.json.JsonElement

/**
 * Builds a terminal's reply from a request without a terminal, for emulated runs.
 */
abstract class BaseFakeResponseGenerator {
    abstract suspend fun generate(
        tid: String,
        ipaddress: String?,
        payload: Map<String, JsonElement>,
    ): Result<JsonElement>?
}
