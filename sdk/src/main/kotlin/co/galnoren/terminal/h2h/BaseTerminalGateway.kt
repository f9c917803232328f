package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.MultiTerminalOperation
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.exception.ForceCancelException
import co.galnoren.terminal.core.inteface.TerminalAppLauncherWrapper
import co.galnoren.terminal.core.util.XLogger
import io.sentry.kotlin.multiplatform.Sentry
import io.sentry.kotlin.multiplatform.SentryLevel
import io.sentry.kotlin.multiplatform.protocol.Breadcrumb
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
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
open class BaseTerminalGateway : MultiTerminalOperation() {
    init {
        TerminalApp.setOnInitialize {
            CoroutineScope(Dispatchers.IO).launch {
                onTerminalInitialized(this@BaseTerminalGateway)
            }
        }
    }

    /**
     * Called on the IO dispatcher after every TerminalApp.initialize. Each poll already reads the
     * cloud client of the current key and mode, so nothing else has to change; subclasses may add
     * their own step.
     */
    protected open suspend fun onTerminalInitialized(operation: BaseTerminalGateway) {
    }

    private val interval = 1000L

    internal var operationAttempt = 1
    protected var job: Job? = null

    val isRuns: MutableMap<String, Boolean> = ConcurrentHashMap()

    /** Keep last state of register devices */
    var devices: List<TerminalDevice> = listOf()
        private set

    private val jobs = ConcurrentHashMap<String, Job>()

    /** Terminal IDs stopped one by one with [stop]; the poll loop neither queries nor restarts them */
    private val stoppedTerminals: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Auto start mechanism, default is ```true```; [setAutoStartService] sets the same value */
    var autoStartService = true
        @JvmName("autoStartService") set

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
        this.autoStartService = autoStart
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
                    message = "Register device",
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
        // Devices are always stored; the loop starts only when both autoStartService and restart
        // are true.
        if (autoStartService && restart) start(scope)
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
                isReachable = terminalOperation.ping(device) == true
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
        completer: (error: ErrorData) -> Unit = {},
    ) {
        startInternal({
            // Passed as a lambda so each relaunch from the completion handler builds its scope
            // again rather than reusing one captured at the first call.
            scope ?: CoroutineScope(serviceJob + Dispatchers.IO)
        }, onComplete, completer)
    }

    fun startInternal(
        getCoroutineScope: () -> CoroutineScope,
        onComplete: () -> Unit,
        completer: (error: ErrorData) -> Unit,
    ) {
        if (job?.isActive == true) return
        // With no registered devices nothing is launched and the completer is never called.
        if (devices.isEmpty()) return
        job = getCoroutineScope().launch {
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
                    startInternal(getCoroutineScope, onComplete, completer)
                } else {
                    serviceStateFlow.value = false
                    job = null
                    onComplete()
                }
            }
        }
    }

    internal fun suspendStart(scope: CoroutineScope, completer: (error: ErrorData) -> Unit = {}) {
        scope.launch {
            while (true) {
                serviceStateFlow.value = true

                val deviceIds = devices.map { it.id }.distinct() - stoppedTerminals
                deviceIds.forEach { deviceID ->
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

                val tids = devices.map { it.id }.distinct() - stoppedTerminals

                if (tids.isNotEmpty()) {
                    // Call Trx API
                    XLogger.debug("TID Query: $tids")
                    try {
                        val result = commands(tids)
                        // On a query error every device gets the error, not just the failing one.
                        // A successful query clears the shared error before new commands are
                        // published.
                        if (result.error != null) {
                            result.error?.let(completer)
                            XLogger.debug("Error: ${result.error}")
                            devices.forEach {
                                it.updateError(result.error)
                            }
                            errorFlow.tryEmit(result.error)
                        } else {
                            errorFlow.tryEmit(null)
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
            // A forced cancel, or a main job that is gone or cancelled, means these tids are
            // stopping (all of them when the whole service stops). Their devices are marked
            // DISCONNECTED.
            if (it is ForceCancelException || current == null || current.isCancelled) {
                devices.filter { device -> device.id in tids }.forEach { device ->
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
     * Manually push trx state for card operation
     * Note: the card operation is not require the internet connection
     * @receiver command hit to perform trx via EDC
     * @param isSimulation simulation mock for dev mode
     */
    @JvmName("executeOnDevices")
    suspend fun Command.execute(
        isSimulation: Boolean = false,
        completer: (error: ErrorData?) -> Unit,
    ): Result<TerminalResult>? {
        val command = this
        // Find devices registered with the command's terminal ID
        val filterDevices = devices
            .filter { it.id == command.terminalId }
            .sortedBy { it.priority }
        return command.execute(filterDevices, isSimulation, completer)
    }

    /**
     * Run one command now on the devices registered with its terminal ID
     * @param command command to perform via EDC
     * @param isSimulation simulation mock for dev mode
     * @param completer is called with each error of the operation
     * @return the result, or UNSUPPORTED when the provider maps the command to no action
     */
    suspend fun execute(
        command: Command,
        isSimulation: Boolean = false,
        completer: (error: ErrorData) -> Unit,
    ): Result<TerminalResult> {
        return command.execute(isSimulation) { error -> error?.let(completer) }
            ?: ErrorCode.UNSUPPORTED.toResult()
    }

    /**
     * Stop the operation loop
     * @param terminalID the id of the specific device
     */
    open fun stop(terminalID: String? = null) {
        XLogger.debug("[Stop] $terminalID")
        var job: Job? = null
        if (terminalID == null) {
            // Clear all services
            releaseAll()
            isRuns.clear()
            stoppedTerminals.clear()
            job = this@BaseTerminalGateway.job
        } else {
            releaseOnAll(terminalID)
            isRuns[terminalID] = false
            stoppedTerminals.add(terminalID)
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
            stoppedTerminals.clear()
            if (this@BaseTerminalGateway.job != null) {
                this@BaseTerminalGateway.job?.cancel()
            } else {
                start()
            }
        } else {
            releaseOnAll(terminalID)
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
    internal fun releaseOnAll(terminalID: String) {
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

    /**
     * [isProviderAppAvailable] as a property
     */
    val isProviderAppAvailable: Boolean
        @JvmName("getIsProviderAppAvailable") get() = isProviderAppAvailable()

    /**
     * The first registered provider that implements TerminalAppLauncherWrapper and whose app is
     * available, or null.
     */
    val providerWithAppLauncher: TerminalOperation?
        get() = terminalOperations.values.firstOrNull { operation ->
            operation is TerminalAppLauncherWrapper && operation.isProviderAppAvailable()
        }
}
