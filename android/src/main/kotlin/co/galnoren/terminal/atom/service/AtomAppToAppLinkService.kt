/*
 * Sends a request to an external provider app and suspends until that app's response comes back.
 * connect reads the transaction type from the payload and launches the provider package with an
 * intent carrying an action and the JSON request. If the launch succeeds, connect marks the device
 * connected, stores its continuation and waits. setResult resumes that continuation with the
 * response, or with null to cancel. The outcome is written to resultFlow and the device is closed,
 * whether the wait succeeded, was cancelled or failed. connectWithMutex first calls
 * setResult(null), so any earlier waiting call ends as CANCELLED before a new one starts.
 */
package co.galnoren.terminal.atom.service

import co.galnoren.terminal.atom.AtomProviderAppLauncher
import co.galnoren.terminal.atom.TerminalAtom
import co.galnoren.terminal.atom.activity.ResultActivity
import co.galnoren.terminal.atom.data.AtomAction
import co.galnoren.terminal.atom.data.AtomTransactionType
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.service.TerminalCommunicationService
import co.galnoren.terminal.core.util.XLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class AtomAppToAppLinkService(
    private val providerAppLauncher: AtomProviderAppLauncher,
    private val resultFlow: MutableStateFlow<Result<JsonElement>>,
) : TerminalCommunicationService() {
    companion object {
        const val SALE_ACTION = "atom.appbank.navigator"
        const val QR_ACTION = "atom.paymentapp.navigator"
    }

    /**
     * Holds the suspended connect call until setResult resumes it, and is null when nothing waits.
     * Only one continuation is kept, so a second waiting call replaces the first.
     */
    var continuation: Continuation<JsonElement?>? = null

    override suspend fun connectWithMutex(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?,
    ): Result<JsonElement?> {
        setResult(null)
        return super.connectWithMutex(device, port, payload)
    }

    @Suppress("ReturnCount")
    override suspend fun connect(
        device: TerminalDevice,
        port: Int,
        payload: Map<String, JsonElement>?,
    ): Result<JsonElement> {
        val action = payload?.get(AtomAction.TRANSACTION_TYPE)?.jsonPrimitive?.contentOrNull
        // Matches the payload's string to an entry value. For example, "KEY_PAYMENT_QR" gives
        // PAYMENT_QR with method QR. A missing or unknown string gives null, which leads to the
        // sale path.
        val transactionType = AtomTransactionType.entries.firstOrNull {
            action == it.value
        }

        val paymentMethod = transactionType?.paymentMethod

        val result = providerAppLauncher.launchApp(device, TerminalAtom.getPackageName()) { intent ->
            XLogger.debug("[Request Data] $payload")
            payload?.let {
                // PAYMENT_QR and CHECK_QR_STATUS take the QR action and key. Every other type,
                // including those with no payment method, takes the sale action. A null payload
                // adds no extras.
                if (paymentMethod == GenericPaymentMethod.QR) {
                    intent.putExtra(ResultActivity.ACTION_KEY, QR_ACTION)
                    intent.putExtra("KEY_PAYMENT_QR", JsonObject(payload).toString())
                } else {
                    intent.putExtra(ResultActivity.ACTION_KEY, SALE_ACTION)
                    intent.putExtra(ResultActivity.REQUEST_DATA_KEY, JsonObject(payload).toString())
                }
            }
            intent
        }
        try {
            // Suspends until setResult delivers the provider app's response
            val jsonResultData = if (!result) {
                null
            } else {
                // Suspends only after a successful launch. A failed launch skips the wait and
                // gives null.
                suspendCancellableCoroutine<JsonElement?> { cancellableContinuation ->
                    updateState(device, ConnectionState.CONNECTED)
                    continuation = cancellableContinuation
                }
            }
            // Both null from setResult and a failed launch become CANCELLED.
            val twoWayResult = if (jsonResultData != null) {
                Result.Success(jsonResultData)
            } else {
                ErrorCode.CANCELLED.toResult()
            }
            // Publishes to the shared flow before closing the device, then returns the value just
            // stored.
            resultFlow.value = twoWayResult
            val res = resultFlow.value
            close(device.id)
            return res
        } catch (e: CancellationException) {
            // The caller is gone: drop its stored continuation and let the cancellation through.
            continuation = null
            close(device.id)
            throw e
        } catch (t: Exception) {
            // Any other exception is reported as UNKNOWN_ERROR after the device is closed.
            close(device.id)
            return ErrorCode.UNKNOWN_ERROR.toResult()
        }
    }

    /**
     * Clears the reference after resuming, so a later call does nothing. Resuming the same
     * continuation twice would throw.
     */
    fun setResult(result: JsonElement?) {
        continuation?.resume(result)
        continuation = null
    }
}
