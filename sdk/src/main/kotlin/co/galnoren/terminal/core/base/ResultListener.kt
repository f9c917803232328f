package co.galnoren.terminal.core.base

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.data.TerminalResult

/**
 * Delivers the result of a provider's SDK call or its error data, either of which may be null.
 */
interface ResultListener {
    operator fun invoke(data: TerminalResult?, error: ErrorData?)
}
