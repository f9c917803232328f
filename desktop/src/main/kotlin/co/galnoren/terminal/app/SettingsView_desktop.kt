package co.galnoren.terminal.app

import androidx.compose.runtime.Composable

/**
 * The desktop actual renders nothing, so no overlay item appears in settings.
 */
@Composable
actual fun SystemOverlaySettingsItem() {
    // System Alert Window Settings not available for desktop
}
