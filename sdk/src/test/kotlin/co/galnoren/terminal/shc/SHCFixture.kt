package co.galnoren.terminal.shc

import co.galnoren.terminal.core.CloudFixture
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.stubs.shc.SHCTerminalStub
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The stand-in SHC terminal on 127.0.0.1 at SHC_PORTS.first(), started once; [initialize] points
 * TerminalApp at the cloud API stand-in with a fresh transaction store.
 */
object SHCFixture {
    const val TID = "SHC00001"

    val terminal: SHCTerminalStub by lazy {
        SHCTerminalStub(SHC_PORTS.first(), terminalId = TID).start()
            .also { Runtime.getRuntime().addShutdownHook(Thread { it.close() }) }
    }

    /** The device as the program holds it: the terminal id and the EDC's IP address (this machine). */
    val device: TerminalDevice = TerminalDevice.create(TID, "127.0.0.1", "SHC")

    private var commands = 0

    fun initialize() {
        CloudFixture.initialize()
        terminal
    }

    /** A cloud command for the SHC provider, as the H2H poll and the C2C server hand it on. */
    fun command(type: CommandType, payload: String, orderId: String? = null) = Command(
        terminalId = TID,
        orderId = orderId,
        commandId = "shc-${++commands}",
        type = type,
        provider = TerminalSHC.terminalProvider.name,
        rawPayload = Json.parseToJsonElement(payload) as JsonObject,
    )

    /**
     * Runs [command] the way the gateway does: the provider's action for it, the session on the
     * terminal cancelled, then execute (bounded).
     */
    fun run(command: Command, operation: TerminalOperation = TerminalSHC): Result<TerminalResult>? = runBlocking {
        withTimeout(20_000) {
            val action = operation.toActionPayload(command, command.data)
            action?.let { operation.cancelSession(it, device, false) }
            operation.execute(action, command, device, false)
        }
    }

    /** The stored results the cloud got back (callbacks) for an order, by the PosReference the terminal echoed. */
    fun callbacks(orderId: String): List<JsonObject> = CloudFixture.standIn.received("callbacks")
        .mapNotNull { it.payload as? JsonObject }
        .filter { (it["PosReference"] as? JsonPrimitive)?.contentOrNull == orderId }
}
