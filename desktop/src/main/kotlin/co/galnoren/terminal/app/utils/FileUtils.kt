/*
 * Moves settings and logs between the app and user-chosen files through FileKit dialogs, reporting
 * outcomes with a snackbar from the given ScaffoldProvider. Settings are written as pretty-printed
 * JSON and read back with xenJson. A successful import both updates the shared MutableState and
 * returns the loaded value. Log export zips the folder containing LogFileManager.path with KorIO,
 * either straight into the chosen file or into a temporary zip that a caller-supplied function
 * then copies to the chosen path.
 */
package co.galnoren.terminal.app.utils

import androidx.compose.runtime.MutableState
import co.galnoren.terminal.app.data.LogFileManager
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.provider.ScaffoldProvider
import co.galnoren.terminal.core.util.prettyJson
import co.galnoren.terminal.core.util.xenJson
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.dialogs.openFileSaver
import io.github.vinceglb.filekit.path
import io.github.vinceglb.filekit.readString
import io.github.vinceglb.filekit.writeString
import korlibs.io.file.std.createZipFromTree
import korlibs.io.file.std.localVfs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FileUtils {

    /**
     * Returns silently when the save dialog is cancelled, so the snackbar appears only after the
     * JSON has been written.
     */
    suspend fun exportConfig(scaffoldProvider: ScaffoldProvider, config: SettingsConfig) {
        val file = FileKit.openFileSaver(
            suggestedName = "terminal-gateway-config",
            extension = "json"
        ) ?: return

        val content = prettyJson.encodeToString(config)
        file.writeString(content)

        scaffoldProvider.showSnackbar("Configuration Exported")
    }

    /**
     * Returns null in two cases: a cancelled picker, which shows no snackbar, and a decode
     * failure, which does show one; config is assigned only when decoding succeeds.
     */
    suspend fun importConfig(
        scaffoldProvider: ScaffoldProvider,
        config: MutableState<SettingsConfig?>
    ): SettingsConfig? {
        val file = FileKit.openFilePicker(
            type = FileKitType.File("json"),
        ) ?: return null

        val jsonString = file.readString()
        return try {
            // A file holding a JSON null fails here and reads as an invalid format.
            val loaded = xenJson.decodeFromString(SettingsConfig.serializer(), jsonString)
            config.value = loaded
            scaffoldProvider.showSnackbar("Configuration Loaded")
            loaded
        } catch (e: Exception) {
            scaffoldProvider.showSnackbar("Invalid Configuration Format")
            null
        }
    }

    /**
     * Writes the archive directly to the chosen path; when LogFileManager.path has no parent, an
     * empty source path is passed to the zipper.
     */
    suspend fun exportLogs(scaffoldProvider: ScaffoldProvider) {
        val file = FileKit.openFileSaver("terminal-gateway-log", "zip") ?: return
        zipFolderWithKorIO(
            sourceFolderPath = LogFileManager.path.parent?.toString().orEmpty(),
            zipFilePath = file.path
        )

        scaffoldProvider.showSnackbar("Logs Exported")
    }

    suspend fun exportLogs(
        scaffoldProvider: ScaffoldProvider,
        streamFileToPlatformPath: suspend (sourcePath: String, targetPath: String) -> Unit
    ) {
        val tempFileName = "terminal-gateway-log-temp.zip"
        val tempFilePath = getPlatformTempFilePath(tempFileName)
        val tempZipFile = localVfs(tempFilePath)

        try {
            val logDirectory = LogFileManager.path
            val sourceFolder = logDirectory.parent?.toString() ?: ""
            val destZipPath = tempZipFile.absolutePath

            // Zipping happens before the save dialog opens, so a zip failure never asks the user
            // for a destination.
            val zipSuccess = zipFolderWithKorIO(sourceFolder, destZipPath)

            if (zipSuccess) {
                val targetPlatformFile = FileKit.openFileSaver(
                    suggestedName = "terminal-gateway-log",
                    extension = "zip"
                )

                if (targetPlatformFile != null) {
                    // The copy itself is left to the caller, which receives the temporary zip's
                    // absolute path and the chosen target path.
                    streamFileToPlatformPath(tempZipFile.absolutePath, targetPlatformFile.path)
                    scaffoldProvider.showSnackbar("Logs Exported")
                }
            } else {
                scaffoldProvider.showSnackbar("Failed to zip log files internally.")
            }

        } catch (e: Exception) {
            scaffoldProvider.showSnackbar("Export Failed: ${e.message}")
        } finally {
            // Runs on every route: success, a cancelled dialog, a zip failure, or an exception
            // thrown by the copy function.
            tempZipFile.delete()
        }
    }
}

/**
 * Builds the whole archive in memory with createZipFromTree and writes it in one call on the IO
 * dispatcher. Any exception is printed and turned into false instead of being thrown.
 */
suspend fun zipFolderWithKorIO(sourceFolderPath: String, zipFilePath: String): Boolean {
  return withContext(Dispatchers.IO) { // Move to a suitable dispatcher
    try {
      // Use local virtual file system
      val sourceFolder = localVfs(sourceFolderPath)
      val zipFile = localVfs(zipFilePath)

      // Create the zip file from the tree
      zipFile.writeBytes(sourceFolder.createZipFromTree())

      println("KorIO: Zipping successful to $zipFilePath")
      true // Success
    } catch (e: Exception) {
      println("KorIO: Zipping failed with error: ${e.message}")
      e.printStackTrace()
      false // Failure
    }
  }
}

/**
 * Path of fileName in the platform's temporary directory.
 */
expect fun getPlatformTempFilePath(fileName: String): String
