/*
 * Effect cleanup result for effects with nothing to release, since its dispose does nothing.
 */
package co.galnoren.terminal.app

import androidx.compose.runtime.DisposableEffectResult

internal class GalnorenTerminalGatewayNoOpDispose : DisposableEffectResult {
    override fun dispose() {}
}
