/*
 * Runs a command through TerminalH2H and passes the outcome to a suspended caller's continuation
 * instead of returning it.
 */
package co.galnoren.terminal.app.service

import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.h2h.TerminalH2H
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Call via [TerminalH2H] to process [actionCommand].
 *
 * Any exception is logged and reported as [ErrorCode.INTERNAL_SERVER_ERROR].
 */
internal suspend fun executeCommand(
	actionCommand: Command,
	isSimulation: Boolean,
	continuation: CancellableContinuation<Result<TerminalResult>?>
) {
	// The try is an expression, so whichever branch finishes supplies the value that is resumed.
	val result = try {
		TerminalH2H.execute(
			actionCommand,
			isSimulation,
			IgnoreErrorData
		)
	} catch (e: Exception) {
		XLogger.error(e)
		ErrorCode.INTERNAL_SERVER_ERROR.toResult()
	}
	// The success path and the caught-exception path both reach this resume.
	continuation.resume(result)
}
