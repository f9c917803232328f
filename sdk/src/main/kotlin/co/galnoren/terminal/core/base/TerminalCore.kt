package co.galnoren.terminal.core.base

import co.galnoren.terminal.core.AppInformation
import co.galnoren.terminal.core.BuildKonfig
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.di.BaseSecurity
import co.galnoren.terminal.core.service.InternalNetworkService
import co.galnoren.terminal.core.storage.DatabaseHandler
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson

import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryLevel
import io.sentry.kotlin.multiplatform.protocol.Breadcrumb

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Runs actions for every provider: the cloud client, the transaction store and the mode they use.
 * [T] is the type that numeric values from the terminals are read as.
 */
abstract class TerminalCore<T> {
    internal var appInformation: AppInformation? = null

    internal var mode: TerminalMode = TerminalMode.INTEGRATION
        private set

    internal var networkService: InternalNetworkService = InternalNetworkService(BuildKonfig.API_URL_INTEGRATION)

    internal lateinit var database: DatabaseHandler

    /** Replaces the default store encryption when set before initialisation. */
    internal var security: BaseSecurity? = null

    @set:JvmName("updateDeviceIpAddress")
    internal var deviceIpAddress: String? = null

    /**
     * Switches the cloud environment; a new client is built against that mode's base URL.
     */
    internal fun setTerminalMode(mode: TerminalMode) {
        this.mode = mode
        networkService = InternalNetworkService(
            if (mode == TerminalMode.LIVE) BuildKonfig.API_URL_LIVE else BuildKonfig.API_URL_INTEGRATION
        )
    }

    /** Records the payload sent to a terminal as a crash-report breadcrumb and in the debug log. */
    internal fun tracePayload(map: Map<String, JsonElement>) {
        XLogger.debug { "Payload: ${xenJson.encodeToString(JsonObject.serializer(), JsonObject(map))}" }
        Sentry.addBreadcrumb(
            Breadcrumb(
                level = SentryLevel.DEBUG,
                category = "payload",
                data = map.mapValues { (_, value) -> value.toString() }.toMutableMap()
            )
        )
    }

    internal abstract fun useWifi(terminalOperation: TerminalOperation)

    internal abstract fun setDeviceIpAddress(deviceIpAddress: String)

    internal abstract fun disconnect(terminalOperation: TerminalOperation)

    internal abstract suspend fun doAction(
        actionJob: ActionJob,
        terminalOperation: TerminalOperation,
        payload: Action,
        device: TerminalDevice,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        isSynchronize: Boolean,
    ): Result<TerminalResult>

    internal abstract fun wifiState(terminalOperation: TerminalOperation): Flow<ConnectionState>

    internal abstract fun connectionState(terminalOperation: TerminalOperation): Flow<ConnectionState>

    internal abstract fun transformValue(json: JsonPrimitive?): T

    internal abstract fun transformValue(json: String?): T
}
