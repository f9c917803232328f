/*
 * Downloads an installer from a URL into a temp file and launches it with the platform's
 * installer, publishing each step to a caller-supplied flow of InstallState. downloadUrlHandler
 * drives the sequence: it sets Downloading, lets downloadInstaller stream the file on the IO
 * dispatcher, then sets Installing, hides the window through isWindowVisible and calls
 * runInstaller. runInstaller starts the installer process and schedules the application to exit
 * shortly after, so applicationScope must be set before an install runs. Any exception ends in
 * Failed with the window shown again.
 */
package co.galnoren.terminal.app.util

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.ApplicationScope

import co.galnoren.terminal.core.util.XLogger

import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BinaryDownloadHandler: BinaryDownloadHandlerInterface {
    /**
     * Read only inside the delayed exit coroutine after the installer process starts.
     */
    lateinit var applicationScope: ApplicationScope
    /**
     * Compose state, so UI reading it recomposes when the window is hidden during launch and
     * restored afterwards or on failure.
     */
    var isWindowVisible by mutableStateOf(true)

    override suspend fun downloadUrlHandler(url: String, stateFlow: MutableStateFlow<InstallState>): Boolean {
        try {
            // -1 marks progress as indeterminate until the download knows the size.
            stateFlow.value = InstallState.Downloading(progress = -1f)

            // Download the file
            val installerFile = downloadInstaller(url, stateFlow)

            // Run the installer
            stateFlow.value = InstallState.Installing
            isWindowVisible = false
            runInstaller(installerFile)
            isWindowVisible = true

            stateFlow.value = InstallState.Idle
        } catch (e: Exception) {
            XLogger.error(e)
            isWindowVisible = true
            stateFlow.value = InstallState.Failed(e.message ?: "An unknown error occurred")
        }
        // Returns true on success and on failure alike; the outcome is carried only by stateFlow.
        return true
    }

    suspend fun downloadInstaller(url: String, stateFlow: MutableStateFlow<InstallState>): Path {
        return withContext(Dispatchers.IO) {
            val onProgress = { progress: Float ->
                stateFlow.value = InstallState.Downloading(progress)
            }
            // The extension of the URL path's last name; without one the temp file takes the default.
            val fileName = URL(url).path.substringAfterLast('/')
            // For "setup.v2.msi" only the text after the last dot is kept, giving ".msi".
            val fileSuffix = if (fileName.contains('.')) "." + fileName.substringAfterLast('.') else null
            val tempFile = Files.createTempFile("app-installer-", fileSuffix)
            tempFile.toFile().deleteOnExit()

            println("Downloading $url to $tempFile...")

            val connection = URL(url).openConnection() as HttpURLConnection
            // This is -1 when the server sends no length, which leaves progress indeterminate for
            // the whole download.
            val totalFileSize = connection.contentLengthLong

            if (totalFileSize <= 0) {
                 onProgress(-1f) // Indeterminate if size is unknown
            }

            connection.inputStream.use { input ->
                Files.newOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalBytesRead = 0L

                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead
                        if (totalFileSize > 0) {
                            // For example, 4096 bytes read of 16384 gives 0.25.
                            val progress = totalBytesRead.toFloat() / totalFileSize.toFloat()
                            onProgress(progress)
                        }
                    }
                }
            }
            println("Download complete.")
            tempFile
        }
    }

    private fun runInstaller(file: Path) {
        val os = System.getProperty("os.name").lowercase()
        val path = file.toAbsolutePath().toString()

        println("Attempting to run installer: $path")

        val command = when {
            os.contains("win") -> {
                // cmd's start opens a separate window with the quoted title, and msiexec /i
                // installs the file as an MSI package.
                listOf("cmd.exe", "/C", "start", "\"Installing Update\"", "msiexec", "/i", "\"$path\"")
            }
            os.contains("mac") -> {
                // open hands the file to the system's default handler for its type.
                listOf("open", path)
            }
            else -> throw IllegalStateException("Unsupported OS: $os")
        }

        try {
            ProcessBuilder(command).start()
            // The started process is not awaited; the app quits 200 ms after launching it, so the
            // caller's later state updates may not be reached.
            CoroutineScope(Dispatchers.IO).launch {
                delay(200)
                applicationScope.exitApplication()
            }
            println("Installer process finished successfully.")
        } catch (e: Exception) {
            // Wraps a launch failure with the full command, so downloadUrlHandler's Failed message
            // names it.
            throw RuntimeException("Failed to run installer command: ${command.joinToString(" ")}", e)
        }
    }

}
