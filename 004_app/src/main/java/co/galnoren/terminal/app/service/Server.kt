package co.galnoren.terminal.app.service

import co.galnoren.terminal.core.MultiTerminalOperation
import co.galnoren.terminal.core.di.getDeviceIPAddress
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice

import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.routing.RoutingCall

object Server : BaseServer() {

    override suspend fun runServer() {
        // Fetch device IP address
        ipAddressFlow.value = getDeviceIPAddress()

        serviceStateFlow.value = true
        XLogger.debug("[Server] Start")

        val server = embeddedServer(Netty, configure = ::configure, module = runServerModule())
        this.server = server
        server.startSuspend()
    }

    private fun configure(configuration: NettyApplicationEngine.Configuration) {
        // Read into a local because inside the apply block, port resolves to the builder's own
        // property.
        val portValue = port.value
        configuration.connectors.add(EngineConnectorBuilder().apply {
            port = portValue
        })
        // Adds the handler at the end of every channel pipeline.
        configuration.channelPipelineConfig = { addLast("cancellationDetector", AbortableRequestHandler()) }
    }

    override fun isSupported() = true

    override fun setupAbortObserver(call: RoutingCall, provider: String, requestData: RequestData) {
        super.setupAbortObserver(call, provider, requestData)
        // When the call aborts, the device is released. A provider name that getProvider does not
        // resolve releases nothing, and a missing terminalId is passed as an empty id.
        call.invokeOnAbort {
            val terminal = (TerminalH2H as MultiTerminalOperation).getProvider(provider)
            terminal?.release(
                TerminalDevice(
                    requestData.terminalId.orEmpty(),
                    ""
                )
            )
        }
    }

}
