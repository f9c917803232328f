/*
 * Creates the SQLite tables Terminal, Transactions and Service and gives each one a query class.
 * Database(driver) builds DatabaseImpl, whose three query objects share the driver it is given.
 * Every write goes through driver.execute and then calls notifyQueries with its table's name.
 * Reads are TableQuery objects that listen on that same table, so a write to a table reaches every
 * listening query on it. Schema.create must run before any query; it can run again on an existing
 * file, because each statement uses IF NOT EXISTS.
 */
package co.galnoren.terminal.core

import app.cash.sqldelight.Query
import app.cash.sqldelight.Transacter
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.cash.sqldelight.db.SqlSchema
import co.galnoren.terminal.core.data.Service
import co.galnoren.terminal.core.data.Terminal
import co.galnoren.terminal.core.data.Transactions

/**
 * The transaction store: terminals, transactions and their cloud uploads, in the shape a SQLDelight
 * schema with the files Terminal.sq, Transaction.sq and Service.sq would generate.
 */
interface Database : Transacter {
    val terminalQueries: TerminalQueries
    val transactionQueries: TransactionQueries
    val serviceQueries: ServiceQueries

    companion object {
        /**
         * Schema is version 1, and its migrate leaves the tables unchanged for any pair of
         * versions.
         */
        val Schema: SqlSchema<QueryResult.Value<Unit>> = DatabaseSchema

        operator fun invoke(driver: SqlDriver): Database = DatabaseImpl(driver)
    }
}

/**
 * All three query objects use the same driver, so they share one connection and one set of table
 * listeners.
 */
private class DatabaseImpl(driver: SqlDriver) : TransacterImpl(driver), Database {
    override val terminalQueries = TerminalQueries(driver)
    override val transactionQueries = TransactionQueries(driver)
    override val serviceQueries = ServiceQueries(driver)
}

private object DatabaseSchema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
        driver.execute(
            null,
            """
            |CREATE TABLE IF NOT EXISTS Terminal (
            |  tid TEXT NOT NULL PRIMARY KEY,
            |  actualTid TEXT NOT NULL,
            |  ipAddress TEXT
            |)
            """.trimMargin(),
            0
        )
        // In sync_flag, selectUnsync treats 0 as waiting for upload, and deleteSyncWithTime
        // removes rows marked 2. The action column is quoted here and in
        // selectAllWithStatusAndActionAndRange, so both statements spell it the same way.
        driver.execute(
            null,
            """
            |CREATE TABLE IF NOT EXISTS Transactions (
            |  id TEXT NOT NULL PRIMARY KEY,
            |  transactionId TEXT NOT NULL,
            |  orderId TEXT,
            |  paymentRequestId TEXT,
            |  provider TEXT NOT NULL,
            |  "action" TEXT NOT NULL,
            |  request_payload TEXT NOT NULL,
            |  response_payload TEXT NOT NULL,
            |  tid TEXT NOT NULL,
            |  status TEXT NOT NULL,
            |  timestamp INTEGER NOT NULL,
            |  sync_flag INTEGER,
            |  sync_at TEXT
            |)
            """.trimMargin(),
            0
        )
        // transaction_id is the primary key, so each transaction has at most one upload row.
        // deleteSync removes the rows whose sync_flag is 1.
        driver.execute(
            null,
            """
            |CREATE TABLE IF NOT EXISTS Service (
            |  transaction_id TEXT NOT NULL PRIMARY KEY,
            |  service_payload TEXT,
            |  service_type TEXT NOT NULL,
            |  sync_flag INTEGER,
            |  sync_at TEXT
            |)
            """.trimMargin(),
            0
        )
        return QueryResult.Unit
    }

    override fun migrate(
        driver: SqlDriver,
        oldVersion: Long,
        newVersion: Long,
        vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
}

/**
 * A SELECT whose listeners are those of [tables].
 */
private class TableQuery<out T : Any>(
    private val driver: SqlDriver,
    private val tables: Array<String>,
    private val sql: String,
    private val parameters: Int,
    private val binder: SqlPreparedStatement.() -> Unit,
    mapper: (SqlCursor) -> T,
) : Query<T>(mapper) {
    /**
     * The listener is registered on every name in tables, so a write that notifies any of them
     * reruns this query.
     */
    override fun addListener(listener: Listener) {
        driver.addListener(*tables, listener = listener)
    }

    override fun removeListener(listener: Listener) {
        driver.removeListener(*tables, listener = listener)
    }

    /**
     * The SQL and binder are fixed when the query is built, so each run binds the same argument
     * values again.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, sql, mapper, parameters, binder)
}

class TerminalQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Columns are read by position, in CREATE TABLE order: tid, actualTid, then ipAddress. Only
     * ipAddress may be null.
     */
    private fun terminal(cursor: SqlCursor) = Terminal(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2))

    fun getAll(tid: String): Query<Terminal> = TableQuery(
        driver, arrayOf("Terminal"), "SELECT * FROM Terminal WHERE tid = ?", 1, { bindString(0, tid) }, ::terminal
    )

    /**
     * "IS ?" lets a null ipAddress match rows whose ipAddress is NULL, which "= ?" would never
     * match.
     */
    fun getAllByIpAddress(ipAddress: String?): Query<Terminal> = TableQuery(
        driver, arrayOf("Terminal"), "SELECT * FROM Terminal WHERE ipAddress IS ?", 1, { bindString(0, ipAddress) }, ::terminal
    )

    fun insert(tid: String, actualTid: String, ipAddress: String?) {
        // INSERT OR REPLACE overwrites a row with the same tid instead of failing on the primary
        // key.
        driver.execute(null, "INSERT OR REPLACE INTO Terminal VALUES (?, ?, ?)", 3) {
            bindString(0, tid)
            bindString(1, actualTid)
            bindString(2, ipAddress)
        }
        // emit("Terminal") notifies the listeners that TableQuery registered on the Terminal
        // table.
        notifyQueries(INSERT_TERMINAL) { emit -> emit("Terminal") }
    }

    private companion object {
        const val INSERT_TERMINAL = 1_001
    }
}

class TransactionQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * The mapping is by position in CREATE TABLE order. Indexes 2, 3, 11 and 12 are the nullable
     * columns, and every other column is read with !!.
     */
    private fun transactions(cursor: SqlCursor) = Transactions(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2),
        cursor.getString(3),
        cursor.getString(4)!!,
        cursor.getString(5)!!,
        cursor.getString(6)!!,
        cursor.getString(7)!!,
        cursor.getString(8)!!,
        cursor.getString(9)!!,
        cursor.getLong(10)!!,
        cursor.getLong(11),
        cursor.getString(12),
    )

    private fun write(verb: String, transactions: Transactions) {
        // The 13 values are bound in table column order. With the verb "INSERT", a duplicate id
        // fails; with "INSERT OR REPLACE", the old row is overwritten.
        driver.execute(null, "$verb INTO Transactions VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 13) {
            bindString(0, transactions.id)
            bindString(1, transactions.transactionId)
            bindString(2, transactions.orderId)
            bindString(3, transactions.paymentRequestId)
            bindString(4, transactions.provider)
            bindString(5, transactions.action)
            bindString(6, transactions.request_payload)
            bindString(7, transactions.response_payload)
            bindString(8, transactions.tid)
            bindString(9, transactions.status)
            bindLong(10, transactions.timestamp)
            bindLong(11, transactions.syncFlag)
            bindString(12, transactions.syncAt)
        }
        notifyQueries(WRITE) { emit -> emit("Transactions") }
    }

    fun insert(transactions: Transactions) = write("INSERT", transactions)

    fun replace(transactions: Transactions) = write("INSERT OR REPLACE", transactions)

    /** Rows still waiting for their cloud upload. */
    fun selectUnsync(): Query<Transactions> = TableQuery(
        driver, arrayOf("Transactions"), "SELECT * FROM Transactions WHERE sync_flag = 0", 0, {}, ::transactions
    )

    /** Deletes the fully synced rows older than [timestamp] (epoch milliseconds). */
    fun deleteSyncWithTime(timestamp: Long) {
        // A row is deleted only when sync_flag is 2 and its timestamp is strictly earlier than the
        // argument. With timestamp 1000, a row at 999 is deleted and a row at 1000 is kept.
        driver.execute(null, "DELETE FROM Transactions WHERE sync_flag = 2 AND timestamp < ?", 1) {
            bindLong(0, timestamp)
        }
        notifyQueries(WRITE) { emit -> emit("Transactions") }
    }

    fun selectAllWithStatusAndActionAndRange(
        status: Collection<String>,
        action: Collection<String>,
        from: Long,
        to: Long,
    ): Query<Transactions> {
        // createArguments builds one placeholder group for each element. For example, two statuses
        // and one action give 2 + 1 + 2 = 5 bound parameters.
        val statusIndexes = createArguments(status.size)
        val actionIndexes = createArguments(action.size)
        return TableQuery(
            driver,
            arrayOf("Transactions"),
            "SELECT * FROM Transactions WHERE status IN $statusIndexes AND \"action\" IN $actionIndexes " +
                "AND timestamp BETWEEN ? AND ?",
            status.size + action.size + 2,
            {
                // The running index fills the placeholders in the order they appear in the SQL.
                // With two statuses and one action, the statuses take 0 and 1, the action takes 2,
                // from takes 3 and to takes 4.
                var index = 0
                status.forEach { bindString(index++, it) }
                action.forEach { bindString(index++, it) }
                // BETWEEN includes both ends, so rows stamped exactly from or to are returned.
                bindLong(index++, from)
                bindLong(index, to)
            },
            ::transactions
        )
    }

    private companion object {
        /**
         * Each query class has its own notification identifier: 1_001, 2_001 and 3_001.
         */
        const val WRITE = 2_001
    }
}

class ServiceQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Columns are read by position, in the Service table's order. service_payload, sync_flag and
     * sync_at may be null.
     */
    private fun service(cursor: SqlCursor) = Service(
        cursor.getString(0)!!,
        cursor.getString(1),
        cursor.getString(2)!!,
        cursor.getLong(3),
        cursor.getString(4),
    )

    private fun write(verb: String, service: Service) {
        // The five values are bound in column order. With the verb "INSERT", a second row for the
        // same transaction_id fails; with "INSERT OR REPLACE", it replaces the first.
        driver.execute(null, "$verb INTO Service VALUES (?, ?, ?, ?, ?)", 5) {
            bindString(0, service.transaction_id)
            bindString(1, service.service_payload)
            bindString(2, service.service_type)
            bindLong(3, service.syncFlag)
            bindString(4, service.syncAt)
        }
        notifyQueries(WRITE) { emit -> emit("Service") }
    }

    fun insert(service: Service) = write("INSERT", service)

    fun replace(service: Service) = write("INSERT OR REPLACE", service)

    fun selectById(id: String): Query<Service> = TableQuery(
        driver, arrayOf("Service"), "SELECT * FROM Service WHERE transaction_id = ?", 1, { bindString(0, id) }, ::service
    )

    /** Deletes the uploads that were sent. */
    fun deleteSync() {
        // Only rows with sync_flag exactly 1 are deleted. Rows whose flag is NULL or any other
        // value stay.
        driver.execute(null, "DELETE FROM Service WHERE sync_flag = 1", 0)
        notifyQueries(WRITE) { emit -> emit("Service") }
    }

    private companion object {
        const val WRITE = 3_001
    }
}
