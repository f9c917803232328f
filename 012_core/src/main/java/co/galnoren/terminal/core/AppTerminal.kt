package co.galnoren.terminal.core

import co.galnoren.terminal.core.base.TerminalCore
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ConnectionType
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.UnsupportedAction
import co.galnoren.terminal.core.data.request.VerifyRequest
import co.galnoren.terminal.core.di.getSecurity
import co.galnoren.terminal.core.exception.RetryCancellationException
import co.galnoren.terminal.core.storage.DriverFactory
import co.galnoren.terminal.core.storage.createDatabase
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import io.ktor.utils.io.core.toByteArray
import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryLevel
import io.sentry.kotlin.multiplatform.protocol.Breadcrumb
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Values are handled as Long. A missing or non-numeric value becomes 0.
 */
class AppTerminal : TerminalCore<Long>() {
    fun initialize(driver: DriverFactory, clientKey: String, appInfo: AppInformation, mode: TerminalMode) {
        appInformation = appInfo
        initializeSentry(appInfo)
        setTerminalMode(mode)
        networkService.appInformation = appInformation
        networkService.apiKey = clientKey
        // The network service gets its app information and API key before it is passed to
        // createDatabase.
        database = createDatabase(driver, getSecurity(BuildKonfig.default_encryption_key), security, networkService)
    }

    private fun initializeSentry(appInfo: AppInformation) {
        Sentry.init { options ->
            options.dsn = BuildKonfig.SENTRY_DSN_URL
            // Fatal events are dropped before sending
            options.beforeSend = { event ->
                val level = event.level
                if (level == SentryLevel.FATAL) {
                    null
                } else {
                    event
                }
            }
        }
        Sentry.configureScope { scope ->
            scope.setTag("applicationId", appInfo.appId)
            scope.setTag("applicationName", appInfo.appName)
            scope.setTag("applicationVersionName", appInfo.version)
            scope.setTag("sdkVersionName", BuildKonfig.VERSION)
        }
    }

    override fun useWifi(terminalOperation: TerminalOperation) {
        terminalOperation.connectionType = ConnectionType.WIFI
    }

    override fun setDeviceIpAddress(deviceIpAddress: String) {
        this.deviceIpAddress = deviceIpAddress
    }

    override suspend fun doAction(
        actionJob: ActionJob,
        terminalOperation: TerminalOperation,
        payload: Action,
        device: TerminalDevice,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        isSynchronize: Boolean
    ): Result<TerminalResult> {
        if (isSynchronize) {
            terminalOperation.lock(device, payload)
        }
        // Breadcrumbs are cleared first, so events carry only the current transaction's details.
        Sentry.configureScope { scope ->
            scope.clearBreadcrumbs()
            scope.addBreadcrumb(
                Breadcrumb(
                    level = SentryLevel.INFO,
                    category = "transaction",
                    data = mutableMapOf(
                        "Terminal ID" to " ${device.id}",
                        "Provider" to terminalOperation.terminalProvider.name,
                        "Order ID" to "${payload.transactionOrderID}",
                        "action" to "${payload.terminalAction}"
                    )
                )
            )
        }
        return try {
            // Verification runs only for synchronized actions without a paymentRequestId, and only
            // when the operation asks for it.
            if (paymentRequestId == null && isSynchronize && terminalOperation.needVerify) {
                verify(actionJob, payload, device) {
                    proceedAction(terminalOperation, device, orderId, paymentRequestId, isSimulation, payload, isSynchronize)
                }
            } else {
                proceedAction(terminalOperation, device, orderId, paymentRequestId, isSimulation, payload, isSynchronize)
            }
        } finally {
            // Unlocking in finally releases the device even when verification or sending throws or
            // is cancelled. It is paired with the lock, so both depend on isSynchronize.
            if (isSynchronize) {
                terminalOperation.unlock(device, payload)
            }
        }
    }

    private suspend fun verify(
        actionJob: ActionJob,
        payload: Action,
        device: TerminalDevice,
        onValid: suspend () -> Result<TerminalResult>
    ): Result<TerminalResult> {
        // The network check is skipped once the job is verified. isVerified is set only on
        // SUCCESS, so a failed check is tried again on the next call.
        return if (!actionJob.isVerified && payload.isNeedVerified) {
            val response =
                try {
                    networkService.verify(
                        VerifyRequest(device.id, payload.servicePaymentMethod, payload.transactionAmount)
                    )
                } catch (e: Exception) {
                    XLogger.error(e)
                    // On a network failure, verify returns an error directly and onValid is never
                    // called.
                    return ErrorCode.INTERNAL_SERVER_ERROR.toResult()
                }
            if (response.apiCode == "SUCCESS") {
                actionJob.isVerified = true
                onValid()
            } else if (response.apiCode == "UNAUTHORIZED") {
                ErrorCode.AUTHENTICATION_FAILED.toResult(response.apiMessage)
            } else {
                ErrorCode.INTERNAL_SERVER_ERROR.toResult(response.apiMessage)
            }
        } else {
            onValid()
        }
    }

    private fun payloadToResponseData(device: TerminalDevice, payload: Action): TerminalResult {
        return TerminalResult(payload.transactionOrderID, device.id, null, payload.paymentMethod, payload.transactionAmount, null, null, null)
    }

    private suspend fun proceedAction(
        terminalOperation: TerminalOperation,
        device: TerminalDevice,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        payload: Action,
        isSynchronize: Boolean
    ): Result<TerminalResult> {
        return try {
            val map = terminalOperation.prepareRequestPayload(payload)
            tracePayload(map)
            XLogger.info { "Request Data:\n${xenJson.encodeToString(JsonObject.serializer(), JsonObject(map))}" }
            // The simulation flag has effect only in INTEGRATION mode. In any other mode, the real
            // terminal is contacted.
            if (isSimulation && mode == TerminalMode.INTEGRATION) {
                networkService.simulation(
                    device.id,
                    payload.transactionOrderID,
                    payload.transactionAmount,
                    payload.servicePaymentMethod,
                    terminalOperation.terminalProvider.currency
                ).toResult(terminalOperation)
            } else {
                val result =
                    if (payload is UnsupportedAction) {
                        // An UnsupportedAction is never sent to the terminal.
                        ErrorCode.UNSUPPORTED.toResult("Action not allowed")
                    } else {
                        send(terminalOperation, device, map)
                    }
                val result2 =
                    result?.let {
                        if (it.data == null) {
                            // This return leaves proceedAction itself, not just the let block. A
                            // result with no data gets payload-based fields and skips the response
                            // log, the database push and the terminal-specific conversion.
                            return it.map { payloadToResponseData(device, payload) }
                        }
                        it
                    } ?: ErrorCode.UNKNOWN_ERROR.toResult("No Result")
                XLogger.info(
                    "EDC Response:\n${result2.data?.let {
                        xenJson.encodeToString(JsonElement.serializer(), it)
                    } ?: this}"
                )
                // For an array response, only the first element is read. An empty array leaves
                // json null.
                val json =
                    if (result2.data is JsonArray) {
                        (result2.data as JsonArray).firstOrNull()?.jsonObject
                    } else {
                        result2.data?.jsonObject
                    }
                // Falls back to the caller's device id when no terminal id can be read from the
                // response.
                val terminalId = terminalOperation.terminalID(json) ?: device.id
                // The push gets the raw send result, not result2. When send returned null, the
                // push receives null rather than the "No Result" error.
                database.push(terminalOperation, terminalId, orderId, paymentRequestId, result, payload)
                val result3 =
                    if (result2.error == null) {
                        terminalOperation.toResult(device, json) ?: ErrorCode.UNKNOWN_ERROR.toResult("No Result")
                    } else {
                        result2.map { terminalOperation.toTerminalResult(device, it) }
                    }
                result3
            }
        } catch (e2: RetryCancellationException) {
            XLogger.debug("RetryCancellationException: Refresh Transaction")
            throw e2
        } catch (e3: CancellationException) {
            // On the JVM, coroutine cancellation is this same CancellationException type. A
            // cancelled action therefore comes back as a CANCELLED error carrying the payload's
            // order and amount instead of propagating.
            Result.Error(payloadToResponseData(device, payload), ErrorCode.CANCELLED.toError())
        } catch (e4: Exception) {
            XLogger.error(e4)
            e4.printStackTrace()
            ErrorCode.UNKNOWN_ERROR.toResult("Failed to send the payload - ${e4.message}")
        }
    }

    private suspend fun send(
        terminalOperation: TerminalOperation,
        device: TerminalDevice?,
        payload: Map<String, JsonElement>
    ): Result<JsonElement>? {
        val ports = terminalOperation.terminalProvider.ports
        val sdkConnectionType = terminalOperation.sdkConnectionType
        return when (sdkConnectionType) {
            ConnectionType.WIFI ->
                device?.run {
                    // Only the first configured port is used. An empty port list throws here, and
                    // the generic handler reports it as UNKNOWN_ERROR. A null device makes send
                    // return null, which becomes "No Result".
                    terminalOperation.websocketService?.connectWithMutex(this, ports.first().toInt(), payload)
                        ?: ErrorCode.UNSUPPORTED.toResult("Unsupported connection type")
                }
            ConnectionType.BLUETOOTH ->
                terminalOperation.bluetoothService?.let { service ->
                    if (!terminalOperation.isBluetoothConnected()) {
                        ErrorCode.NOT_CONNECTED.toResult("Bluetooth is not connected")
                    } else {
                        // A trailing newline ends each message sent over Bluetooth.
                        service.send("$payload\n".toByteArray())
                    }
                } ?: ErrorCode.UNSUPPORTED.toResult("Unsupported connection type")
            else -> ErrorCode.UNSUPPORTED.toResult("Unsupported connection type")
        }
    }

    override fun disconnect(terminalOperation: TerminalOperation) {
        terminalOperation.disconnect()
    }

    override fun wifiState(terminalOperation: TerminalOperation): Flow<ConnectionState> =
        terminalOperation.websocketService?.stateFlow?.asStateFlow() ?: flowOf(ConnectionState.UNSUPPORTED)

    override fun connectionState(terminalOperation: TerminalOperation): Flow<ConnectionState> =
        terminalOperation.getConnectionState()

    override fun transformValue(json: JsonPrimitive?) = json?.longOrNull ?: 0L

    override fun transformValue(json: String?) = json?.toLongOrNull() ?: 0L
}
