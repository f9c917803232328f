/*
 * Routes a command to one of several registered terminal providers, chosen by provider name, and
 * tries each given device in order until one gives a usable result. For each device it releases
 * the terminal, calls cancelSession, and for a pay command checks status first. It then runs the
 * provider's operation, under a per-type timeout in minutes when one applies. Errors are written
 * to the device and emitted on errorFlow. A connection failure sets that device's priority to
 * Int.MAX_VALUE and moves on to the next device; any other outcome resets priority to 0 and is
 * returned.
 */
package co.galnoren.terminal.core

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.PayPayload
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.XLogger

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

abstract class MultiTerminalOperation: BaseTerminalOperation(), PrintReceiptConfiguration {
    /**
     * Keyed by terminalProvider.name, so adding a second provider with the same name replaces the
     * first.
     */
    val terminalOperations: MutableMap<String, TerminalOperation> = mutableMapOf()
    /**
     * With replay 1 and DROP_OLDEST, tryEmit never fails or suspends, and a late collector still
     * gets the latest error. A null clears it.
     */
    internal val errorFlow = MutableSharedFlow<ErrorData?>(replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Types missing from this map fall back to 10 minutes when execute reads it.
     */
    private val operationTimeouts: MutableMap<TimeoutType, Int> = mutableMapOf(
        TimeoutType.CARD to 5,
        TimeoutType.QR to 10
    )

    fun addProvider(provider: TerminalOperation) {
        terminalOperations[provider.terminalProvider.name] = provider
    }
    fun getProvider(provider: String): TerminalOperation? {
        return terminalOperations[provider]
    }

    /**
     * Set provider's payment operation timeout
     * (All Payment Methods)
     *
     * @param minutes Timeout in minutes
     */
    fun setOperationTimeout(minutes: Int) {
        // Zero or negative input changes nothing and only emits an error on errorFlow.
        if (minutes <= 0) {
            this.errorFlow.tryEmit(ErrorData(code = ErrorCode.UNKNOWN_ERROR, message = "Operation timeout value should be more than or equal to 1"))
        } else {
            // Every TimeoutType entry gets the same value, including any entry with no default
            // above.
            TimeoutType.entries.forEach {
                this.operationTimeouts[it] = minutes
            }
        }
    }

    /**
     * Set provider's payment operation timeout
     *
     * @param type Timeout type
     * @param minutes Timeout in minutes
     */
    fun setOperationTimeout(type: TimeoutType, minutes: Int) {
        XLogger.debug("[setOperationTimeout] $type $minutes")
        // Same rejection rule as the all-types overload; only the given type is changed.
        if (minutes <= 0) {
            this.errorFlow.tryEmit(ErrorData(code = ErrorCode.UNKNOWN_ERROR, message = "Operation timeout value should be more than or equal to 1"))
        } else {
            this.operationTimeouts[type] = minutes
        }
    }

    /**
     * Returns the first device's result that is not FAILED_TO_CONNECT, or FAILED_TO_CONNECT once
     * every device is used up.
     */
    suspend fun Command.execute(
        devices: List<TerminalDevice>,
        isSimulation: Boolean = false,
        completer: (ErrorData?) -> Unit
    ): Result<TerminalResult>? {
        val command = this
        // The completer is only called here, with null, before any work starts.
        completer(null)
        for (device in devices) {
            device.updateError(null)
            device.updateState(ConnectionState.DISCONNECTED)
        }
        if (devices.isEmpty()) {
            return ErrorCode.TID_NOT_FOUND.toResult("Device not registered")
        }
        // With no provider on the command, the first registered key is used; with none registered
        // the map is empty, so the lookup fails and UNSUPPORTED is returned.
        val provider = command.provider ?: terminalOperations.keys.firstOrNull() ?: ""
        XLogger.debug("==> execute: $provider")
        val operation = terminalOperations[provider] ?: return ErrorCode.UNSUPPORTED.toResult()
        for (device in devices) {
            var result: Result<TerminalResult>? = null
            release(device.id)
            val action = operation.toActionPayload(command, command.data)
            if (action != null) operation.cancelSession(action, device, isSimulation)
            try {
                XLogger.debug("execute: [${command.type}] ${command.data}")
                var checkData: Result<TerminalResult>? = null

                if (action != null && command.data is PayPayload) {
                    val status = operation.checkStatus(
                        action,
                        device,
                        command.uniqueID,
                        isSimulation = isSimulation
                    )
                    // A stored status with data and no error becomes the result, and the operation
                    // is not executed again.
                    checkData = if (status?.data != null && status.error == null) status else null
                }

                val timeoutType = action?.let { operation.getTimeoutType(it) }
                // The terminal is released again after the status check, so execution starts from
                // a freed device.
                release(device.id)

                if (checkData != null) {
                    result = checkData
                }
                else if (timeoutType != null) {
                    // For example, with defaults a QR action gets 10 minutes and a CARD action
                    // gets 5.
                    val operationTimeout: Int = operationTimeouts[timeoutType] ?: 10
                    XLogger.debug("Timeout: $operationTimeout minute(s)")

                    // On expiry withTimeout throws TimeoutCancellationException, which the catch
                    // below handles.
                    result = withTimeout(operationTimeout.toDuration(DurationUnit.MINUTES)) {
                        operation.execute(action, command, device, isSimulation)
                    }
                }
                else {
                    // Without a timeout type the operation runs with no time limit.
                    result = operation.execute(action, command, device, isSimulation)
                }
            }
            catch (e: Exception) {
                // Any exception lands here, although the log always reports a timeout.
                release(device.id)
                XLogger.debug("Operation Timeout")
                // A timed-out payment may still have gone through, so ask for its status
                if (action != null && e is TimeoutCancellationException && command.data is PayPayload) {
                    val status =
                        operation.checkStatus(
                            action,
                            device,
                            command.uniqueID,
                            isSimulation = isSimulation
                        )
                    // Looser than the check before execution: a status carrying an error is kept
                    // unless the code is DATA_NOT_FOUND.
                    result = if (status?.data != null && status.error?.code != ErrorCode.DATA_NOT_FOUND) status else null
                }
                // With no recovered result the next device is tried, and nothing is emitted for
                // this one.
                if (result == null) continue
            }

            XLogger.debug("[Error] ${result?.error?.code}")
            // An error that comes with data is emitted but not stored on the device.
            if (result?.error != null) {
                if (result.data == null) {
                    device.updateError(result.error)
                }
                errorFlow.tryEmit(result.error!!)
            }
            // This device is pushed to Int.MAX_VALUE priority and skipped; any other result resets
            // priority to 0 and is returned.
            if (result?.error?.code == ErrorCode.FAILED_TO_CONNECT) {
                device.updatePriority(Int.MAX_VALUE)
                continue
            }
            device.updatePriority(0)
            // Only error-free results wait two seconds before returning.
            if (result?.error == null) delay(2000)
            return result
        }
        return ErrorCode.FAILED_TO_CONNECT.toResult()
    }

    override suspend fun doAction(
        actionJob: ActionJob,
        payload: Action,
        device: TerminalDevice,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        isSynchronize: Boolean
    ): Result<TerminalResult>? {
        // Single-device actions are not handled at this level; execute dispatches to provider
        // operations instead.
        return ErrorCode.UNSUPPORTED.toResult()
    }

    /**
     * Providers are asked in map order, and the loop stops at the first that reports a release.
     */
    fun release(terminalID: String): Boolean {
        this.terminalOperations.forEach { (_, operation) ->
            val deviceReleased = operation.release(terminalID)
            if (deviceReleased) {
                return true
            }
        }
        return false
    }

    /**
     * These helpers write straight to the device's flows and field.
     */
    protected fun updateState(device: TerminalDevice, state: ConnectionState) {
        device.stateFlow.value = state
    }
    protected fun updateError(device: TerminalDevice, error: ErrorData?) {
        device.errorFlow.value = error
    }
    protected fun updatePriority(device: TerminalDevice, priority: Int) {
        device.priority = priority
    }
}
