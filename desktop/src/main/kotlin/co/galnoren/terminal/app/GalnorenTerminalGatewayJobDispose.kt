/*
 * Effect cleanup that cancels whatever job the shared reference holds when it is disposed. A null
 * reference does nothing.
 */
package co.galnoren.terminal.app

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal class GalnorenTerminalGatewayJobDispose(
    private val jobRef: Ref.ObjectRef<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        jobRef.element?.cancel()
    }
}
