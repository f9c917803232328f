/*
 * Adds a devices block to a lazy grid: a header item with a title, a connection-test button and an
 * add-device button, then either one DeviceItem per matching device or a single empty-state card.
 * The device list is filtered by the keyword before any device item is registered, and whether
 * that result is empty decides which branch runs. The header and the empty-state card take their
 * grid span from the caller's span lambda. User actions go back out through the callbacks. The
 * only work started here is the connection test, which is launched on a coroutine scope tied to
 * composition.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import co.galnoren.terminal.app.boxWindowSize
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.add_device
import co.galnoren.terminal.gatewayapp.generated.resources.devices
import co.galnoren.terminal.gatewayapp.generated.resources.no_devices_found_subtitle
import co.galnoren.terminal.gatewayapp.generated.resources.no_devices_found_title
import co.galnoren.terminal.gatewayapp.generated.resources.no_devices_message
import co.galnoren.terminal.gatewayapp.generated.resources.no_devices_yet_title
import co.galnoren.terminal.gatewayapp.generated.resources.refresh
import co.galnoren.terminal.gatewayapp.generated.resources.test_connection
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

/**
 * Runs as an extension on LazyGridScope while the grid builds its item list, so its body only
 * registers items; the composable lambdas inside run later, once per visible item.
 * isProviderAppAvailable defaults to false, so by default DeviceItem receives true as its fourth
 * argument.
 */
fun LazyGridScope.devicesSection(
    mode: ConnectionMode,
    keyword: String,
    devices: List<TerminalDevice>,
    isProviderAppAvailable: Boolean = false,
    span: LazyGridItemSpanScope.() -> GridItemSpan,
    onAddDevice: () -> Unit,
    onEditDevice: (device: TerminalDevice) -> Unit,
    onDeviceActiveChange: (TerminalDevice, Boolean) -> Unit
) {
    // The header item is registered whatever the filter result is, so both buttons stay reachable
    // even when no device card is shown.
    item(span = span) {
        BoxWithConstraints {
            val windowSize = boxWindowSize()
            // A Compact width class marks the narrow layout. Both header buttons then drop their
            // text labels and show only their 16dp icons, so the row fits a small width.
            val isXSmall = windowSize.widthSizeClass == WindowWidthSizeClass.Compact
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(Res.string.devices),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The scope is bound to this header item's place in composition, so a test
                    // still running is cancelled if the item leaves composition, for example when
                    // the lazy grid disposes it.
                    val coroutine = rememberCoroutineScope()

                    OutlinedButton(
                        modifier = Modifier.height(48.dp),
                        onClick = {
                            coroutine.launch {
                                // Launched rather than called directly because onClick is not a
                                // suspending context; no value returned from this call is read
                                // here.
                                TerminalH2H.testDevicesConnection()
                            }
                        },
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                        ),
                        border = BorderStroke(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.surfaceDim
                        )
                    ) {
                        Icon(
                            modifier = Modifier.size(16.dp),
                            imageVector = Icons.Default.Refresh,
                            contentDescription = stringResource(Res.string.refresh)
                        )
                        // On narrow widths the icon's contentDescription is the only label left
                        // for accessibility.
                        if (!isXSmall) {
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(stringResource(Res.string.test_connection))
                        }
                    }

                    // The background modifier paints the brush, clipped to the default button
                    // shape, behind the button. The container colour is transparent so that fill
                    // shows through. The 48dp height matches the outlined button beside it, so the
                    // row stays even.
                    Button(
                        modifier = Modifier
                            .background(
                                Brush.horizontalGradient(
                                    listOf(
                                        BrandColors.xBlue,
                                        BrandColors.xBlue,
                                        BrandColors.xBlue
                                    )
                                ),
                                shape = ButtonDefaults.shape
                            )
                            .height(48.dp),
                        onClick = onAddDevice,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent
                        ),
                        contentPadding = PaddingValues(
                            horizontal = 24.dp
                        )
                    ) {
                        Icon(
                            modifier = Modifier.size(16.dp),
                            imageVector = Icons.Default.Add,
                            contentDescription = stringResource(Res.string.add_device)
                        )
                        // Same narrow-width rule as the test button, so both buttons collapse
                        // together.
                        if (!isXSmall) {
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(stringResource(Res.string.add_device))
                        }
                    }
                }
            }
        }
    }

    // A device matches when its id or IP address contains the keyword, ignoring case
    val filteredDevices =
        devices.filter { (id, ipAddress) -> listOf(id, ipAddress).any { it.contains(keyword, ignoreCase = true) } }
    // With an empty keyword, contains is true for every string, so every device passes the filter.
    // This branch is therefore reached only when the list itself is empty or when a non-empty
    // keyword matched nothing.
    if (filteredDevices.isEmpty()) {
        item(span = span) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                ),
                elevation = CardDefaults.cardElevation(2.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Tells those two cases apart. For example, keyword "10.0" with three devices,
                    // none matching, gives true and a not-found message. An empty list gives false
                    // even while a keyword is typed, since there was nothing to search, so the
                    // user sees the first-device prompt instead.
                    val hasKeyword = keyword.isNotEmpty() && devices.isNotEmpty()

                    Icon(
                        modifier = Modifier.size(48.dp),
                        imageVector = Icons.Outlined.Dns,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        text = if (hasKeyword) stringResource(Res.string.no_devices_found_title) else stringResource(
                            Res.string.no_devices_yet_title
                        ),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // In the not-found case the keyword is passed as a format argument, so the
                    // subtitle can repeat the search text back to the user.
                    Text(
                        text = if (hasKeyword) stringResource(
                            Res.string.no_devices_found_subtitle,
                            keyword
                        ) else stringResource(Res.string.no_devices_message),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // The inline add button appears only when no devices exist. In the not-found
                    // case the user is expected to change the keyword, and the header's add button
                    // is still available.
                    if (!hasKeyword) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Button(onClick = onAddDevice) {
                            Icon(
                                modifier = Modifier.size(16.dp),
                                imageVector = Icons.Default.Add,
                                contentDescription = null
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(stringResource(Res.string.add_device))
                        }
                    }
                }
            }
        }
    } else {
        // No key is passed, so each item's identity follows its position in filteredDevices. A
        // change in the keyword can move a different device into a slot that already holds
        // per-item state.
        items(filteredDevices) { device ->
            DeviceItem(mode, device, { onEditDevice(device) }, !isProviderAppAvailable) {
                onDeviceActiveChange(device, it)
            }
        }
    }
}
