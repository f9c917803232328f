package co.galnoren.terminal.app.utils

import korlibs.io.file.std.createZipFromTreeTo
import korlibs.io.file.std.localVfs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Never throws: any Exception while zipping is printed and swallowed, and the caller only sees
 * false, so the Boolean result must be checked.
 */
suspend fun zipFolderWithKorIO(sourceFolderPath: String, zipFilePath: String): Boolean {
  return withContext(Dispatchers.IO) { // Move to a suitable dispatcher
    try {
      // Use local virtual file system
      val sourceFolder = localVfs(sourceFolderPath)
      val zipFile = localVfs(zipFilePath)

      // Create the zip file from the tree
      sourceFolder.createZipFromTreeTo(zipFile)

      println("KorIO: Zipping successful to $zipFilePath")
      true // Success
    } catch (e: Exception) {
      println("KorIO: Zipping failed with error: ${e.message}")
      e.printStackTrace()
      false // Failure
    }
  }
}
