package co.galnoren.terminal.core.exception

import kotlin.coroutines.cancellation.CancellationException

/** Cancels an action so that it is checked with the terminal and, if the terminal has no record, run again. */
class RetryCancellationException(message: String? = null) : CancellationException(message)

/** Cancels a job for good: its completion handlers do not relaunch it. */
class ForceCancelException(message: String? = null) : CancellationException(message)
