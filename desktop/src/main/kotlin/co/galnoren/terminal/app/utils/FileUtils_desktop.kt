package co.galnoren.terminal.app.utils

import java.io.File

actual fun getPlatformTempFilePath(fileName: String): String {
    // Place the file in the system temp directory
    val tempDir = System.getProperty("java.io.tmpdir")
    // The same fileName always resolves to the same path inside the shared temp directory.
    return File(tempDir, fileName).absolutePath
}
