package co.galnoren.terminal.core

import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.h2h.BaseTerminalGateway
import java.io.Closeable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A provider's stand-in terminal on 127.0.0.1 at its first port, started once by [startTerminal];
 * [initialize] points TerminalApp at the cloud API stand-in with a fresh transaction store and sets
 * up [gateway].
 */
open class ProviderFixture(
    val TID: String,
    private val provider: TerminalOperation,
    private val startTerminal: (tid: String) -> Closeable,
) {
    val terminal: Closeable by lazy {
        startTerminal(TID).also { Runtime.getRuntime().addShutdownHook(Thread { it.close() }) }
    }

    /** The device as the program holds it: the terminal id and the EDC's IP address (this machine). */
    val device: TerminalDevice = TerminalDevice.create(TID, "127.0.0.1", provider.terminalProvider.name)

    private var commands = 0

    fun initialize() {
        CloudFixture.initialize()
        terminal
        gateway.addProvider(provider)
        gateway.registerDevices(listOf(device), restart = false)
    }

    /** A cloud command for the provider, as the H2H poll and the C2C server hand it on. */
    fun command(type: CommandType, payload: String, orderId: String? = null) = Command(
        terminalId = TID,
        orderId = orderId,
        commandId = "${provider.terminalProvider.name.lowercase()}-${++commands}",
        type = type,
        provider = provider.terminalProvider.name,
        rawPayload = Json.parseToJsonElement(payload) as JsonObject,
    )

    /** The gateway an SDK caller sets up: this provider added by addProvider and the device registered. */
    val gateway = BaseTerminalGateway()

    /** Runs [command] through the gateway's Command execute, as the H2H poll and the C2C server do (bounded). */
    fun run(command: Command): Result<TerminalResult> = runBlocking {
        withTimeout(30_000) {
            gateway.execute(command, false) {}
        }
    }

    /** What the cloud got back for [command] (its callback), the terminal's reply as stored. */
    fun callback(command: Command): JsonObject? = CloudFixture.standIn.received("callbacks")
        .mapNotNull { it.payload as? JsonObject }
        .lastOrNull { (it["command_id"] as? JsonPrimitive)?.contentOrNull == command.commandId }
}
