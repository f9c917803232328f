@file:JvmName("LogFileManagerKt")

package co.galnoren.terminal.app.data

import kotlinx.io.files.Path
import okio.FileSystem
import okio.Path.Companion.toPath

const val loggerPath = "galnoren/log"

/**
 * A creation failure is only printed, so the galnoren/log path under pathString is returned either
 * way.
 */
fun createAppDirectories(pathString: String): Path {
  val basePath = pathString.toPath()
  val directoryPath = basePath.resolve(loggerPath)

  try {
    FileSystem.SYSTEM.createDirectories(directoryPath)
    println("Successfully created directories at: $directoryPath")
  } catch (e: Exception) {
    println("Failed to create directories: ${e.message}")
  }

  return Path(directoryPath.toString())
}
