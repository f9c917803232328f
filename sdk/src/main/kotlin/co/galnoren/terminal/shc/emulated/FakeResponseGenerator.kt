/*
 * Declares a singleton subclass of BaseFakeResponseGenerator that overrides its suspend generate
 * method for this package.
 */
package co.galnoren.terminal.shc.emulated

import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.emulated.BaseFakeResponseGenerator
import kotlinx.serialization.json.JsonElement

object FakeResponseGenerator : BaseFakeResponseGenerator() {
    /**
     * The signature accepts a null ipaddress and may return null instead of a Result.
     */
    override suspend fun generate(
        tid: String,
        ipaddress: String?,
        payload: Map<String, JsonElement>
    ): Result<JsonElement>? {
        TODO("Not yet implemented")
    }
}
