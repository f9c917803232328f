/*
 * Stores each terminal result as encrypted rows and uploads them to the backend in stages. push
 * converts the response, saves a transaction row and a matching service row, then starts a sync
 * that runs in the background or is awaited for one payment request. The sync pass holds
 * queryMutex, reads unsynced rows, rebuilds a missing service row when needed, and hands each row
 * to the per-row upload. That upload sends the service payload, then the logs, and records
 * progress in sync_flag. syncingIds allows one upload per row id at a time, and a failed upload
 * re-launches itself after a delay until it succeeds.
 */
package co.galnoren.terminal.core.storage

import co.galnoren.terminal.core.Database
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.InternalTerminalDevice
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Service
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.Transactions
import co.galnoren.terminal.core.data.request.LogsRequest
import co.galnoren.terminal.core.data.response.TransactionResponse
import co.galnoren.terminal.core.di.BaseSecurity
import co.galnoren.terminal.core.service.InternalNetworkService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson

import io.sentry.kotlin.multiplatform.Sentry

import java.util.concurrent.ConcurrentHashMap

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.byUnicodePattern
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Builds on BaseDatabaseHandler's storage calls and uses the given network service for every
 * upload.
 */
internal class DatabaseHandler(
    private val networkService: InternalNetworkService,
    database: Database?,
    security: BaseSecurity
) :
    BaseDatabaseHandler(database = database, security = security) {
    /**
     * Formats the UTC timestamps written by replaceService and replaceTransactions after each
     * upload step.
     */
    val dateTimeFormat: DateTimeFormat<LocalDateTime> = LocalDateTime.Format {
        byUnicodePattern(formatPattern)
    }

    /** Ids of the rows whose sync is running or waiting for a retry. */
    private val syncingIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Does nothing when result or its data is null. The request payload is stored with an added
     * timestamp entry in epoch milliseconds, and that entry overwrites any timestamp key already
     * in request.data.
     */
    internal suspend fun push(
        terminalOperation: TerminalOperation,
        tid: String,
        orderId: String?,
        paymentRequestId: String?,
        result: Result<JsonElement?>?,
        request: Action
    ) {
        result?.data?.let { responsePayload ->
            XLogger.debug("[Database] payload: ${request.data}")
            val action = request.terminalAction
            XLogger.debug("[Database] action: $action")

            try {
                // If this conversion fails, or any saving step below fails, the catch skips the
                // remaining saves but the sync still starts.
                val terminalResult = terminalOperation.toTerminalResult(
                    terminalDevice = InternalTerminalDevice(tid, ""),
                    json = responsePayload
                )

                // Save Transaction
                val transaction = insertData(
                    responsePayload,
                    tid,
                    orderId,
                    paymentRequestId,
                    action.toString(),
                    request.data + mapOf("timestamp" to JsonPrimitive(Clock.System.now().toEpochMilliseconds())),
                    status = terminalResult?.status,
                    provider = terminalOperation.terminalProvider.name
                )

                // Save Service
                val updatedPayload = if (transaction.paymentRequestId?.startsWith("ComID_") == true) {
                    // A payment request id such as ComID_42 yields command_id 42, because
                    // substring(6) drops the six-character prefix. Any command_id already in the
                    // response is replaced.
                    val payloadObject = responsePayload.jsonObject.toMutableMap()
                    payloadObject.put("command_id", JsonPrimitive(transaction.paymentRequestId.substring(6)))
                    JsonObject(payloadObject)
                } else {
                    responsePayload.jsonObject
                }
                val servicePayload = terminalOperation.toServicePayload(
                    JsonObject(request.data),
                    updatedPayload,
                    transaction
                )
                // The service row starts at flag 0, so the next upload sends it. Its payload is
                // null when the converted payload is absent. A payload that is not a JSON object
                // throws and is caught below.
                insertService(
                    transaction.id,
                    servicePayload.second?.jsonObject?.let { payload ->
                        security.encrypt(xenJson.encodeToString<JsonElement>(payload)).data
                    },
                    servicePayload.first,
                    0,
                    null
                )
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            // With no paymentRequestId the sync runs in the background and push returns at once.
            // Otherwise push waits for the first upload of that payment's rows; a failed one is
            // retried in the background.
            if (paymentRequestId == null) {
                this.sync(terminalOperation)
            } else {
                this.async(terminalOperation, true, paymentRequestId = paymentRequestId)
            }
        }
    }

    private fun insertData(
        responseResult: JsonElement,
        tid: String,
        orderId: String?,
        paymentRequestId: String?,
        action: String?,
        request: Map<String, JsonElement>,
        status: Status?,
        provider: String
    ): Transactions {
        val now = Clock.System.now()
        val timestamp = now.toEpochMilliseconds()
        val transactionID = timestamp.toString()
        // The id joins the action and the epoch-millisecond time. Action SALE at 1700 gives
        // transaction id 1700 and row id SALE-1700. A null action gives the prefix null, while the
        // stored action string is empty.
        val id = "$action-$transactionID"
        val actionString = action ?: ""
        // A null encryption result is stored as an empty string, and a null status is stored as -.
        val response = security.encrypt(
            xenJson.encodeToString(
                responseResult
            )
        ).data ?: ""
        val requestPayload = security.encrypt(
            xenJson.encodeToString(
                JsonObject(request)
            )
        ).data ?: ""
        val statusString = status?.value ?: "-"
        return insertTransactions(
            id, transactionID, orderId, paymentRequestId, actionString, requestPayload, response, tid, statusString, timestamp, 0, null, provider
        )
    }

    /**
     * Launches the unsynced-row pass on a new IO scope and returns at once, so callers neither
     * wait for it nor see its outcome.
     */
    private fun sync(terminalOperation: TerminalOperation, delayDuration: Long? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            this@DatabaseHandler.async(terminalOperation, false, delayDuration)
        }
    }

    /**
     * When async is true, each row is uploaded inside this coroutine and the caller waits. When it
     * is false, each row is launched separately and this returns once they are queued.
     */
    private suspend fun async(
        terminalOperation: TerminalOperation,
        async: Boolean,
        delayDuration: Long? = null,
        paymentRequestId: String? = null,
    ) {
        delayDuration?.let { delay(it) }
        // queryMutex is held for the whole pass, so two passes never read and dispatch unsynced
        // rows at the same time. In the awaited case the lock also covers each row's upload.
        queryMutex.lock()
        try {
            try {
                // A null paymentRequestId selects every unsynced row; otherwise only that
                // payment's rows are selected.
                val data = this@DatabaseHandler.unsyncTransactions.filter {
                    paymentRequestId == null || it.paymentRequestId == paymentRequestId
                }

                if (paymentRequestId == null) {
                    syncData(terminalOperation, async, data)
                } else {
                    // if paymentRequestId not null, then sync prio paymentRequestId first
                    val filteredData = data.filter { it.paymentRequestId == paymentRequestId }
                    // Rows of the prioritised payment are uploaded awaited, one after another.
                    syncData(terminalOperation, true, filteredData)
                    val nonPrioData = data.filter { it.paymentRequestId != paymentRequestId }
                    syncData(terminalOperation, false, nonPrioData)
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
                XLogger.error(exception)
            }
        } catch (exception: Exception) {
            XLogger.error(exception)
        }
        queryMutex.unlock()
    }

    private suspend fun syncData(
        terminalOperation: TerminalOperation,
        async: Boolean,
        data: Collection<Transactions>
    ) {
        for (transactions in data) {
            // A row whose payload cannot be decrypted is uploaded with an empty JSON object in its
            // place.
            val request = security.decrypt(transactions.request_payload).data?.let { requestEncodedString ->
                xenJson.decodeFromString<JsonObject>(requestEncodedString)
            } ?: JsonObject(emptyMap())
            val json = security.decrypt(transactions.response_payload).data?.let { responseEncodedString ->
                xenJson.decodeFromString<JsonObject>(responseEncodedString)
            } ?: JsonObject(emptyMap())
            // A missing service row is rebuilt from the stored request and response before the id
            // check, so it is created even for a row that is then skipped.
            val service = getService(transactions.id) ?: createServiceData(
                terminalOperation = terminalOperation,
                transactions = transactions,
                request = request,
                response = json,
            )
            // A row whose sync is still running, or waiting for a retry, is left to it.
            if (!syncingIds.add(transactions.id)) {
                continue
            }
            if (async) {
                this@DatabaseHandler.async(
                    transactions = transactions,
                    request = request,
                    json = json,
                    service = service,
                    delayDuration = null,
                    skipLog = true
                )
            } else {
                sync(
                    transactions = transactions,
                    request = request,
                    json = json,
                    service = service,
                )
            }
        }
    }

    // sync_flag = 0 means waiting for network
    // sync_flag = 1 means network ok but waiting for logs
    // sync_flag = 2 means logs sent so it can be removed
    private fun sync(
        transactions: Transactions,
        request: JsonObject,
        json: JsonElement,
        service: Service?,
        delayDuration: Long? = null,
        // not suspend function
        onCompleted: (Boolean) -> Unit = {}
    ) {
        // Fire-and-forget wrapper that uploads with skipLog false, so a failed logs upload leads
        // to another retry.
        CoroutineScope(Dispatchers.IO).launch {
            this@DatabaseHandler.async(
                transactions = transactions,
                request = request,
                json = json,
                service = service,
                delayDuration = delayDuration,
                skipLog = false,
                onCompleted = onCompleted
            )
        }
    }

    /**
     * Uploads one row in two steps: first the service payload, when its service row still has flag
     * 0, then the response to the logs endpoint. It then writes the flag reached to the
     * transaction row and deletes the rows the store treats as synced. The row id is already in
     * syncingIds on entry and is removed only on success.
     */
    private suspend fun async(
        transactions: Transactions,
        request: JsonObject,
        json: JsonElement,
        service: Service?,
        delayDuration: Long? = null,
        // if `true`, a failed logs upload does not trigger a retry
        skipLog: Boolean = false,
        onCompleted: (Boolean) -> Unit = {},
    ) {
        delayDuration?.let { delay(it) }

        var syncFlag = 0L
        var success = false
        try {
            XLogger.debug { "Sync data : Begin [${transactions.paymentRequestId}]" }

            // A null flag counts as 0. If the service upload below returns a non-success code,
            // this stored value is written back unchanged.
            syncFlag = transactions.sync_flag ?: 0L

            // A service with a flag other than 0, a missing service, an undecryptable payload or
            // an unknown service_type all give null, which the check below treats as done.
            val apiResponse: TransactionResponse? = if (service?.sync_flag == 0L) {
                service.service_payload?.let { servicePayload ->
                    security.decrypt(servicePayload).data
                }?.let { decryptedDataString ->
                    xenJson.decodeFromString<JsonElement>(decryptedDataString)
                }?.let { decryptedData ->
                    val transactionTid = transactions.tid
                    when (service.service_type) {
                        "PAYMENT" ->
                            networkService.transactions(
                                transactionTid,
                                decryptedData
                            )
                        // this will be null if not mapped
                        "VOID" ->
                            networkService.void(
                                transactionTid,
                                decryptedData
                            )
                        "CALLBACK" ->
                            networkService.commandCallback(
                                transactionTid,
                                decryptedData
                            )
                        else -> null
                    }
                }
            } else {
                null
            }

            // if null because its disabled or its ok
            if (apiResponse == null || InternalNetworkService.successCodes.contains(apiResponse.apiCode)) {
                // Example: a PAYMENT upload returns a success code, so the flag becomes 1 and the
                // service row is marked 1 with the current UTC time, and it is not sent again.
                syncFlag = 1L
                service?.let {
                    val now = Clock.System.now().toLocalDateTime(TimeZone.UTC).format(dateTimeFormat)
                    this@DatabaseHandler.replaceService(service, syncFlag, now)
                }
            }
            // Reaching the logs endpoint counts as success even for a non-success code. In that
            // case the flag stays at 1 and the row is not deleted. A row whose upload above failed
            // stays at 0, so the next sync sends it again.
            success = try {
                val logsApiResponse = syncLogsData(transactions, json)
                XLogger.verbose(logsApiResponse.toString())
                // Reaching flag 2 needs both steps: flag 1 from the service step and a success
                // code from the logs. A successful logs upload after a failed service upload keeps
                // the earlier flag.
                if (syncFlag == 1L && InternalNetworkService.successCodes.contains(logsApiResponse.apiCode)) {
                    syncFlag = 2L
                }
                true
            } catch (e: Exception) {
                false
            }

            success = success || skipLog
            // The lock is held across the flag write and the delete of synced rows, so concurrent
            // row uploads do these steps one at a time. The row is passed as the lock's owner.
            syncMutex.lock(transactions)
            val now = Clock.System.now().toLocalDateTime(TimeZone.UTC).format(dateTimeFormat)
            this@DatabaseHandler.replaceTransactions(transactions, syncFlag, now)
            this@DatabaseHandler.deleteSyncedTransactions()

            XLogger.debug { "Sync data : End" }
        } catch (exception: Exception) {
            // Only the identifying fields go to Sentry, each as a separate message. The exception
            // itself is logged locally.
            Sentry.captureMessage("Provider: ${transactions.provider}")
            Sentry.captureMessage("Order ID: ${transactions.orderId}")
            Sentry.captureMessage("Payment Request ID: ${transactions.paymentRequestId}")

            XLogger.error(exception)
            success = false
        }
        // An exception may be thrown before the lock is taken, so only a held lock is released.
        // The owner makes it this call's lock, not another row's.
        if (syncMutex.holdsLock(transactions)) {
            syncMutex.unlock(transactions)
        }

        // A retry keeps skipLog false, so a retried row goes on until its logs upload completes.
        // The delay is 500 ms unless one was given.
        // The retry runs in the background, so an awaited sync returns and releases queryMutex. A
        // service already sent is not passed on, so the retry only sends the logs.
        if (!success) {
            // Example: the logs call throws on the first try with no delay given, so the retry
            // waits 500 ms, and later retries pass that 500 ms on.
            sync(
                transactions,
                request,
                json,
                service.takeIf { syncFlag == 0L },
                delayDuration ?: 500,
                onCompleted = onCompleted
            )
        } else {
            syncingIds.remove(transactions.id)
        }

        // Reports this attempt only. On failure it runs before the retry finishes, and the same
        // callback goes to the retry, so it fires again then.
        onCompleted(success)
    }

    private suspend fun syncLogsData(transactions: Transactions, response: JsonElement): TransactionResponse {
        // Sends the terminal id as the serial number along with the decrypted response. A failure
        // here propagates to the caller's catch.
        return networkService.logs(
            LogsRequest(
                serialNumber = transactions.tid,
                payload = response
            )
        )
    }

    /**
     * Returns null, with no row written, when the operation's provider differs from the row's,
     * when no service payload is produced, or when conversion or insertion throws.
     */
    fun createServiceData(
        terminalOperation: TerminalOperation,
        transactions: Transactions,
        request: JsonObject,
        response: JsonObject,
    ): Service? {
        try {
            if (terminalOperation.terminalProvider.name == transactions.provider) {
                val value = terminalOperation.toServicePayload(
                    request,
                    response,
                    transactions
                )
                value.second?.let { payload ->
                    val jsonElementString = xenJson.encodeToString(payload)

                    // New service rows start at flag 0, so the caller's upload sends them.
                    return this.insertService(
                        transactions.id,
                        security.encrypt(jsonElementString).data,
                        value.first,
                        0L,
                        null
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
