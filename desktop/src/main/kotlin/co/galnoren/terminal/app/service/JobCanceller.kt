package co.galnoren.terminal.app.service

import kotlinx.coroutines.Job

/**
 * Cancels [job] when invoked, whatever the cause.
 */
internal class JobCanceller(private val job: Job): (Throwable?) -> Unit {
	/**
	 * The cause is never checked, so a null cause also cancels the job.
	 */
	override fun invoke(cause: Throwable?) {
		job.cancel()
	}
}
