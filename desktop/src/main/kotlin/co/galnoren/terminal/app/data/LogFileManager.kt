/*
 * Mirrors xen-log.log from the log directory into a state flow. startListenToLog must run first;
 * setLogPath then makes each logged entry re-read the whole file and emit every line, and
 * clearLogFile truncates then emits.
 */
package co.galnoren.terminal.app.data

import co.galnoren.terminal.core.util.XLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.io.files.Path
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

object LogFileManager {
  var path: Path = Path("")
  var stateFlow: MutableStateFlow<List<String>>? = null

  /**
   * Each call replaces the flow, so earlier returned flows stop updating.
   */
  fun startListenToLog(): MutableStateFlow<List<String>> {
    val internalStateFlow = MutableStateFlow<List<String>>(emptyList())
    this.stateFlow = internalStateFlow
    return internalStateFlow
  }

  fun stopListenToLog() {
    this.stateFlow = null
  }

  fun readLogFile(): List<String> {
    // With no flow installed, the file is not read and an empty list is returned.
    val stateFlow = this.stateFlow ?: return emptyList()
    val lines = mutableListOf<String>()
    val path = path.toString().toPath()
    val logPath = path.resolve("xen-log.log")

    if (!FileSystem.SYSTEM.exists(logPath)) {
      XLogger.info("Log file not found.")
      return emptyList()
    }

    val fileSource = FileSystem.SYSTEM.source(logPath)
    fileSource.buffer().use { bufferedSource ->
      var line: String?
      while (bufferedSource.readUtf8Line()
          .also { line = it } != null
      ) {
        line?.let { lines.add(it) }
      }
    }
    fileSource.close()

    // Emits the whole file; an equal list won't notify collectors.
    stateFlow.tryEmit(lines)
    return lines
  }

  fun setLogPath(logDirectory: Path) {
    this.path = logDirectory

    // Re-read the log file whenever a new entry is written.
    XLogger.logToFile(this.path) { _, _, _, _ ->
      readLogFile()
    }
  }

  fun clearLogFile() {
    val path = path.toString().toPath()
    // Empties xen-log.log in place; the logger keeps appending to the same file.
    val logPath = path.resolve("xen-log.log")
    if (FileSystem.SYSTEM.exists(logPath)) {
      FileSystem.SYSTEM.write(logPath) {}
    }
    readLogFile()
  }
}
