package co.galnoren.terminal.atom.data

import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.prettyJson
import kotlinx.serialization.encodeToString

internal fun AtomTerminalResult.toRaw(): String {
    return prettyJson.encodeToString(this)
}

internal fun TerminalResult.toRaw(): String {
    return prettyJson.encodeToString(this)
}

/**
 * Any status other than Status.SUCCESS returns false.
 */
fun TerminalResult.isSuccess(): Boolean {
    return status == Status.SUCCESS
}
