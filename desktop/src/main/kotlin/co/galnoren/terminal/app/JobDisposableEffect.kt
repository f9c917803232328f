package co.galnoren.terminal.app

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * Cancels the referenced job when disposed
 *
 * @property jobRef Ref.ObjectRef<Job?> Reference to Job
 */
class JobDisposableEffect(
    private val jobRef: Ref.ObjectRef<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        // The ref is read at disposal, so the last stored job is cancelled. Null cancels nothing.
        jobRef.element?.cancel()
    }
}
