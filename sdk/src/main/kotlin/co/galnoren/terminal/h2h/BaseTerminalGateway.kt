package co.galnoren.terminal.gateway

import co.galnoren.terminal.core.BaseTerminalOperation
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.TimeoutType
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.BaseTerminalDevice
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.PayPayload
import co.galnoren.terminal.core.exception.ForceCancelException
import co.galnoren.terminal.core.inteface.TerminalAppLauncherWrapper
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.gateway.data.TerminalDevice
import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryLevel
import io.sentry.kotlin.multiplatform.protocol.Breadcrumb
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

@OptIn(ExperimentalCoroutinesApi::class)
open class BaseTerminalGateway : BaseTerminalOperation() {
    init {
        TerminalApp.setOnInitialize {
            CoroutineScope(Dispatchers.IO).launch {
                onTerminalInitialized(this@BaseTerminalGateway)
            }
        }
    }

    private val interval = 1000L
    private val operationTimeouts = mutableMapOf<TimeoutType, Int>(TimeoutType.CARD to 5, TimeoutType.QR to 10)

    internal var operationAttempt = 1
    internal var job: Job? = null

    val isRuns: MutableMap<String, Boolean> = mutableMapOf()

    /** Keep last state of register devices */
    var devices: List<TerminalDevice> = listOf()
        private set

    private val jobs = mutableMapOf<String, Job>()
    private var autoStart = true

    /**
     * Replay of 1 lets a late subscriber see the latest error or the null clear. DROP_OLDEST makes
     * tryEmit never fail.
     */
    internal val errorFlow =
        MutableSharedFlow<ErrorData?>(1, 1, BufferOverflow.DROP_OLDEST)
    internal val serviceStateFlow = MutableStateFlow(false)

    /**
     * No replay: a command list emitted while no per-device collector is subscribed is lost. The
     * one-slot DROP_OLDEST buffer lets tryEmit always succeed, keeping only the newest list.
     */
    private val commandFlow = MutableSharedFlow<List<Command>>(0, 1, BufferOverflow.DROP_OLDEST)

    private var cancelCount = 0

    internal val combineErrorFlow = MutableStateFlow<Flow<Pair<TerminalDevice?, ErrorData?>>?>(null)

    /**
     * Device's error flow
     */
    @Suppress("UNUSED")
    val errorsState = combineErrorFlow.flatMapLatest { it ?: emptyFlow() }


    private val serviceJob = SupervisorJob()

    internal val terminalOperations = mutableMapOf<String, TerminalOperation>()

    /**
     * Provide permission state for the terminal operation
     * @param actionJob The Current ActionJob information and control the flow
     * @param payload Payload for the provider terminal operation
     * @param isSynchronize In case if this state response from the Callback flow
     */
    protected open suspend fun doAction(
        actionJob: ActionJob,
        payload: Action,
        device: BaseTerminalDevice,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        isSynchronize: Boolean,
    ): Result<TerminalResult>? {
        return ErrorCode.UNSUPPORTED.toResult()
    }

    /** Set the custom payment operation timeout for every [TimeoutType]
     @param minutes is used to set the timeout value, default timeout value is 5 minutes for card and 10 minutes for QR */
    fun setOperationTimeout(minutes: Int) {
        // A non-positive value emits an error and leaves every existing timeout unchanged. Values
        // are minutes.
        if (minutes <= 0) {
            errorFlow.tryEmit(
                ErrorData(
                    ErrorCode.UNKNOWN_ERROR,
                    "Operation timeout value should be more than or equal to 1"
                )
            )
            return
        }
        TimeoutType.entries.forEach { type ->
            operationTimeouts[type] = minutes
        }
    }

    /** Set the custom payment operation timeout
     @param minutes is used to set the timeout value, default timeout value is 5 minutes for card and 10 minutes for QR
     @param type set specific timeout per [TimeoutType] */
    fun setOperationTimeout(type: TimeoutType, minutes: Int) {
        XLogger.debug("[setOperationTimeout] $type $minutes")
        // A non-positive value emits an error and leaves the timeout for this type unchanged.
        if (minutes <= 0) {
            errorFlow.tryEmit(
                ErrorData(
                    ErrorCode.UNKNOWN_ERROR,
                    "Operation timeout value should be more than or equal to 1"
                )
            )
            return
        }
        operationTimeouts[type] = minutes
    }

    /** Set the number of attempts per operation
     @param attempt number of attempt per operation before timeout. Default value is 1 time */
    @Suppress("UNUSED")
    fun setNumberOfAttemptPerOperation(attempt: Int) {
        // A non-positive value emits an error and keeps the previous attempt count.
        if (attempt <= 0) {
            errorFlow.tryEmit(
                ErrorData(
                    ErrorCode.UNKNOWN_ERROR,
                    "Operation attempt value should be more than or equal to 1"
                )
            )
            return
        }
        operationAttempt = attempt
    }

    /** Disable auto start mechanism as default is ```true```
     * @param autoStart is used to set autoStart to Payment SDK start the job to observe the available command */
    @Suppress("UNUSED")
    fun setAutoStartService(autoStart: Boolean) {
        this.autoStart = autoStart
    }

    /**
     * ## SDK Used registerDevices to register desired payment device(s)
     * @param devices array of Terminal Device
     * @param restart pass ```false``` register device once only as default is ```true```.
     */
    fun registerDevices(devices: List<TerminalDevice>, restart: Boolean = true) {
        registerDevices(null, devices, restart)
    }

    /**
     * ## SDK Used registerDevices to register desired payment device(s)
     * Note: the devices is required the internet connection
     * @param scope using custom scope, the ```Dispatcher.IO``` is used by default
     * @param devices array of Terminal Device
     * @param restart pass ```false``` register device once only as default is ```true```.
     */
    fun registerDevices(
        scope: CoroutineScope? = null,
        devices: List<TerminalDevice>,
        restart: Boolean = true,
    ) {
        Sentry.configureScope { sentryScope ->
            sentryScope.addBreadcrumb(
                Breadcrumb(
                    SentryLevel.INFO,
                    "Register device",
                    data = mutableMapOf<String, Any>("Terminal ID" to devices.map { d -> d.id }.toString())
                )
            )
        }
        this.devices = devices
        // Each device's errors are tagged with that device; gateway-wide errors from errorFlow are
        // tagged with a null device.
        val flows: List<Flow<Pair<TerminalDevice?, ErrorData?>>> = devices.map { device ->
            device.error.map { device to it }
        } + errorFlow.map { null to it }
        // Replacing this value makes errorsState switch, through flatMapLatest, to the newly
        // registered devices and drop the old ones.
        combineErrorFlow.value = merge(*flows.toTypedArray())
        // Devices are always stored; the loop starts only when both autoStart and restart are
        // true.
        if (autoStart && restart) start(scope)
    }

    /**
     * Note: the devices is required the internet connection
     */
    @Suppress("UNUSED")
    suspend fun testDevicesConnection(): List<TerminalDevice> {
        devices.forEach { device ->
            device.updateState(ConnectionState.CONNECTING)
            var isReachable = false
            // The first provider whose ping succeeds decides reachability; later providers are not
            // pinged.
            for (terminalOperation in terminalOperations.values) {
                isReachable = terminalOperation.ping(device)
                XLogger.debug("[Ping] ${terminalOperation.terminalProvider.name}")
                if (isReachable) {
                    break
                }
            }
            XLogger.debug("[Ping] isReachable: $isReachable")

            if (isReachable.not()) {
                device.updateState(ConnectionState.UNREACHABLE)
                // Unreachable devices are sorted last when a command is executed. A reachable
                // device keeps the CONNECTING state set above.
                device.updatePriority(Int.MAX_VALUE)
            } else {
                device.updatePriority(0)
            }
        }
        return devices
    }

    /**
     * Error registered per device flow
     */
    @Suppress("UNUSED")
    fun errorState(terminalDevice: TerminalDevice): StateFlow<ErrorData?> {
        return terminalDevice.error
    }

    /**
     * Observe the incoming error per device
     * @param onResult if error is occurred, the response will be returned.
     * @return [Job]
     */
    fun observeError(
        onResult: (device: TerminalDevice?, data: ErrorData?) -> Unit,
    ): Job {
        return observeError(CoroutineScope(Dispatchers.IO), onResult)
    }

    /**
     * Observe the incoming error per device
     * @param scope using custom scope, the ```Dispatcher.IO``` is used by default
     * @param onResult if error is occurred, the response will be returned.
     * @return [Job]
     */
    fun observeError(
        scope: CoroutineScope,
        onResult: (device: TerminalDevice?, data: ErrorData?) -> Unit,
    ): Job {
        return scope.launch {
            errorsState.collectLatest { (device, data) ->
                onResult(device, data)
            }
        }
    }

    /**
     * Is service still start and running
     * for only start and stop service, for permission case is another flow
     * @return [StateFlow]
     */
    @Suppress("UNUSED")
    fun isServiceActive(): StateFlow<Boolean> = serviceStateFlow.asStateFlow()

    /**
     * Observe the state of the operation
     * @param onResult is used to listen the active status of the start operation for the Payment SDK
     * @return [Job]
     */
    fun observeService(
        onResult: (active: Boolean) -> Unit,
    ): Job {
        return observeService(CoroutineScope(Dispatchers.IO), onResult)
    }

    /**
     * Observe the state of the operation
     * @param scope using custom scope, the ```Dispatcher.IO``` is used by default
     * @param onResult is used to listen the active status of the start operation for the Payment SDK
     * @return [Job]
     */
    @Suppress("UNUSED")
    fun observeService(
        scope: CoroutineScope,
        onResult: (active: Boolean) -> Unit,
    ): Job {
        return scope.launch {
            serviceStateFlow.collectLatest {
                onResult(it)
            }
        }
    }

    /**
     * Connection state registered per device flow
     */
    @Suppress("UNUSED")
    fun connectionState(device: TerminalDevice): Flow<ConnectionState> {
        return device.state
    }

    /**
     * Observe the state of the connection for the device
     * @param onResult is used to listen the connection state of the device
     * @return [Job]
     */
    @Suppress("UNUSED")
    fun observeConnection(
        device: TerminalDevice,
        onResult: (ConnectionState) -> Unit,
    ): Job {
        return observeConnection(CoroutineScope(Dispatchers.IO), device, onResult)
    }

    /**
     * Observe the state of the connection for the device
     * @param scope using custom scope, the ```Dispatcher.IO``` is used by default
     * @param onResult is used to listen the connection state of the device
     * @return [Job]
     */
    @Suppress("UNUSED")
    fun observeConnection(
        scope: CoroutineScope,
        device: TerminalDevice,
        onResult: (ConnectionState) -> Unit,
    ): Job {
        return scope.launch {
            connectionState(device).collectLatest {
                onResult(it)
            }
        }
    }

    /**
     * ## Start the operation loop
     * It will listen for the incoming trx per device
     * @param scope using custom scope, the ```Dispatcher.IO``` is used by default
     * @param onComplete be called once all process finish
     * @param completer be called once the service has start
     */
    open fun start(
        scope: CoroutineScope? = null,
        onComplete: () -> Unit = {},
        completer: (error: ErrorData?) -> Unit = {},
    ) {
        startInternal({
            // Passed as a lambda so each relaunch from the completion handler builds its scope
            // again rather than reusing one captured at the first call.
            scope ?: CoroutineScope(serviceJob + Dispatchers.IO)
        }, onComplete, completer)
    }

    internal fun startInternal(
        scope: () -> CoroutineScope,
        onComplete: () -> Unit,
        completer: (error: ErrorData?) -> Unit,
    ) {
        if (job?.isActive == true) return
        // With no registered devices nothing is launched and the completer is never called.
        if (devices.isEmpty()) return
        job = scope().launch {
            cancelCount = 0
            serviceStateFlow.value = true
            suspendStart(this) {
                completer(it)
            }
        }
        job?.invokeOnCompletion {
            XLogger.debug("[Cancel] $it")
            // ForceCancelException comes only from stop(), so a stop ends the service for good,
            // while any other completion, including a plain cancel() from restart(), goes through
            // the relaunch path below.
            if (it is ForceCancelException) {
                serviceStateFlow.value = false
                job = null
                onComplete()
            } else {
                // cancelCount is reset to 0 each time a launched job body starts running, so this
                // caps only back-to-back relaunches whose body never ran. Values 0 and 1 relaunch;
                // the third such completion in a row gives up and reports the service inactive.
                if (cancelCount++ < 2) {
                    startInternal(scope, onComplete, completer)
                } else {
                    serviceStateFlow.value = false
                    job = null
                    onComplete()
                }
            }
        }

        // Runs right after launch, before the first poll, so callers get null at once;
        // suspendStart calls the same completer again on every poll result.
        completer.invoke(null)
    }

    internal fun suspendStart(scope: CoroutineScope, completer: (error: ErrorData?) -> Unit = {}) {
        scope.launch {
            while (true) {
                serviceStateFlow.value = true

                val filterDevice = devices.map { it.id }.distinct()
                filterDevice.forEach { deviceID ->
                    if (jobs[deviceID]?.isActive == true) {
                        return@forEach
                    }
                    val job = start(scope, listOf(deviceID), {}, {
                        // Called with the replacement job when a per-device job recreates itself,
                        // so this map keeps pointing at the live job.
                        jobs[deviceID] = it
                    })
                    jobs[deviceID] = job
                }

                val tids = devices.map { it.id }.distinct()

                if (tids.isNotEmpty()) {
                    // Call Trx API
                    XLogger.debug("TID Query: $tids")
                    try {
                        val result = commands(tids)
                        // On a query error every device gets the error, not just the failing one.
                        // A successful query clears the shared error before new commands are
                        // published.
                        if (result.error != null) {
                            completer(result.error)
                            XLogger.debug("Error: ${result.error}")
                            devices.forEach {
                                it.updateError(result.error)
                            }
                            errorFlow.tryEmit(result.error)
                        } else {
                            errorFlow.tryEmit(null)
                            completer(null)
                            result.data?.let {
                                commandFlow.tryEmit(it)
                            }
                        }
                    } catch (e: Exception) {
                        // Failed queries are skipped, polling continues after the interval
                    }
                }

                // Poll period is interval (1000 ms), including after a query that threw.
                delay(interval)
            }
        }
    }


    @Suppress("UNUSED")
    fun getClassName(command: Command?): String? {
        return command?.data?.let {
            it::class.simpleName
        }
    }

    private fun start(
        scope: CoroutineScope,
        tids: List<String>,
        completer: (error: ErrorData?) -> Unit,
        onRecreate: (Job) -> Unit,
    ): Job {
        errorFlow.tryEmit(null)
        XLogger.debug("==| Service started: $tids")

        val job = scope.launch {

            commandFlow
                .map { commands -> commands.filter { it.terminalId in tids } }
                .distinctUntilChanged { old, new ->
                    val oldCommand = old.firstOrNull()
                    val newCommand = new.firstOrNull()

                    // A terminal counts as active while a command batch is executing for it or any
                    // device with its id is CONNECTING or CONNECTED.
                    val active = tids.any { id ->
                        isRuns.getOrElse(id) { false } || devices.filter { it.id == id }
                            .any { it.state.value == ConnectionState.CONNECTING || it.state.value == ConnectionState.CONNECTED }
                    }

                    // Only skip duplicate commands while the terminal is running or connecting
                    if (!active) return@distinctUntilChanged false

                    // Batches count as duplicates, and are dropped, when their first commands
                    // share payload class, type and attempts, and share either commandId or
                    // paymentRequestId.
                    return@distinctUntilChanged this@BaseTerminalGateway.getClassName(oldCommand) == this@BaseTerminalGateway.getClassName(
                        newCommand
                    ) &&
                            oldCommand?.type == newCommand?.type &&
                            oldCommand?.data?.attempts == newCommand?.data?.attempts &&
                            (oldCommand?.commandId == newCommand?.commandId || oldCommand?.paymentRequestId == newCommand?.paymentRequestId)
                }
                .filter { it.isNotEmpty() }
                .collectLatest { commands ->
                    tids.forEach { isRuns[it] = true }
                    commands.forEach { command ->
                        command.execute(completer = completer)
                    }
                    tids.forEach { isRuns[it] = false }
                }
        }

        job.invokeOnCompletion {
            val current = this@BaseTerminalGateway.job
            XLogger.debug("Cancel: $tids $it ${current?.isCancelled}")
            // A forced cancel, or a main job that is gone or cancelled, means the whole service is
            // stopping. Every device, not only these tids, is marked DISCONNECTED.
            if (it is ForceCancelException || current == null || current.isCancelled) {
                devices.forEach { device ->
                    device.updateState(ConnectionState.DISCONNECTED)
                }
            } else {
                // Any other end, such as restart(terminalID) calling plain cancel(), recreates the
                // job for the same tids and hands it to onRecreate.
                onRecreate(start(scope, tids, completer, onRecreate))
                devices.forEach { device ->
                    device.updateState(ConnectionState.UNKNOWN)
                }
            }
        }

        return job
    }

    /**
     * Register EDC Provider name
     */
    fun addProvider(provider: TerminalOperation) {
        terminalOperations[provider.terminalProvider.name] = provider
    }

    fun getProvider(provider: String): TerminalOperation? {
        return terminalOperations[provider]
    }

    /**
     * Manually push trx state for card operation
     * Note: the card operation is not require the internet connection
     * @receiver command hit to perform trx via EDC
     * @param isSimulation simulation mock for dev mode
     */
    suspend fun Command.execute(
        isSimulation: Boolean = false,
        completer: (error: ErrorData?) -> Unit,
    ): Result<TerminalResult>? {
        completer(null)
        val command = this
        // Find devices registered with the command's terminal ID
        val filterDevices = devices
            .filter { it.id == command.terminalId }
            .sortedBy { it.connectionPriority }

        // All matching devices start from DISCONNECTED with no error, whichever one ends up
        // handling the command.
        filterDevices.forEach {
            it.updateError(null)
            it.updateState(ConnectionState.DISCONNECTED)
        }

        if (filterDevices.isEmpty()) {
            return ErrorCode.TID_NOT_FOUND.toResult("Device not registered")
        }
        var operation: TerminalOperation? = null
        // Without a provider on the command, the first registered provider is used. If that name
        // is not registered, UNSUPPORTED is returned before any device is tried.
        val op = command.provider ?: terminalOperations.keys.firstOrNull() ?: ""
        XLogger.debug("==> execute: $op")
        if (terminalOperations.containsKey(key = op)) {
            operation = terminalOperations[op]
        }
        operation ?: return ErrorCode.UNSUPPORTED.toResult()

        var result: Result<TerminalResult>? = null
        var reachableDevice: TerminalDevice? = null
        for (device in filterDevices) {
            // Each device is released and its earlier session cancelled before the new command is
            // sent to it.
            release(device.id)

            // Reset payload
            val payload = operation.toActionPayload(command, command.data)
            payload?.let {
                operation.cancelSession(payload, device, isSimulation)
            }
            try {
                XLogger.debug("execute: [${command.type}] ${command.data}")
                var safetyNetResult: Result<TerminalResult>? = null
                // For pay commands the provider is asked first whether uniqueID already has a
                // successful result. If so, that result is returned and the payment is not
                // executed again.
                if (payload != null && command.data is PayPayload) {
                    val statusResult =
                        operation.checkStatus(payload, device, command.uniqueID, isSimulation)
                    safetyNetResult = statusResult?.takeIf { r ->
                        r.data != null && r.error == null
                    }
                }
                val timeoutType = payload?.let { operation.getTimeoutType(it) }
                release(device.id)
                result = safetyNetResult ?: if (timeoutType != null) {
                    // Falls back to 10 minutes when the type has no entry in operationTimeouts.
                    val operationTimeout = operationTimeouts[timeoutType] ?: 10
                    XLogger.debug("Timeout: $operationTimeout minute(s)")
                    withTimeout(operationTimeout.toDuration(DurationUnit.MINUTES)) {
                        operation.execute(payload, command, device, isSimulation)
                    }
                } else {
                    operation.execute(payload, command, device, isSimulation)
                }
            } catch (e: Exception) {
                release(device.id)
                XLogger.debug("Operation Timeout")
                // Only a timed-out pay command gets a final status check. Any other exception
                // leaves result null and moves to the next device.
                val nullReset = payload != null
                        && (e is TimeoutCancellationException)
                        && (command.data is PayPayload)

                result = if (nullReset) {
                    operation.checkStatus(
                        payload!!,
                        device,
                        command.uniqueID,
                        isSimulation
                    )?.takeIf { r ->
                        val errorCode = r.error?.code
                        // A status result is accepted only with data and no NO_DATA_FOUND code.
                        // Otherwise the loop continues, and if every device fails the call returns
                        // FAILED_TO_CONNECT.
                        r.data != null && errorCode != ErrorCode.NO_DATA_FOUND
                    }
                } else {
                    null
                }
                if (result == null) continue
            }

            val error = result?.error
            XLogger.debug("[Error] ${error?.code}")
            if (error != null) {
                // Update device error per a device
                if (result?.data == null) {
                    device.updateError(error)
                }
                errorFlow.tryEmit(error)
            }
            // A failed connection demotes this device to the end of the order for later commands
            // and tries the next one.
            if (error?.code == ErrorCode.FAILED_TO_CONNECT) {
                device.updatePriority(Int.MAX_VALUE)
                continue
            }
            reachableDevice = device
            break
        }
        // If the device is not reachable
        reachableDevice ?: return ErrorCode.FAILED_TO_CONNECT.toResult()

        // Update to default priority which is high
        reachableDevice.updatePriority(0)

        // If no error, delay 2 seconds
        if (result?.error == null)
            // Holds a successful execution for 2 seconds before returning, which keeps the calling
            // batch, and isRuns, active that long.
            delay(2000L)
        return result
    }

    /**
     * Stop the operation loop
     * @param terminalID the id of the specific device
     */
    fun stop(terminalID: String? = null) {
        XLogger.debug("[Stop] $terminalID")
        var job: Job? = null
        if (terminalID == null) {
            // Clear all services
            releaseAll()
            isRuns.clear()
            job = this@BaseTerminalGateway.job
        } else {
            release(terminalID)
            isRuns[terminalID] = false
            job = jobs[terminalID]
        }
        // ForceCancelException makes the completion handlers stop instead of relaunching.
        job?.cancel(ForceCancelException())
        if (terminalID == null) {
            this@BaseTerminalGateway.job = null
            this.serviceStateFlow.value = false
        } else {
            jobs.remove(terminalID)
        }
    }

    /**
     * Restart the operation loop
     * @param terminalID the id of the specific device
     */
    fun restart(terminalID: String? = null) {
        // An id with no running job is treated as a full restart. A plain cancel() on the main job
        // goes through the relaunch path in startInternal; with no main job the service is started
        // fresh.
        if (terminalID == null || jobs.containsKey(terminalID).not()) {
            releaseAll()
            isRuns.clear()
            if (this@BaseTerminalGateway.job != null) {
                this@BaseTerminalGateway.job?.cancel()
            } else {
                start()
            }
        } else {
            release(terminalID)
            isRuns[terminalID] = false
            jobs[terminalID]?.cancel()
        }
    }

    /**
     * Release every registered device on every provider
     */
    internal fun releaseAll() {
        terminalOperations.values.forEach { provider ->
            devices.forEach { device ->
                provider.release(device)
            }
        }
    }

    /**
     * Release the device on every provider
     * @param terminalID the id of the specific device
     */
    internal fun release(terminalID: String) {
        terminalOperations.values.forEach { provider ->
            provider.release(terminalID)
        }
    }

    /**
     * Check if any terminal operation implements TerminalAppLauncherWrapper
     * and if the app is available.
     */
    fun isProviderAppAvailable(): Boolean {
        return terminalOperations.values.any { operation ->
            operation is TerminalAppLauncherWrapper && operation.isProviderAppAvailable()
        }
    }
}
