/*
 * Renders one terminal device as a card whose status label, icon tint, container color and corner
 * dot all come from the device's observed connection state, its priority and its active flag.
 * BoxWithConstraints supplies the available width, which selects one of three action layouts:
 * outlined buttons at 630dp and wider, compact icon buttons from 490dp up to 630dp, and a separate
 * bottom action row below 490dp. The switch and the edit button report upward through
 * onActiveChange and onEdit. Restart calls TerminalH2H.restart with the device id directly, with
 * no callback. haveIPAddress decides whether the status badge shares the title row or takes the
 * second line.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.device
import co.galnoren.terminal.gatewayapp.generated.resources.edc_ip_label
import co.galnoren.terminal.gatewayapp.generated.resources.status_connecting
import co.galnoren.terminal.gatewayapp.generated.resources.status_disabled
import co.galnoren.terminal.gatewayapp.generated.resources.status_online
import co.galnoren.terminal.gatewayapp.generated.resources.status_processing
import co.galnoren.terminal.gatewayapp.generated.resources.status_unknown
import co.galnoren.terminal.gatewayapp.generated.resources.status_unreachable
import co.galnoren.terminal.gatewayapp.generated.resources.terminal_id_label
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice

import org.jetbrains.compose.resources.stringResource

/**
 * The function does not change the device itself; activation and editing go through the two
 * callbacks. mode only decides whether restart controls appear, and haveIPAddress only decides
 * whether the IP line is shown.
 */
@Composable
fun DeviceItem(
    mode: ConnectionMode,
    device: TerminalDevice,
    onEdit: () -> Unit,
    haveIPAddress: Boolean,
    onActiveChange: (Boolean) -> Unit
) {
    BoxWithConstraints {
        // Both thresholds read the same constraint, and isXS implies isSmall. For example, 700dp
        // gives neither flag and uses outlined buttons, 550dp gives isSmall only and uses compact
        // icon buttons in the top row, and 400dp gives both flags, which moves every action to the
        // bottom row.
        val isSmall = maxWidth < 630.dp
        val isXS = maxWidth < 490.dp
        // The no-argument collectAsState works on a StateFlow, so the current state is read at
        // once, and each new value recomposes this scope and recomputes the status mapping below.
        val connectionState by device.state.collectAsState()
        // This runs on every recomposition of the scope, not only when the state changes, so a
        // width change alone also produces a log line.
        XLogger.debug("[Ping] connectionState $device $connectionState")
        // Each branch yields a label paired with a (content color, container color) pair, and the
        // declaration destructures the outer pair. CONNECTED maps to the processing label in
        // amber, and a disconnected device is not automatically shown as an error.
        val (statusText, statusColors) = when(connectionState) {
            ConnectionState.CONNECTED -> Res.string.status_processing.let { stringResource(it) } to (BrandColors.xAmber to BrandColors.xAmberContainer)
            // Int.MAX_VALUE in priority overrides the plain DISCONNECTED reading. A device with
            // priority Int.MAX_VALUE shows the unreachable label in error colors, while one with
            // priority 3 shows the online label in emerald.
            ConnectionState.DISCONNECTED -> if (device.priority == Int.MAX_VALUE) Res.string.status_unreachable.let { stringResource(it) } to (MaterialTheme.colorScheme.error to MaterialTheme.colorScheme.errorContainer) else Res.string.status_online.let { stringResource(it) } to (BrandColors.xEmerald to BrandColors.xEmeraldContainer)
            ConnectionState.CONNECTING -> Res.string.status_connecting.let { stringResource(it) } to (MaterialTheme.colorScheme.onBackground.copy(alpha = .6f) to MaterialTheme.colorScheme.background)
            // The else branch below applies the same priority rule first. After that, an active
            // device falls back to the unknown label and an inactive one to the disabled label,
            // both in dimmed onBackground colors.
            ConnectionState.UNREACHABLE -> Res.string.status_unreachable.let { stringResource(it) } to (MaterialTheme.colorScheme.error to MaterialTheme.colorScheme.errorContainer)
            else -> if (device.priority == Int.MAX_VALUE) Res.string.status_unreachable.let { stringResource(it) } to (MaterialTheme.colorScheme.error to MaterialTheme.colorScheme.errorContainer) else if (device.active) Res.string.status_unknown.let { stringResource(it) } to (MaterialTheme.colorScheme.onBackground.copy(alpha = .6f) to MaterialTheme.colorScheme.background) else Res.string.status_disabled.let { stringResource(it) } to (MaterialTheme.colorScheme.onBackground.copy(alpha = .6f) to MaterialTheme.colorScheme.background)
        }
        // statusColor tints the icon, the spinner, the dot and the badge text.
        // statusContainerColor fills the icon tile and the badge background.
        val statusColor = statusColors.first
        val statusContainerColor = statusColors.second
        // The card background changes with the active flag as well, so an inactive device looks
        // dimmed whatever its connection state.
        val backgroundColor = if (device.active) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceDim

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = backgroundColor
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            // Giving the column IntrinsicSize.Max height lets the nested rows measure against the
            // tallest child, so the switch and the buttons stay centered with the text block.
            Column(
                modifier = Modifier.height(IntrinsicSize.Max).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Top),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The outer Box stacks the dot over the 40dp tile. Because the dot's offset
                    // pushes it 4dp past the top-right corner, it can draw outside the tile
                    // bounds.
                    Box(contentAlignment = Alignment.TopStart) {
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(statusContainerColor)
                                .border(1.dp, statusContainerColor.copy(alpha = 0.5f), RoundedCornerShape(12.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            // Only the CONNECTING state replaces the device icon with a spinner.
                            // Every other state shows the Dns icon in the status color.
                            if (connectionState == ConnectionState.CONNECTING) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = statusColor
                                )
                            } else {
                                Icon(
                                    Icons.Default.Dns,
                                    contentDescription = stringResource(Res.string.device),
                                    tint = statusColor
                                )
                            }
                        }

                        // Dot Indicator - pojok kanan atas
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = 4.dp, y = (-4).dp)
                                .size(12.dp)
                                .clip(CircleShape)
                                .background(statusColor)
                                .border(2.dp, Color.White, CircleShape)
                        )

                    }
                    // weight(1f) makes the text column take all leftover width, which pushes the
                    // action row to the trailing edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                text = stringResource(Res.string.terminal_id_label, device.id),
                                fontWeight = FontWeight.SemiBold
                            )
                            // Together with the branch below, this shows exactly one badge in
                            // either case. With an address, the badge sits beside the terminal id
                            // and the IP goes on the second line. Without one, the badge takes
                            // that line.
                            if (haveIPAddress) {
                                InfoBadge(statusText, statusContainerColor, statusColor)
                            }
                        }

                        if (haveIPAddress) {
                            Text(
                                text = stringResource(Res.string.edc_ip_label, device.ipAddress),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp
                            )
                        } else {
                            InfoBadge(statusText, statusContainerColor, statusColor)
                        }
                    }
                    Row(
                        modifier = Modifier.height(IntrinsicSize.Max),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The top-row actions are skipped at the XS width because the block at the
                        // end of the column renders the same controls in their own row.
                        if (!isXS) {
                            if (isSmall) {
                                // Providing Dp.Unspecified removes the minimum touch-target
                                // padding, so the switch and the icon buttons pack into the
                                // narrower width without being enlarged.
                                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                                    Switch(
                                        checked = device.active,
                                        onCheckedChange = onActiveChange,
                                    )
                                    if (mode == ConnectionMode.HOST_TO_HOST) {
                                        IconButton(
                                            onClick = { TerminalH2H.restart(device.id) },
                                            enabled = device.active
                                        ) {
                                            Icon(Icons.Default.RestartAlt, contentDescription = null)
                                        }
                                    }
                                    IconButton(
                                        onClick = onEdit
                                    ) {
                                        Icon(Icons.Default.Edit, contentDescription = null)
                                    }
                                }
                            } else {
                                // In the wide layout, the switch keeps the default minimum
                                // interactive size, and only its layout height is constrained.
                                Switch(
                                    checked = device.active,
                                    onCheckedChange = onActiveChange,
                                    modifier = Modifier.height(16.dp)
                                )
                                if (mode == ConnectionMode.HOST_TO_HOST) {
                                    // The outlined restart and edit buttons share the same colors
                                    // and the same surfaceVariant border, which keeps the pair
                                    // visually matched.
                                    OutlinedButton(
                                        onClick = { TerminalH2H.restart(device.id) },
                                        colors = ButtonDefaults.outlinedButtonColors(
                                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                                        ),
                                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.surfaceVariant),
                                        enabled = device.active
                                    ) { Icon(Icons.Default.RestartAlt, contentDescription = null) }
                                }
                                OutlinedButton(
                                    onClick = onEdit,
                                    colors = ButtonDefaults.outlinedButtonColors(
                                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                                    ),
                                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.surfaceVariant),
                                ) { Icon(Icons.Default.Edit, contentDescription = null) }
                            }
                        }
                    }
                }

                // At the XS width this row is the only place where actions appear, because the top
                // row renders nothing under the same flag.
                if (isXS) {
                    // Bottom action row
                    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                        Row(
                            modifier = Modifier.height(IntrinsicSize.Max).fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
                        ) {
                            // graphicsLayer scaling shrinks only the drawing, so the switch still
                            // takes its full unscaled layout space in the row.
                            Switch(
                                checked = device.active,
                                onCheckedChange = onActiveChange,
                                modifier = Modifier.graphicsLayer(scaleX = .8f, scaleY = .8f)
                            )

                            // Restart is offered only in HOST_TO_HOST mode, as in the wider layouts.
                            if (mode == ConnectionMode.HOST_TO_HOST) {
                                // Like the wider layouts, restart here is disabled for an inactive
                                // device and calls TerminalH2H.restart directly.
                                IconButton(
                                    onClick = { TerminalH2H.restart(device.id) },
                                    enabled = device.active
                                ) {
                                    Icon(Icons.Default.RestartAlt, contentDescription = null)
                                }
                            }

                            // Edit is never disabled, so an inactive device can still be opened
                            // for editing in every layout.
                            IconButton(
                                onClick = onEdit
                            ) {
                                Icon(Icons.Default.Edit, contentDescription = null)
                            }
                        }
                    }
                }
            }
        }
    }
}
