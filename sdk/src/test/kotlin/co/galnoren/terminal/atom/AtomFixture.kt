package co.galnoren.terminal.atom

import co.galnoren.terminal.core.CloudFixture
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.stubs.atom.AtomTerminalStub
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The stand-in Atom terminal on 127.0.0.1 at ATOM_PORTS.first(), started once; [initialize] points
 * TerminalApp at the cloud API stand-in with a fresh transaction store.
 */
object AtomFixture {
    const val TID = "ATOM0001"

    val terminal: AtomTerminalStub by lazy {
        AtomTerminalStub(ATOM_PORTS.first(), terminalId = TID).start()
            .also { Runtime.getRuntime().addShutdownHook(Thread { it.close() }) }
    }

    /** The device as the program holds it: the terminal id and the EDC's IP address (this machine). */
    val device: TerminalDevice = TerminalDevice.create(TID, "127.0.0.1", "ATOM")

    private var commands = 0

    fun initialize() {
        CloudFixture.initialize()
        terminal
    }

    /** A cloud command for the Atom provider, as the H2H poll and the C2C server hand it on. */
    fun command(type: CommandType, payload: String, orderId: String? = null) = Command(
        terminalId = TID,
        orderId = orderId,
        commandId = "atom-${++commands}",
        type = type,
        provider = TerminalAtom.terminalProvider.name,
        rawPayload = Json.parseToJsonElement(payload) as JsonObject,
    )

    /** Runs [command] the way the gateway does: the provider's action for it, then execute (bounded). */
    fun run(command: Command, operation: TerminalOperation = TerminalAtom): Result<TerminalResult>? = runBlocking {
        withTimeout(20_000) {
            operation.execute(operation.toActionPayload(command, command.data), command, device, false)
        }
    }

    /** The stored result the cloud got back for a command (its callback), found by the order id the terminal echoed. */
    fun callback(orderId: String): JsonObject? = CloudFixture.standIn.received("callbacks")
        .mapNotNull { it.payload as? JsonObject }
        .lastOrNull { (it["merchant_transID"] as? JsonPrimitive)?.contentOrNull == orderId }
}
