package co.galnoren.terminal.shc

import co.galnoren.terminal.core.CloudFixture
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.h2h.BaseTerminalGateway
import co.galnoren.terminal.stubs.shc.SHCTerminalStub
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The stand-in SHC terminal on 127.0.0.1 at SHC_PORTS.first(), started once; [initialize] points
 * TerminalApp at the cloud API stand-in with a fresh transaction store and sets up [gateway].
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
        gateway.addProvider(TerminalSHC)
        gateway.registerDevices(listOf(device), restart = false)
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
