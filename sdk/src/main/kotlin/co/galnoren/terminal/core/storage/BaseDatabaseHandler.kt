/*
 * Routes terminal, transaction and service persistence either to a SQLDelight `Database` or, when
 * none is supplied, to an in-memory `LocalStorage`. Each read and write goes through `query`,
 * which runs the database lambda when a database exists and the storage lambda otherwise. Insert
 * and replace helpers build the data object first, then hand that same object to whichever backend
 * is active and return it where the signature allows. Two mutexes are exposed so callers can
 * serialize querying and syncing; nothing in this class locks them itself.
 */
package co.galnoren.terminal.core.storage

import app.cash.sqldelight.TransactionWithoutReturn
import co.galnoren.terminal.core.Database
import co.galnoren.terminal.core.data.Service
import co.galnoren.terminal.core.data.Terminal
import co.galnoren.terminal.core.data.Transactions
import co.galnoren.terminal.core.di.BaseSecurity
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.sync.Mutex

/**
 * Base database handler providing common database operations and mutex management.
 * Falls back to in-memory [LocalStorage] when no `Database` is given.
 */
sealed class BaseDatabaseHandler(
    private val database: Database?,
    open val security: BaseSecurity,
) {

    /**
     * Storage exists only when `database` is null, so exactly one of the two backends is non-null
     * for the handler's lifetime.
     */
    internal val storage: LocalStorage? = if (database == null) {
        LocalStorage()
    } else {
        null
    }

    internal val successStatuses = listOf("SUCCESS", "REFUND", "PAID")

    /**
     * The bracketed part is an optional section in `java.time` pattern syntax, so the pattern
     * allows timestamps both with and without milliseconds.
     */
    internal val formatPattern = "yyyy-MM-dd'T'HH:mm:ss[.SSS]"

    internal val queryMutex = Mutex()

    internal val syncMutex = Mutex()

    internal fun <T> query(
        fromDatabase: Database.() -> T,
        fromStorage: LocalStorage.() -> T
    ): T? {
        // The database is checked first. Null comes back only if both backends are absent, which
        // the constructor rules out, but callers still receive `T?` and must handle it.
        return when {
            database != null -> database.fromDatabase()
            storage != null -> storage.fromStorage()
            else -> null
        }
    }

    internal fun getTerminal(tid: String): Terminal? {
        return query({
            terminalQueries.getAll(tid).executeAsOneOrNull()
        }, {
            terminals[tid]
        })
    }

    internal fun getTerminalByIpAddress(ipAddress: String?): Terminal? {
        return query({
            terminalQueries.getAllByIpAddress(ipAddress).executeAsOneOrNull()
        }, {
            // This is a linear scan that returns the first match. A null `ipAddress` matches a
            // terminal stored with a null address.
            terminals.values.firstOrNull { it.ipAddress == ipAddress }
        })
    }

    fun isTidMatch(tid: String): Boolean {
        val terminal = getTerminal(tid)
        // An unknown tid counts as a match. For a stored terminal ("A", "B"), `isTidMatch("A")` is
        // false because "A" differs from "B".
        return terminal?.run { tid == actualTid } ?: true
    }

    internal fun terminalQueriesTransaction(body: TransactionWithoutReturn.() -> Unit) {
        query({
            // Passing `noEnclosing = false` lets this transaction nest inside one that is already
            // open instead of failing.
            terminalQueries.transaction(noEnclosing = false, body = body)
        }, {
            // Without a database there is no transaction object, so the body runs with a null receiver
            @Suppress("UNCHECKED_CAST")
            (body as TransactionWithoutReturn?.() -> Unit)(null)
        })
    }

    internal fun insertTerminal(tid: String, actualTid: String, ipAddress: String?) {
        query({
            terminalQueries.insert(tid, actualTid, ipAddress)
        }, {
            terminals[tid] = Terminal(tid, actualTid, ipAddress)
        })
    }

    @Suppress("LongParameterList")
    internal fun insertTransactions(
        id: String,
        transactionId: String,
        orderId: String?,
        paymentRequestId: String?,
        action: String,
        requestPayload: String,
        responsePayload: String,
        tid: String,
        status: String,
        timestamp: Long,
        syncFlag: Long?,
        syncAt: String?,
        provider: String
    ): Transactions {
        // The constructor places `provider` after `paymentRequestId`, unlike the parameter list,
        // so this order must follow the field order of `Transactions`.
        val transactions = Transactions(
            id,
            transactionId,
            orderId,
            paymentRequestId,
            provider,
            action,
            requestPayload,
            responsePayload,
            tid,
            status,
            timestamp,
            syncFlag,
            syncAt
        )
        query({
            transactionQueries.insert(transactions)
        }, {
            this.transactions[id] = transactions
        })
        return transactions
    }

    internal fun insertService(
        id: String,
        servicePayload: String?,
        serviceType: String?,
        syncFlag: Long?,
        syncAt: String?
    ): Service? {
        // A null `serviceType` stores nothing in either backend and returns null.
        if (serviceType == null) {
            return null
        }
        val service = Service(
            id,
            servicePayload,
            serviceType,
            syncFlag,
            syncAt
        )
        query({
            serviceQueries.insert(service)
        }, {
            services[id] = service
        })
        return service
    }

    internal fun replaceTransactions(transaction: Transactions, syncFlag: Long?, syncAt: String?) {
        // `copy` keeps every other field and changes only the two sync fields, so the replaced row
        // keeps its id and payloads.
        val transactions = transaction.copy(syncFlag = syncFlag, syncAt = syncAt)
        query({
            transactionQueries.replace(transactions)
        }, {
            this.transactions[transactions.id] = transactions
        })
    }

    internal fun replaceService(service: Service, syncFlag: Long?, syncAt: String?) {
        val newService = service.copy(syncFlag = syncFlag, syncAt = syncAt)
        query({
            serviceQueries.replace(newService)
        }, {
            services[newService.transaction_id] = newService
        })
    }

    internal fun getService(id: String): Service? {
        return query({
            serviceQueries.selectById(id).executeAsOneOrNull()
        }, {
            services[id]
        })
    }

    internal val unsyncTransactions: Collection<Transactions>
        get() {
            // A null `query` result becomes an empty list, so callers can iterate without null
            // checks.
            return query({
                transactionQueries.selectUnsync().executeAsList()
            }, {
                unsyncTransactions
            }) ?: listOf()
        }

    internal fun deleteSyncedTransactions(): Unit? {
        return query({
            // The cutoff is one day before now in epoch milliseconds. For example, now =
            // 1,000,000,000 gives 1,000,000,000 − 86,400,000 = 913,600,000. Synced services are
            // deleted with no time cutoff.
            val yesterday = Clock.System.now().plus((-1).toDuration(DurationUnit.DAYS)).toEpochMilliseconds()
            transactionQueries.deleteSyncWithTime(yesterday)
            serviceQueries.deleteSync()
        }, {
            deleteSyncedTransactions()
        })
    }

    internal fun select(
        from: Long?,
        end: Long?,
        statuses: List<String>,
        actions: List<String>
    ): Collection<Transactions>? {
        return query({
            transactionQueries.selectAllWithStatusAndActionAndRange(
                statuses, actions, from ?: 0L, end ?: Long.MAX_VALUE
            ).executeAsList()
        }, {
            transactions.values.filter {
                // The in-memory range includes both ends: `from` = 100 with `end` = null matches
                // timestamps of 100 and above. An empty `statuses` or `actions` list matches
                // nothing.
                it.status in statuses && it.action in actions && it.timestamp in (from ?: 0L)..(end ?: Long.MAX_VALUE)
            }
        })
    }

}
