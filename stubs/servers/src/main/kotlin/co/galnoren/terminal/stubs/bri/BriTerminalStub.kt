// Stand-in BRI EDC terminal (stubs): replaces the BRI EDC that the gateway reaches over a secure
// WebSocket (wss://<device IP>:6746, no path). Per connection it reads one text frame (the action
// JSON, encrypted as in BriCipher), answers with one plain-text frame computed by
// BriTerminalLedger, and closes; a connection that sends nothing (the gateway's ping) is just
// closed. TLS uses the stub key pair (stub-tls.p12, alias "stub"), which the program trusts by the trust-store setting (README).
//
// Run (after mvn -B -o -q -pl stubs/servers -am package):
//   java -cp "stubs/servers/target/stubs-servers-1.9.0.jar:stubs/servers/target/lib/*" co.galnoren.terminal.stubs.bri.BriTerminalStubKt
//        [--host 127.0.0.1] [--port 6746] [--key PLACEHOLDER_KEY_] [--tid BRI00001] [--mid 000001234567890]
// The gateway's device for it: terminal id = --tid, IP address = --host.
// Tests start it in-process: BriTerminalStub(...).start() ... stop().
package co.galnoren.terminal.stubs.bri

import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.security.KeyStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class BriTerminalStub(
    val host: String = "127.0.0.1",
    val port: Int = DEFAULT_PORT,
    key: String = DEFAULT_KEY,
    tid: String = DEFAULT_TID,
    mid: String = DEFAULT_MID,
) {
    private val cipher = BriCipher(key)
    private val ledger = BriTerminalLedger(tid = tid, mid = mid, edcAddress = host)
    private val busy = Mutex()
    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null

    /** Answers one encrypted request frame with the terminal's plain-text reply. */
    fun answer(frame: String): String {
        val text = try {
            cipher.decrypt(frame)
        } catch (e: Exception) {
            return BriTerminalLedger.UNAUTHORIZED
        }
        val request = try {
            Json.parseToJsonElement(text) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return BriTerminalLedger.DATA_MISMATCH
        return ledger.answer(request)
    }

    fun start(): BriTerminalStub {
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            BriTerminalStub::class.java.getResourceAsStream("/stub-tls.p12").use { load(it, password()) }
        }
        server = embeddedServer(Netty, applicationEnvironment(), configure = {
            sslConnector(keyStore, "stub", ::password, ::password) {
                host = this@BriTerminalStub.host
                port = this@BriTerminalStub.port
            }
        }) {
            install(WebSockets)
            routing {
                webSocket("/") {
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        // One request at a time, as the terminal serves one customer at a time.
                        val reply = if (busy.tryLock()) {
                            try {
                                answer(frame.readText())
                            } finally {
                                busy.unlock()
                            }
                        } else {
                            BriTerminalLedger.BUSY
                        }
                        send(Frame.Text(reply))
                        close(CloseReason(CloseReason.Codes.NORMAL, "done"))
                        break
                    }
                }
            }
        }.start(wait = false)
        return this
    }

    fun stop() {
        server?.stop(100, 1_000)
        server = null
    }

    companion object {
        const val DEFAULT_PORT = 6746
        /** The gateway's BRI BuildKonfig.default_encryption_key, as it stands in the code. */
        const val DEFAULT_KEY = "PLACEHOLDER_KEY_"
        const val DEFAULT_TID = "BRI00001"
        const val DEFAULT_MID = "000001234567890"
        /** A new array each time: the TLS set-up wipes the one it is given. */
        private fun password() = "changeit".toCharArray()
    }
}

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val stub = BriTerminalStub(
        host = options["host"] ?: "127.0.0.1",
        port = options["port"]?.toInt() ?: BriTerminalStub.DEFAULT_PORT,
        key = options["key"] ?: BriTerminalStub.DEFAULT_KEY,
        tid = options["tid"] ?: BriTerminalStub.DEFAULT_TID,
        mid = options["mid"] ?: BriTerminalStub.DEFAULT_MID,
    ).start()
    println("BRI terminal stand-in on wss://${stub.host}:${stub.port}")
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    Thread.currentThread().join()
}
