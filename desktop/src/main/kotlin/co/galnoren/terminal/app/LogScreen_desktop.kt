/*
 * Desktop version: hands composables a suspend function that copies a file from one local path to
 * another through korlibs' local virtual filesystem.
 */
package co.galnoren.terminal.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import korlibs.io.file.std.localVfs

@Composable
actual fun streamFileToPlatformPath(): suspend (filePath: String, targetFilePath: String) -> Unit {
    // remember keeps one lambda instance across recompositions.
    return remember<suspend (String, String) -> Unit> {
        { filePath, targetFilePath ->
            val sourceFile = localVfs(filePath)
            val targetFile = localVfs(targetFilePath)
            sourceFile.copyTo(targetFile)
        }
    }
}
