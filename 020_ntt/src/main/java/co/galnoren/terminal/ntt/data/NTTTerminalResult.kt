package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.util.prettyJson
import kotlinx.serialization.encodeToString

/** Return a prettyJson encoded string for [NTTTerminalResult] type */
internal fun NTTTerminalResult.toRaw(): String {
    // Formatting follows the shared prettyJson settings, as in the TerminalResult overload below.
    return prettyJson.encodeToString(this)
}

/** Return a prettyJson encoded string for [TerminalResult] type */
internal fun TerminalResult.toRaw(): String {
    return prettyJson.encodeToString(this)
}

/**
 * Only Status.SUCCESS counts as success. Any other status returns false.
 */
internal fun TerminalResult.isSuccess(): Boolean {
    return status == Status.SUCCESS
}
