package co.galnoren.terminal.core.storage

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import co.galnoren.terminal.core.Database
import co.galnoren.terminal.core.di.BaseSecurity
import co.galnoren.terminal.core.service.InternalNetworkService
import co.galnoren.terminal.core.util.XLogger
import java.util.Properties

/**
 * Opens the SQLite file at [path], creating its tables when they are missing.
 */
class DriverFactory(private val path: String) {
    fun createDriver(): SqlDriver = JdbcSqliteDriver("jdbc:sqlite:$path", Properties(), Database.Schema)
}

/**
 * The transaction store over [driver]. Rows are encrypted with [customSecurity] when given, else with
 * [security]. When the file cannot be opened, the store is kept in memory.
 */
internal fun createDatabase(
    driver: DriverFactory,
    security: BaseSecurity,
    customSecurity: BaseSecurity?,
    networkService: InternalNetworkService,
): DatabaseHandler {
    val database = try {
        Database(driver.createDriver())
    } catch (e: Exception) {
        XLogger.error(e)
        null
    }
    return DatabaseHandler(networkService, database, customSecurity ?: security)
}
