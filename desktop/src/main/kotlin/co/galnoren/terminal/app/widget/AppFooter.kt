package co.galnoren.terminal.app.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContent
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.util.XLogger

import kotlinx.coroutines.flow.flow

@Composable
fun AppFooter(configState: SettingsConfigManager) {
    // Used as the remember key, so a changed value builds a new flow, and collectAsState then
    // restarts collection on it.
    val isTestMode = configState.isTestMode
    // Re-run the health check whenever the test mode setting changes
    val isAlive by remember(isTestMode) {
        // Emits exactly once per flow instance, so there is no polling and the status stays fixed
        // until the key changes.
        flow {
            // Mapping any Exception to false lets the footer show the error color instead of
            // letting the failure escape the collector.
            val result = try {
                TerminalApp.healthCheck()
            } catch (e: Exception) {
                false
            }
            // Logs every completed check, including ones where an exception was turned into false.
            XLogger.debug("[Terminal API Service]  ${if (result) "Alive" else "Not Alive"}")
            emit(result)
        }
    }.collectAsState(null)

    // The row's modifiers add the bottom safe-content inset on top of the fixed 24dp vertical
    // padding, keeping the footer clear of system bars.
    Surface(
        color = Color.White.copy(alpha = 0.7f),
        shadowElevation = 4.dp,
        content = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 16.dp, vertical = 24.dp)
                    .windowInsetsPadding(WindowInsets.safeContent.only(WindowInsetsSides.Bottom)),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "\u00a9 2025 Acme \u2022 Terminal Gateway",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "Status:",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )

                    // There are three states: null while the check is pending, then the brand
                    // emerald for true or the theme error color for false.
                    val statusColor = when (isAlive) {
                        null -> null
                        true -> BrandColors.xEmerald
                        false -> MaterialTheme.colorScheme.error
                    }

                    // The null case falls back to BrandColors.xIdle through the elvis operator, so
                    // the 8dp dot is always drawn.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(statusColor ?: BrandColors.xIdle)
                    )
                }
            }
        }
    )
}
