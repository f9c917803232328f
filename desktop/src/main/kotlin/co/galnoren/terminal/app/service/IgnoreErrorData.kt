package co.galnoren.terminal.app.service

import co.galnoren.terminal.core.data.ErrorData

/** Error update callback that discards every update. */
internal object IgnoreErrorData : (ErrorData) -> Unit {
	/**
	 * Error updates passed here are neither stored nor logged.
	 */
	override fun invoke(error: ErrorData) {
	}
}
