/*
 * Sets up error reporting, the network service and the local database, then runs terminal actions.
 * Each action follows one path: an optional lock on the device, a Sentry breadcrumb, an optional
 * server verification, then a simulated call or a real send over a websocket or Bluetooth. A real
 * send's response is recorded in the database and converted into a TerminalResult. Call initialize
 * before doAction, because proceedAction writes to the database that initialize creates. The
 * network service, database, mode and app information live in state inherited from TerminalCore
 * and are shared by every action.
 */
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
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Amounts and similar values are handled as Long, and both transformValue overrides fall back to 0
 * when a value cannot be read.
 */
internal class AppTerminal : TerminalCore<Long>() {
    fun initialize(
        driver: DriverFactory,
        clientKey: String,
        appInfo: AppInformation,
        mode: TerminalMode,
    ) {
        // appInformation is assigned first so that the network service configured below receives
        // the same instance.
        appInformation = appInfo

        initializeSentry(appInfo)
        setTerminalMode(mode)

        // The network service gets its app information and key before it is handed to
        // createDatabase.
        networkService.appInformation = appInformation
        networkService.apiKey = clientKey

        // Create database instance here
        database = createDatabase(
            driver,
            getSecurity(BuildKonfig.default_encryption_key),
            security,
            networkService
        )
    }

    /**
     * The tags are set on the global scope, so every event reported afterwards can be filtered by
     * app and SDK version.
     */
    private fun initializeSentry(appInfo: AppInformation) {
        Sentry.init { options ->
            options.dsn = BuildKonfig.SENTRY_DSN_URL
            // Fatal events are not reported
            options.beforeSend = { event ->
                if (event.level === SentryLevel.FATAL) {
                    // Returning null from beforeSend drops the event; every other event goes
                    // through unchanged.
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

    /**
     * Only the transport choice on this operation changes; send reads sdkConnectionType to pick
     * the websocket path.
     */
    override fun useWifi(terminalOperation: TerminalOperation) {
        terminalOperation.sdkConnectionType = ConnectionType.WIFI
    }

    /**
     * Stored in the field inherited from TerminalCore.
     */
    override fun setDeviceIpAddress(deviceIpAddress: String) {
        this.deviceIpAddress = deviceIpAddress
    }

    /**
     * When isSynchronize is true, the device is locked for the whole action, and the finally block
     * unlocks it on every return or thrown exception. The lock is taken before the try, so if lock
     * itself throws, unlock is not called.
     */
    override suspend fun doAction(
        actionJob: ActionJob,
        terminalOperation: TerminalOperation,
        payload: Action,
        device: TerminalDevice,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        isSynchronize: Boolean,
    ): Result<TerminalResult> {
        if (isSynchronize) {
            terminalOperation.lock(device, payload)
        }

        try {
            Sentry.configureScope { scope ->
                scope.clearBreadcrumbs()
                scope.addBreadcrumb(
                    Breadcrumb(
                        level = SentryLevel.INFO,
                        category = "transaction",
                        data = mutableMapOf(
                            "Terminal ID" to " ${device.id}",
                            "Provider" to terminalOperation.terminalProvider.name,
                            "Order ID" to payload.transactionOrderID.toString(),
                            "action" to payload.terminalAction.toString()
                        )
                    )
                )
            }

            // Verification is skipped when there is a paymentRequestId, when the call is not
            // synchronized, or when the operation does not need it. For example, isSynchronize
            // true, paymentRequestId null and needVerify true go through verify.
            if (paymentRequestId != null || !isSynchronize || !terminalOperation.needVerify) {
                return proceedAction(
                    terminalOperation,
                    device,
                    orderId,
                    paymentRequestId,
                    isSimulation,
                    payload,
                    isSynchronize
                )
            }

            return verify(actionJob, payload, device, onValid = {
                proceedAction(
                    terminalOperation,
                    device,
                    orderId,
                    paymentRequestId,
                    isSimulation,
                    payload,
                    isSynchronize
                )
            })
        } finally {
            if (isSynchronize) {
                terminalOperation.unlock(device, payload)
            }
        }
    }

    /**
     * The server check runs at most once per ActionJob. Once isVerified is set, later calls with
     * the same job go straight to onValid. A thrown exception becomes INTERNAL_SERVER_ERROR with
     * no message.
     */
    private suspend fun verify(
        actionJob: ActionJob,
        payload: Action,
        device: TerminalDevice,
        onValid: suspend () -> Result<TerminalResult>
    ): Result<TerminalResult> {
        if (actionJob.isVerified || !payload.isNeedVerified) {
            return onValid()
        }

        val response = try {
            networkService.verify(
                VerifyRequest(
                    device.id,
                    payload.servicePaymentMethod,
                    payload.transactionAmount
                )
            )
        } catch (exception: Exception) {
            XLogger.error(exception)
            return ErrorCode.INTERNAL_SERVER_ERROR.toResult()
        }

        if (response.apiCode == "SUCCESS") {
            // The flag is set before onValid runs, so a failed action does not repeat verification
            // when retried with the same job.
            actionJob.isVerified = true

            return onValid()
        } else if (response.apiCode == "UNAUTHORIZED") {
            // Only an UNAUTHORIZED code maps to AUTHENTICATION_FAILED; any other code except
            // SUCCESS becomes INTERNAL_SERVER_ERROR with the server's message.
            return ErrorCode.AUTHENTICATION_FAILED.toResult(response.apiMessage)
        } else {
            return ErrorCode.INTERNAL_SERVER_ERROR.toResult(response.apiMessage)
        }
    }

    /**
     * Builds a result from the request alone: order id, device id, payment method and amount. It
     * is used when the transport returns no data and when the action is cancelled.
     */
    private fun payloadToResponseData(
        device: TerminalDevice,
        payload: Action
    ) = TerminalResult(
        payload.transactionOrderID,
        device.id,
        paymentMethod = payload.paymentMethod,
        amount = payload.transactionAmount
    )

    private suspend fun proceedAction(
        terminalOperation: TerminalOperation,
        device: TerminalDevice,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        payload: Action,
        isSynchronize: Boolean,
    ): Result<TerminalResult> {
        try {
            val sendData = terminalOperation.prepareRequestPayload(payload)

            // The outgoing map is traced and logged before either the simulation or the real send,
            // so both paths are recorded.
            tracePayload(sendData)

            XLogger.info { "Request Data:\n${xenJson.encodeToString(JsonObject.serializer(), JsonObject(sendData))}" }

            // Simulation only happens in INTEGRATION mode; otherwise isSimulation is ignored and
            // the payload is really sent. Simulated results are not pushed to the database.
            if (isSimulation && mode == TerminalMode.INTEGRATION) {
                return networkService.simulation(
                    device.id,
                    payload.transactionOrderID,
                    payload.transactionAmount,
                    payload.servicePaymentMethod,
                    terminalOperation.terminalProvider.currency
                ).toResult(terminalOperation)
            } else {
                // An UnsupportedAction never reaches a transport.
                val payloadResult: Result<JsonElement?>? = if (payload is UnsupportedAction) {
                    ErrorCode.UNSUPPORTED.toResult("Action not allowed")
                } else {
                    send(
                        terminalOperation,
                        device,
                        payload = sendData
                    )
                }

                // A non-null result without data returns early, mapped to the payload-based
                // result, and skips the database push. A null result from send becomes
                // UNKNOWN_ERROR "No Result".
                val result = payloadResult?.let {
                    if (payloadResult.data == null) {
                        return it.map {
                            payloadToResponseData(device, payload)
                        }
                    }

                    payloadResult
                } ?: ErrorCode.UNKNOWN_ERROR.toResult("No Result")


                XLogger.info("EDC Response:\n${result.data?.let { xenJson.encodeToString(JsonElement.serializer(), it) } ?: result.error}")

                // For an array response, only the first element's object is used; an empty array
                // leaves data null.
                val data = if (result.data is JsonArray) {
                    (result.data as JsonElement).jsonArray.firstOrNull()?.jsonObject
                } else {
                    result.data?.jsonObject
                }

                // A terminal ID found in the response takes precedence over the ID of the device
                // that was addressed.
                val responseId = terminalOperation.terminalID(data) ?: device.id

                // The raw payloadResult from send is recorded, not the converted result.
                database.push(
                    terminalOperation,
                    responseId,
                    orderId,
                    paymentRequestId,
                    payloadResult,
                    payload
                )

                // On success, the operation parses the response object, and a null parse gives
                // UNKNOWN_ERROR. On error, the error result is mapped through toTerminalResult.
                return if (result.error == null) {
                    terminalOperation
                        .toResult(device, data) ?: ErrorCode.UNKNOWN_ERROR.toResult("No Result")
                } else {
                    result.map {
                        terminalOperation.toTerminalResult(device, it)
                    }
                }
            }

        } catch (exception: RetryCancellationException) {
            // Rethrown so the caller can refresh the transaction instead of receiving a CANCELLED
            // result.
            XLogger.debug("RetryCancellationException: Refresh Transaction")
            throw exception
        } catch (exception: CancellationException) {
            // On the JVM, coroutine cancellation uses this exception type, so a cancelled action
            // is returned as an error carrying the request data rather than being propagated.
            return Result.Error(
                payloadToResponseData(device, payload),
                ErrorCode.CANCELLED.toError()
            )
        } catch (exception: Exception) {
            XLogger.error(exception)

            exception.printStackTrace()

            // Any other failure, including an empty port list, ends here with the exception
            // message in the error.
            return ErrorCode.UNKNOWN_ERROR.toResult("Failed to send the payload - ${exception.message}")
        }
    }

    /**
     * Returns null only on the WIFI path when device is null; proceedAction then reports
     * UNKNOWN_ERROR.
     */
    private suspend fun send(
        terminalOperation: TerminalOperation,
        device: TerminalDevice?,
        payload: Map<String, JsonElement>
    ): Result<JsonElement?>? {
        return when (terminalOperation.sdkConnectionType) {
            ConnectionType.WIFI -> {
                device?.let {
                    // Only the first configured port is used. An empty port list throws, and
                    // proceedAction reports that as UNKNOWN_ERROR.
                    val defaultPort = terminalOperation.terminalProvider.ports.first()

                    // A missing websocket service is reported as UNSUPPORTED, the same as an
                    // unknown connection type.
                    terminalOperation.websocketService?.connectWithMutex(
                        it,
                        defaultPort,
                        payload
                    ) ?: ErrorCode.UNSUPPORTED.toResult("Unsupported connection type")
                }
            }

            ConnectionType.BLUETOOTH -> terminalOperation.bluetoothService?.let {
                if (!terminalOperation.isBluetoothConnected()) {
                    // The connection is checked before any bytes are written.
                    return@let ErrorCode.NOT_CONNECTED.toResult("Bluetooth is not connected")
                }
                // The payload map is converted with string interpolation and terminated by a
                // newline.
                val jsonString = "$payload\n"
                it.send(jsonString.toByteArray())
            } ?: ErrorCode.UNSUPPORTED.toResult("Unsupported connection type")

            else -> ErrorCode.UNSUPPORTED.toResult("Unsupported connection type")
        }
    }

    override fun disconnect(terminalOperation: TerminalOperation) {
        terminalOperation.disconnect()
    }

    override fun wifiState(terminalOperation: TerminalOperation): Flow<ConnectionState> {
        // The websocket state is exposed read-only; operations without a websocket emit a single
        // UNSUPPORTED state.
        return terminalOperation.websocketService?.stateFlow?.asStateFlow()
            ?: flowOf(ConnectionState.UNSUPPORTED)
    }

    override fun connectionState(terminalOperation: TerminalOperation): Flow<ConnectionState> {
        return terminalOperation.connectionState
    }

    override fun transformValue(json: JsonPrimitive?): Long {
        // Null or non-integer input gives 0. For example, "12500" gives 12500, while "12.5" gives
        // 0.
        return json?.longOrNull ?: 0
    }

    override fun transformValue(json: String?): Long {
        return json?.toLongOrNull() ?: 0
    }
}
