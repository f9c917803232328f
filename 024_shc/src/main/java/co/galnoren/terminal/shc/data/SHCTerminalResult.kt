package co.galnoren.terminal.shc.data

import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.prettyJson

fun SHCTerminalResult.toRaw(): String {
    return prettyJson.encodeToString(this)
}

fun TerminalResult.toRaw(): String {
    return prettyJson.encodeToString(this)
}

/**
 * Only Status.SUCCESS counts as success; every other status returns false.
 */
fun TerminalResult.isSuccess(): Boolean {
    return if (status == Status.SUCCESS) {
        true
    } else {
        false
    }
}
