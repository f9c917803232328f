package co.galnoren.terminal.core.util

import co.galnoren.terminal.core.exception.RetryCancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A running terminal action. The block starts at once on the IO dispatcher; [onFinish] runs when it
 * ends, however it ends. When the block throws [RetryCancellationException], [onRefresh] is asked:
 * true runs the block again, anything else ends the job. [cancel] stops the block and, for a
 * cancelable provider, runs [onCancel].
 * Built without a block (`ActionJob()`), it only carries the verification state.
 */
class ActionJob(
    private val onCancel: suspend () -> Unit = {},
    private val onFinish: suspend () -> Unit = {},
    private val onRefresh: suspend () -> Boolean? = { null },
    private val cancelable: Boolean = true,
    block: (suspend ActionJob.() -> Unit)? = null,
) {
    /** Set once the cloud has verified this action, so a retry is not verified again. */
    var isVerified: Boolean = false

    private val job: Job? = block?.let {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                while (true) {
                    try {
                        it(this@ActionJob)
                        break
                    } catch (e: RetryCancellationException) {
                        if (onRefresh() != true) break
                    }
                }
            } finally {
                withContext(NonCancellable) { onFinish() }
            }
        }
    }

    val isActive: Boolean
        get() = job?.isActive == true

    /** Suspends until the block and its cleanup have finished. */
    suspend fun join() {
        job?.join()
    }

    fun cancel() {
        job?.cancel()
        if (cancelable) {
            CoroutineScope(Dispatchers.IO).launch { onCancel() }
        }
    }
}
