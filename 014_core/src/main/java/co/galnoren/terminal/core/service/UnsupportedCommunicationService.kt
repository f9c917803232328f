package co.galnoren.terminal.core.service

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import kotlinx.serialization.json.JsonElement

class UnsupportedCommunicationService : TerminalCommunicationService() {
    override suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?
    ): Result<JsonElement> = ErrorCode.UNSUPPORTED.toResult()
}
