/*
 * Fake response generator that answers every generate call with an UNSUPPORTED error result. It
 * ignores the terminal ID, the address and the payload.
 */
package co.galnoren.terminal.atom.emulated

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.emulated.BaseFakeResponseGenerator
import kotlinx.serialization.json.JsonElement

@Suppress("TooManyFunctions")
internal object FakeResponseGenerator : BaseFakeResponseGenerator() {
    override suspend fun generate(
        tid: String,
        ipaddress: String?,
        payload: Map<String, JsonElement>,
    ): Result<JsonElement> {
        return ErrorCode.UNSUPPORTED.toResult()
    }
}
