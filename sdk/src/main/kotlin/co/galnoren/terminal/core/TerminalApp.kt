package co.galnoren.terminal.core

import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.storage.DriverFactory
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.XLogger
import java.io.File

/**
 * Entry point of the SDK: initialise it with the API key of the mode in use before running actions.
 */
object TerminalApp {
    internal val terminal = AppTerminal()

    /** The key given to [initialize]; the local API accepts only requests that carry it. */
    var clientKey: String? = null
        private set

    val mode: TerminalMode
        get() = terminal.mode

    private val onInitialize = mutableListOf<() -> Unit>()

    /**
     * Directory of the transaction store: the system property galnoren.data.dir, else
     * ~/.co-galnoren-terminal-app.
     */
    internal val dataDirectory: File
        get() = File(
            System.getProperty("galnoren.data.dir")
                ?: File(System.getProperty("user.home"), ".co-galnoren-terminal-app").path
        )

    /** Runs [block] after every later [initialize]. */
    fun setOnInitialize(block: () -> Unit) {
        onInitialize.add(block)
    }

    fun initialize(apiKey: String?, mode: TerminalMode, appInformation: AppInformation) {
        clientKey = apiKey
        val directory = dataDirectory.apply { mkdirs() }
        terminal.initialize(
            DriverFactory(File(directory, DATABASE_NAME).path),
            apiKey ?: "",
            appInformation,
            mode
        )
        onInitialize.forEach { it() }
    }

    /** The cloud's answer on this app's version, or null when it cannot be had. */
    suspend fun versionCheck(): LatestVersion? {
        val appInformation = terminal.appInformation ?: return null
        return try {
            terminal.networkService.checkVersion(appInformation)
        } catch (e: Exception) {
            XLogger.error(e)
            null
        }
    }

    /** Whether the cloud API answers its liveness check. */
    suspend fun healthCheck(): Boolean {
        return try {
            terminal.networkService.health() is Result.Success
        } catch (e: Exception) {
            XLogger.error(e)
            false
        }
    }

    private const val DATABASE_NAME = "terminal.db"
}
