/*
 * Draws a labeled, pill-shaped card that shows whether a named process is running, with optional
 * stop and start/restart buttons. The single isRunning flag drives every visual choice: card fill
 * and border colors, indicator state, status text, and the icon and description of the
 * start/restart button. Callers pass callbacks to act on the process, and a null callback hides
 * its button. The bottomContent slot lets callers place extra content under the status line.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.galnoren.terminal.app.ActiveIndicator
import co.galnoren.terminal.app.IndicatorState

/**
 * onRestart has no default value, so every caller must pass it explicitly, even when passing null
 * to hide the button.
 */
@Composable
fun ProcessStatusView(
    label: String,
    name: String,
    isRunning: Boolean,
    modifier: Modifier = Modifier,
    onStop: (() -> Unit)? = null,
    onRestart: (() -> Unit)?,
    bottomContent: @Composable () -> Unit = {},
) {
    Column(modifier) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
        )
        // RoundedCornerShape(100) sets every corner to 100 percent, which gives the pill outline.
        // A running process gets a pale green fill and a dark green border; a stopped one gets a
        // pale red fill and a red border.
        Card(
            modifier = Modifier.padding(vertical = 8.dp),
            shape = RoundedCornerShape(100),
            colors = CardDefaults.cardColors().copy(
                containerColor = if (isRunning) Color(0xFFF3FDFA) else Color(0xFFFEF2F2),
            ),
            border = BorderStroke(1.dp, if (isRunning) Color(0xFF007C5C) else Color(0xFFEF4444)),
        ) {
            Column(
                Modifier
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                // Min intrinsic height fixes the row at its content's height, so the
                // VerticalDivider spans that height instead of stretching without bound.
                Row(
                    Modifier.height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only two indicator states are used: running maps to ACTIVE, and anything
                    // else maps to UNREACHABLE.
                    ActiveIndicator(if (isRunning) IndicatorState.ACTIVE else IndicatorState.UNREACHABLE)
                    Spacer(Modifier.width(8.dp))
                    Column(horizontalAlignment = Alignment.Start) {
                        Box(Modifier.padding(bottom = 2.dp), contentAlignment = Alignment.TopStart) {
                            // For name "Server", this shows "Server Running" or "Server Stopped".
                            if (isRunning) {
                                Text(
                                    "$name Running",
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontWeight = FontWeight.Medium,
                                )
                            } else {
                                Text(
                                    "$name Stopped",
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                        // The caller's slot sits in the same column directly under the status
                        // text. By default it is empty and adds nothing.
                        bottomContent()
                    }
                    Spacer(Modifier.width(8.dp))
                    VerticalDivider()
                    Spacer(Modifier.width(8.dp))

                    // The stop button needs both conditions. A stopped process never shows it,
                    // even when onStop is given.
                    if (isRunning && onStop != null) {
                        AppIconButton(
                            Icons.Filled.Stop,
                            "Stop $name",
                            size = 24.dp,
                            colors = IconButtonDefaults.filledIconButtonColors().copy(containerColor = Color.Red),
                            onClick = { onStop() },
                        )
                        // The gap is added only together with the stop button, so the restart
                        // button has no stray leading space when the stop button is absent.
                        Spacer(Modifier.width(4.dp))
                    }
                    // One button serves both roles and always calls onRestart. When running, it
                    // shows Replay with "Restart <name>"; when stopped, it shows PlayArrow with
                    // "Start <name>".
                    if (onRestart != null) {
                        AppIconButton(
                            if (isRunning) Icons.Filled.Replay else Icons.Filled.PlayArrow,
                            if (isRunning) "Restart $name" else "Start $name",
                            size = 24.dp,
                            onClick = { onRestart() },
                            colors = IconButtonDefaults.filledIconButtonColors(),
                        )
                    }
                }
            }
        }
    }
}
