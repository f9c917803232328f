package co.galnoren.terminal.core

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ConnectionType
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalProvider
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.Transactions
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandPayload
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.data.response.PayPayload
import co.galnoren.terminal.core.data.response.PrintReceiptPayload
import co.galnoren.terminal.core.data.response.SettlementPayload
import co.galnoren.terminal.core.data.response.VoidPayload
import co.galnoren.terminal.core.di.BluetoothService
import co.galnoren.terminal.core.service.TerminalCommunicationService
import co.galnoren.terminal.core.service.UnsupportedCommunicationService
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson

import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryLevel
import io.sentry.kotlin.multiplatform.protocol.Breadcrumb

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.toInstant
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Abstract base class for Galnoren terminal operations.
 *
 * Manages the full lifecycle of payment terminal actions including queuing,
 * locking, communication (Wi-Fi/Bluetooth), and result handling.
 */
abstract class TerminalOperation(
    val terminalProvider: TerminalProvider,
    private val cancelable: Boolean,
) : BaseTerminalOperation() {

    /** Whether payment verification is required after this operation. */
    open val needVerify = true

    /**
     * Captured once at construction. doAction and transactionRecords both go through this
     * instance.
     */
    private val terminal = TerminalApp.terminal
    private val systemTimeZone: TimeZone = TimeZone.currentSystemDefault()
    private val dateTimeFormat = LocalDateTime.Format { byUnicodePattern("yyyy-MM-dd'T'HH:mm:ss") }

    /** Timeout configuration for the given action. */
    open fun getTimeoutType(action: Action): TimeoutType? {
        return null
    }

    protected val resultFlow = MutableStateFlow<Result<JsonElement>>(Result.Idle())
    protected var device: TerminalDevice? = null

    /** Whether the operation runs in simulation mode. */
    var isSimulation = false

    /**
     * Keyed by terminal ID, with one mutex per terminal created lazily in lock().
     */
    internal val mutexes = mutableMapOf<String, Mutex>()

    /**
     * Outer key is the terminal ID and inner key is the action, mapped to its running job.
     */
    internal var queuesMap = mutableMapOf<String, MutableMap<Any, ActionJob>>()

    var sdkConnectionType: ConnectionType = ConnectionType.WIFI
        internal set

    /** Acquires a mutex lock for the given terminal, creating one if needed. */
    internal suspend fun lock(terminalDevice: TerminalDevice, key: Action) {
        val tid = terminalDevice.id
        if (!mutexes.containsKey(tid)) {
            mutexes[tid] = Mutex()
        }

        // Suspends until the terminal's mutex is free, with the action as owner. Locking again
        // with an owner that already holds it throws IllegalStateException instead of waiting, so
        // the same action must not lock one terminal twice.
        mutexes[tid]?.lock(key)
    }

    /** Releases the mutex lock for the given terminal device. */
    internal fun unlock(
        terminalDevice: TerminalDevice,
        key: Action? = null,
    ): Boolean {
        return unlock(terminalDevice.id, key)
    }

    /**
     * Releases the mutex lock and closes the connection for the Terminal device.
     * @param terminalID The Terminal device ID
     * @param key The mutex key to release (optional)
     */
    internal fun unlock(
        terminalID: String,
        key: Action? = null,
    ): Boolean {
        // Returns false without closing anything when no mutex was ever created for this ID. It
        // returns true whenever a mutex exists, even if it was not locked.
        val mutex = mutexes[terminalID] ?: return false
        // The connection is closed before the mutex is released, on every path that finds a mutex.
        communicationService?.close(terminalID)
        if (key != null && mutex.holdsLock(key)) {
            mutex.unlock(key)
        } else if (key == null && mutex.isLocked) {
            // With a null key this releases the mutex whatever its owner is. release(),
            // cancelAll() and the job cleanup all rely on that path. A key that no longer holds
            // the mutex (another action took it) leaves it alone.
            mutex.unlock(key)
        }
        return true
    }

    /**
     * Prepares the queue of the Terminal device, replacing any existing entry for the key
     * @param terminalDevice The Terminal device
     * @param key The queue key
     * @param job The running job, which cancel() and cancelAll() find here
     */
    internal fun addQueue(
        terminalDevice: TerminalDevice,
        key: Any,
        job: ActionJob,
    ) {
        val tid = terminalDevice.id
        if (!queuesMap.containsKey(tid)) {
            queuesMap[tid] = mutableMapOf()
        }

        queuesMap[tid]?.set(key, job)
    }

    /**
     * Remove queue of the Terminal device
     * @param terminalDevice The Terminal device
     */
    internal fun removeQueue(
        terminalDevice: TerminalDevice,
        key: Any,
    ) {
        val tid = terminalDevice.id
        queuesMap[tid]?.remove(key)
    }

    /**
     * Check if the Terminal device is locked
     * @param terminalDevice The Terminal device
     */
    fun isLocked(terminalDevice: TerminalDevice): Boolean {
        // A terminal that has never been locked has no mutex and reports false.
        return mutexes[terminalDevice.id]?.isLocked ?: false
    }

    /**
     * Releases the mutex lock for the given terminal device.
     * @param terminalDevice The Terminal device
     * @return True if the device had a mutex, false otherwise, or null if no device is available
     */
    fun release(terminalDevice: TerminalDevice? = null): Boolean? {
        // Null only when neither the argument nor this.device is set.
        val targetDevice = terminalDevice ?: this.device
        return targetDevice?.let { release(it.id) }
    }

    /**
     * Releases the mutex lock for the given terminal device.
     * @param terminalID The Terminal device ID
     * @return Boolean True if the device had a mutex, false otherwise
     */
    fun release(terminalID: String): Boolean {
        // Passes no key, so the mutex is released regardless of which action holds it, and the
        // connection is closed.
        return unlock(terminalID)
    }

    /**
     * Sets the connection type and disconnect the current connection if exists
     * @param connectionType The connection type
     */
    open fun setConnectionType(connectionType: ConnectionType) {
        // Must run before sdkConnectionType is reassigned, because disconnect() chooses which
        // service to close from the old type.
        disconnect()
        if (connectionType == ConnectionType.BLUETOOTH) {
            bluetooth?.connect()
        }
        sdkConnectionType = connectionType
    }

    /**
     * Refresh the action of the Terminal device
     * @param payload The payload
     * @param device The Terminal device
     * @param paymentRequestId The payment request ID
     * @param isSimulation The simulation mode
     */
    abstract suspend fun onRefresh(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String? = null,
        isSimulation: Boolean? = null,
    ): Result<TerminalResult>?

    /**
     * Check the status of the transaction
     * @param payload The payload
     * @param device The Terminal device
     * @param paymentRequestId The payment request ID
     * @param isSimulation The simulation mode
     */
    open suspend fun checkStatus(
        payload: Action,
        device: TerminalDevice?,
        paymentRequestId: String?,
        isSimulation: Boolean?,
    ): Result<TerminalResult>? {
        return null
    }

    /**
     * Cancel the transaction session
     * @param payload The payload
     * @param device The Terminal device
     * @param isSimulation The simulation mode
     */
    open suspend fun cancelSession(
        payload: Action,
        device: TerminalDevice?,
        isSimulation: Boolean?
    ): Result<TerminalResult>? {
        return null
    }

    /**
     * Test the connection of the Terminal device
     * @param terminalOperation The operation whose communication service is used
     * @param device The Terminal device
     */
    suspend fun testDeviceConnection(terminalOperation: TerminalOperation, device: TerminalDevice): TerminalDevice? {
        // Try to connect to the device
        return try {
            // Only the provider's first port is tried. A null result, including a missing
            // websocket service, demotes the device to the largest priority value.
            val portAvailable =
                terminalOperation.websocketService?.connectWithMutex(device, terminalOperation.terminalProvider.ports.first(), null)
            if (portAvailable != null) {
                device
            } else {
                device.updatePriority(Int.MAX_VALUE)
                device
            }
        } catch (e: CancellationException) {
            // Success
            XLogger.debug("Device ${device.id}: Connection Success")
            device
        } catch (e: Exception) {
            XLogger.debug("Device ${device.id}: Connection Failed")
            // Failed
            device.updatePriority(Int.MAX_VALUE)
            device
        }
    }

    /**
     * Start the action job
     * @param action The action type
     * @param device The Terminal device
     * @param onCancel The cancel callback
     * @param onRefresh The refresh callback
     * @param block The action block
     */
    private fun startJob(
        action: Action,
        device: TerminalDevice? = null,
        onCancel: suspend () -> Unit = {},
        onRefresh: suspend () -> Boolean? = { null },
        block: suspend (ActionJob) -> Unit,
    ): ActionJob {
        // Falls back to the operation's current device and throws when neither is set.
        val targetDevice = device ?: this.device

        if (targetDevice != null) {
            // The second lambda removes the queue entry and releases the mutex without a key. The
            // block's own removeQueue runs only when block returns normally.
            return ActionJob(onCancel, {
                removeQueue(targetDevice, action)
                unlock(targetDevice)
            }, onRefresh, cancelable, {
                addQueue(targetDevice, action, this)
                block(this)
                removeQueue(targetDevice, action)
            })
        } else {
            throw Exception("Device not set")
        }
    }

    /**
     * Run the action of the Terminal device
     * @param request The payload
     * @param terminalDevice The Terminal device
     * @param isSimulation The simulation mode
     * @param callback The callback
     * @return The action job
     */
    protected open fun <T : Action> runAction(
        request: T,
        terminalDevice: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        callback: (TerminalResult?, ErrorData?) -> Unit,
    ): ActionJob {
        return runAction(
            request,
            terminalDevice,
            isSimulation,
            {},
            callback,
        )
    }

    /**
     * Run the action of the Terminal device
     * @param request The payload
     * @param device The Terminal device
     * @param isSimulation The simulation mode
     * @param onCancel The cancel callback
     * @param callback The callback
     * @return The action job
     */
    protected fun <T : Action> runAction(
        request: T,
        device: TerminalDevice? = null,
        isSimulation: Boolean? = null,
        onCancel: suspend () -> Unit = {},
        callback: (TerminalResult?, ErrorData?) -> Unit,
    ): ActionJob {
        // The refresh callback returns true when the terminal reports DATA_NOT_FOUND. It returns
        // false once a result has been delivered to the callback, and null when onRefresh gives
        // nothing.
        return startJob(request, device, onCancel, {
                val result = onRefresh(request, device, null, isSimulation)
                when {
                    result?.error?.code == ErrorCode.DATA_NOT_FOUND -> {
                        return@startJob true
                    }
                    result != null -> {
                        onCallback(request, result, callback)
                        return@startJob false
                    }
                }

                null
            }, {
            val targetDevice = device ?: this.device

            if (targetDevice != null) {
                val orderId = request.transactionOrderID

                // The order ID comes from the request and no payment request ID is sent.
                // Simulation falls back to this instance's flag when the argument is null.
                val result =
                    doAction(
                        it, request, targetDevice, orderId, null, (isSimulation ?: this.isSimulation)
                    )

                onCallback(request, result, callback)
            } else {
                callback(
                    null,
                    ErrorCode.INVALID_REQUEST.toError("Device not set")
                )
            }
        })
    }

    /**
     * Run the action callback to trigger Sentry breadcrumb
     * @param request The request
     * @param result The result
     * @param callback The callback
     */
    fun onCallback(request: Action, result: Result<TerminalResult>, callback: (TerminalResult?, ErrorData?) -> Unit) {
        // The breadcrumb is added first. The status is recorded as "null" when there is no data.
        Sentry.configureScope {
            it.addBreadcrumb(
                Breadcrumb(
                    message = "Action completed",
                    level = SentryLevel.INFO,
                    category = "transaction",
                    data = mutableMapOf(
                        "action" to "${request.terminalAction}",
                        "status" to "${result.data?.status}"
                    )
                )
            )
        }

        // Invoked outside the scope lambda, which does not run while Sentry is disabled
        callback(result.data, result.error)
    }

    /** Converts a JSON value to a [Result] of [TerminalResult] for the given device. */
    abstract fun toResult(terminalDevice: TerminalDevice, json: JsonElement?): Result<TerminalResult>?

    /** Converts a JSON value to a [TerminalResult]. */
    abstract fun toTerminalResult(
        terminalDevice: TerminalDevice?,
        json: JsonElement?
    ): TerminalResult?

    /**
     * Extract the terminal ID from the response data
     * @param data The response data
     * @return The terminal ID
     */
    abstract fun terminalID(data: JsonElement?): String?

    /**
     * Convert string to the corresponding payment method
     * @param value The payment method
     * @return The corresponding payment method
     */
    abstract fun toPaymentMethod(value: String): GenericPaymentMethod?

    /**
     * Ping the Terminal device
     * @param device The Terminal device
     * @return Boolean if the ping is successful or null if failed
     */
    abstract suspend fun ping(device: TerminalDevice): Boolean?

    /**
     * Cancel all the queuesMap of the Terminal device
     * @param terminalDevice The Terminal device
     */
    open fun cancelAll(terminalDevice: TerminalDevice) {
        // Cancel failures are ignored so that every queued job still gets a cancel attempt before
        // the map is cleared.
        queuesMap[terminalDevice.id]?.let { actions ->
            for ((_, job) in actions) {
                try {
                    job.cancel()
                } catch (e: Exception) {
                    // Do nothing
                }
            }
        }

        queuesMap[terminalDevice.id]?.clear()
        // Unlocks without a key, so the mutex is released whichever action holds it.
        unlock(terminalDevice)
    }

    /**
     * Cancel the transaction
     * @param terminalDevice The Terminal device
     * @param action The action
     */
    open fun cancel(
        terminalDevice: TerminalDevice,
        action: Action,
    ) {
        try {
            // Cancel the job
            queuesMap[terminalDevice.id]?.let { it[action]?.cancel() }
        } catch (e: Exception) {
            // Do nothing
        }

        // The mutex is released only when an entry for this action was actually present, and it is
        // released with the action as owner.
        queuesMap[terminalDevice.id]?.let {
            it.remove(action)?.let {
                unlock(
                    terminalDevice,
                    action,
                )
            }
        }
    }

    /**
     * Do the payment action
     * @param actionJob The action job
     * @param payload The payload
     * @param device The Terminal device
     * @param orderId The order ID
     * @param paymentRequestId The payment request ID
     * @param isSimulation The simulation mode
     * @param isSynchronize The synchronize mode
     * @return The result of the action
     */
    protected override suspend fun doAction(
        actionJob: ActionJob,
        payload: Action,
        device: TerminalDevice,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        isSynchronize: Boolean,
    ): Result<TerminalResult> =
        terminal.doAction(
            actionJob,
            this,
            payload,
            device,
            orderId,
            paymentRequestId,
            isSimulation,
            isSynchronize,
        )

    /**
     * Create the Order ID
     * @return The Order ID
     */
    abstract fun createOrderID(): String

    /**
     * Get actions based on the commandType
     * @param commandType The command type
     * @return The actions list
     */
    abstract fun toActions(commandType: CommandType?): List<TerminalAction>

    /** Builds the request payload for the given action. */
    abstract fun prepareRequestPayload(payload: Action): Map<String, JsonElement>

    /** Returns the current connection state of the terminal via the active connection type. */
    val connectionState: Flow<ConnectionState>
        get() {
            // A missing service, or any other connection type, falls back to a flow that emits
            // UNSUPPORTED once.
            return when (sdkConnectionType) {
                ConnectionType.WIFI -> {
                    communicationService?.stateFlow
                }

                ConnectionType.BLUETOOTH -> {
                    bluetooth?.state
                }

                else -> null
            } ?: flowOf(ConnectionState.UNSUPPORTED)
        }

    /**
     * Observes the connection state of the terminal via the active connection type.
     * For example, if the connection type is Wi-Fi, it listens for Web Socket connection changes.
     * @param onResult The callback for the result state change
     * @return The job
     */
    fun observeTerminalConnection(onResult: (ConnectionState) -> Unit): Job {
        // Each call creates a new IO scope, so the returned Job is the only handle for stopping
        // the observation.
        return observeTerminalConnection(CoroutineScope(Dispatchers.IO), onResult)
    }

    /**
     * Observes the connection state of the terminal via the active connection type.
     * For example, if the connection type is Wi-Fi, it listens for Web Socket connection changes.
     * @param scope Provide [CoroutineScope] if observes from [Dispatchers.Main]
     * @param onResult The callback for the result state change
     * @return The job
     */
    fun observeTerminalConnection(scope: CoroutineScope, onResult: (ConnectionState) -> Unit): Job {
        return scope.launch {
            connectionState.collectLatest {
                onResult(it)
            }
        }
    }

    /**
     * Fetches transaction records from local storage if they exist.
     * @param actions        The actions to fetch
     * @param statuses       The statuses to fetch
     * @param from           The start time
     * @param to             The end time
     * @return List of [TerminalResult]
     */
    fun transactionRecords(
        actions: List<TerminalAction>,
        statuses: List<Status> = listOf(Status.SUCCESS),
        from: String? = null,
        to: String? = null,
    ): List<TerminalResult>? {
        try {
            // toMillis never throws, so a malformed bound becomes "now" rather than null. The
            // catch here only guards the lookup itself.
            val fromTimestamp = from?.toMillis()
            val toTimestamp = to?.toMillis()

            XLogger.debug("[fromTimestamp] $fromTimestamp")
            XLogger.debug("[toTimestamp] $toTimestamp")

            return transactionRecords(
                actions.map { it.toString() },
                statuses,
                fromTimestamp,
                toTimestamp,
            )
        } catch (e: Exception) {
            XLogger.error(e)
            return null
        }
    }

    /**
     * Parses a date-time string followed by a time zone ID into epoch milliseconds,
     * falling back to the current time if parsing fails.
     */
    fun String.toMillis(): Long {
        return try {
            val dateFormat = "yyyy-MM-dd'T'HH:mm:ss"
            val firstDateFormat = dateFormat.replace("'", "")
            val firstDateLength = firstDateFormat.length

            // The quote-stripped pattern is 19 characters long, so the first 19 characters are
            // parsed as the local date-time. The remainder must be a zone ID such as "UTC".
            // Shorter strings, an empty suffix or an unknown zone throw, and the current time is
            // returned instead.
            val firstDate = substring(0, firstDateLength)
            val zoneId = substring(firstDateLength)
            dateTimeFormat.parse(firstDate).toInstant(TimeZone.of(zoneId)).toEpochMilliseconds()
        } catch (e: Exception) {
            Clock.System.now().toEpochMilliseconds()
        }
    }

    /** The provider's Bluetooth transport, or null when it has none. */
    protected abstract val bluetooth: BluetoothService?

    /** The provider's network transport, or null when it has none. */
    protected open val communicationService: TerminalCommunicationService? = null

    /**
     * Get Bluetooth service
     * @return The Bluetooth service
     */
    internal val bluetoothService: BluetoothService?
        get() = bluetooth

    /**
     * Get Websocket service
     * @return The Websocket service
     */
    internal val websocketService: TerminalCommunicationService?
        get() = communicationService

    /** Returns the current Bluetooth connection state, or an empty flow if unavailable. */
    val bluetoothState: Flow<ConnectionState>
        get() {
            // Unlike connectionState, a missing service yields a flow that completes without
            // emitting.
            return bluetooth?.state ?: flowOf()
        }

    /**
     * Use Wi-Fi connection
     */
    fun useWifi() {
        setConnectionType(ConnectionType.WIFI)
    }

    /**
     * Check if the Bluetooth is connected
     * @return Boolean if the Bluetooth is connected
     */
    suspend fun isBluetoothConnected(): Boolean {
        return if (sdkConnectionType == ConnectionType.BLUETOOTH) {
            // Reads only the first emission. No emission, or any connection type other than
            // Bluetooth, gives false.
            bluetooth?.isConnected()?.firstOrNull() == true
        } else {
            false
        }
    }

    /**
     * Observes [Result] of the transaction.
     * @param onResult The callback for the result state change
     * @return The job
     */
    fun observeResult(onResult: (Result<TerminalResult>) -> Unit): Job {
        // Each call creates a new IO scope, so the caller must cancel the returned Job to stop
        // collecting.
        return observeResult(CoroutineScope(Dispatchers.IO), onResult)
    }

    /**
     * Observes [Result] of the transaction.
     * @param scope Provide [CoroutineScope] if observes from [Dispatchers.Main]
     * @param onResult The callback for the result state change
     * @return The job
     */
    fun observeResult(scope: CoroutineScope = CoroutineScope(Dispatchers.IO), onResult: (Result<TerminalResult>) -> Unit): Job {
        return scope.launch {
            result.collectLatest {
                when (it) {
                    is Result.Loading -> {

                    }

                    is Result.Error -> {

                    }

                    is Result.Idle -> {

                    }

                    is Result.Success -> {
                        // Only Success with non-null data reaches onResult. Exceptions from
                        // transformJsonToResult and from onResult itself are swallowed, and the
                        // StateFlow delivers its current value on subscription.
                        runCatching {
                            it.data?.let { json ->
                                onResult(Result.Success(transformJsonToResult(json)))
                            }
                        }
                    }
                }
            }
        }
    }

    abstract fun transformJsonToResult(json: JsonElement): TerminalResult

    fun disconnect(device: TerminalDevice? = null) {
        when (sdkConnectionType) {
            ConnectionType.WIFI -> {
                // Wi-Fi close needs a device, so nothing is closed when neither the argument nor
                // this.device is set.
                val targetDevice = device ?: this.device
                targetDevice?.let {
                    communicationService?.close(targetDevice)
                }
            }

            ConnectionType.BLUETOOTH -> {
                bluetooth?.close()
            }

            else -> {
                XLogger.info("Unsupported connection type")
            }
        }
    }

    /**
     * Read-only view of resultFlow for observers.
     */
    val result: StateFlow<Result<JsonElement>> = resultFlow.asStateFlow()

    fun transactionRecords(
        actions: List<String>,
        statuses: List<Status>,
        fromTimestamp: Long?,
        toTimestamp: Long?,
    ): List<TerminalResult>? {
        XLogger.debug("[transactionRecords] run")
        val database = terminal.database
        val result = database.select(fromTimestamp, toTimestamp, statuses.map { it.value }, actions)
        XLogger.debug("[transactionRecords] $result")
        // Rows whose payload fails to decode are dropped rather than failing the whole query. The
        // result is null when select returns null.
        return result?.mapNotNull {
            try {
                // Uses this.device, which may be null when no device has been set.
                val response = database.security.decrypt(it.response_payload).data ?: return@mapNotNull null
                toTerminalResult(device, xenJson.decodeFromString(JsonElement.serializer().nullable, response))
            } catch (e: Exception) {
                null
            }
        }
    }

    abstract fun toServicePayload(
        request: JsonElement,
        json: JsonObject,
        transactions: Transactions,
    ): Pair<String?, JsonElement?>

    protected abstract fun onSettlement(command: Command, data: SettlementPayload): Action?

    protected abstract fun onPrintReceipt(command: Command, data: PrintReceiptPayload): Action?

    protected abstract fun onPay(command: Command, data: PayPayload): Action?

    protected abstract fun onVoid(command: Command, data: VoidPayload): Action?

    fun toActionPayload(command: Command, data: CommandPayload?): Action? {
        // Null or unrecognised payload types map to no action.
        return when (data) {
            is PayPayload -> {
                onPay(command, data)
            }

            is VoidPayload -> {
                onVoid(command, data)
            }

            is PrintReceiptPayload -> {
                onPrintReceipt(command, data)
            }

            is SettlementPayload -> {
                onSettlement(command, data)
            }

            else -> null
        }
    }

    suspend fun execute(
        action: Action?,
        command: Command,
        device: TerminalDevice,
        isSimulation: Boolean,
    ): Result<TerminalResult>? {
        // The job is a fresh ActionJob, not built by startJob, so this path adds no queue entry,
        // takes no lock and has no cleanup. A null action returns null without contacting the
        // device.
        return action?.let {
            val actionJob = ActionJob()
            doAction(
                actionJob,
                it,
                device,
                command.orderId,
                command.uniqueID,
                isSimulation,
            )
        }
    }

    fun isSupported(): Boolean {
        // Checks only the service's type. A null service counts as supported.
        return communicationService !is UnsupportedCommunicationService
    }
}
