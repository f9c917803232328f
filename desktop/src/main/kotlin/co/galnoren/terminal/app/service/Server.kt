/*
 * Runs the desktop HTTP server on Netty. runServer first publishes the device IP address and a
 * running flag, then builds the engine with one connector on the port held in port and routes from
 * setupRouting. It also adds an AbortableRequestHandler as the last handler of each channel
 * pipeline. setupAbortObserver adds, on top of the base behaviour, a callback that releases the
 * request's terminal through its provider when the client aborts.
 */
package co.galnoren.terminal.app.service

import co.galnoren.terminal.core.di.deviceIPAddress
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.gateway.TerminalGateway
import co.galnoren.terminal.gateway.data.TerminalDevice
import io.ktor.server.application.ApplicationCall
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.routing.RoutingCall

internal object Server: BaseServer() {

    override suspend fun runServer() {
        ipAddressFlow.value = deviceIPAddress
        serviceStateFlow.value = true
        XLogger.debug("[Server] Start")

        embeddedServer(Netty, configure = {
            configure(this)
        }) {
            setupRouting()
        }.apply {
            // The engine is stored in server before startSuspend is called, so the reference is
            // already set once the engine runs.
            this@Server.server = this
        }.startSuspend()
    }

    private fun configure(configuration: NettyApplicationEngine.Configuration) {
        configuration.apply {
            connectors.add(
                EngineConnectorBuilder().apply {
                    port = this@Server.port.value
                }
            )
            channelPipelineConfig = {
                addLast("cancellationDetector", AbortableRequestHandler())
            }
        }
    }

    override val isSupported: Boolean = true

    override fun setupAbortObserver(
        call: RoutingCall,
        provider: String,
        requestData: RequestData
    ) {
        super.setupAbortObserver(call, provider, requestData)
        // Release the terminal when the client aborts the request
        call.invokeOnAbort {
            // A null terminalId is sent as an empty id, and if getProvider returns null for this
            // provider, nothing is released.
            TerminalGateway.getProvider(provider)?.release(
                terminalDevice = TerminalDevice(
                    requestData.terminalId.orEmpty(),
                    "",
                )
            )
        }
    }
}

/**
 * Stores [block], to run when the client goes away before this call has answered.
 */
expect fun ApplicationCall.invokeOnAbort(block: () -> Unit)
