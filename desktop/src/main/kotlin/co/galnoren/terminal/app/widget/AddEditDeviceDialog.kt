/*
 * Shows a modal dialog for entering a device ID and, optionally, an IP address, which adds a new
 * device or edits an existing one depending on whether a device is passed in. The text fields hold
 * their own local state, seeded from the device, and the typed values leave the dialog only
 * through onSave when the primary button is pressed. Cancel and dismissal go to onDismissRequest,
 * and in edit mode an extra delete button calls onDeleteRequest. Compact window widths shorten the
 * delete and save labels.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.app.windowSizeClass
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.add_device
import co.galnoren.terminal.gatewayapp.generated.resources.cancel
import co.galnoren.terminal.gatewayapp.generated.resources.delete
import co.galnoren.terminal.gatewayapp.generated.resources.delete_device
import co.galnoren.terminal.gatewayapp.generated.resources.device_id
import co.galnoren.terminal.gatewayapp.generated.resources.edit_device
import co.galnoren.terminal.gatewayapp.generated.resources.ip_address
import co.galnoren.terminal.gatewayapp.generated.resources.save
import co.galnoren.terminal.gatewayapp.generated.resources.save_changes
import co.galnoren.terminal.h2h.data.TerminalDevice
import org.jetbrains.compose.resources.stringResource

@Composable
fun AddEditDeviceDialog(
    device: TerminalDevice?,
    needIPAddress: Boolean = true,
    onDismissRequest: () -> Unit,
    onSave: (String, String) -> Unit,
    onDeleteRequest: () -> Unit
) {
    // The state is created without a key, so the device's values are read only on first
    // composition; passing a different device to a dialog that is already showing does not reset
    // the fields.
    var deviceIdInput by remember { mutableStateOf(device?.id ?: "") }
    var ipAddressInput by remember { mutableStateOf(device?.ipAddress ?: "") }
    // This flag only picks between short and long button labels.
    val isCompact = windowSizeClass().widthSizeClass == WindowWidthSizeClass.Compact
    val isEditing = device != null

    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (isEditing) {
                    TextButton(
                        onClick = onDeleteRequest,
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                    ) {
                        // Compact widths use the short label (delete), and wider windows use the
                        // long one (delete device).
                        Text(if (isCompact) stringResource(Res.string.delete) else stringResource(Res.string.delete_device))
                    }
                }

                TextButton(onClick = onDismissRequest) {
                    Text(stringResource(Res.string.cancel))
                }

                // The typed strings are passed to onSave exactly as entered, without trimming.
                Button(
                    onClick = { onSave(deviceIdInput, ipAddressInput) },
                    enabled = deviceIdInput.isNotBlank() && (ipAddressInput.isNotBlank() || !needIPAddress),
                    colors = ButtonDefaults.buttonColors(containerColor = BrandColors.xBlue),
                ) {
                    Text(
                        when {
                            // Compact edit mode shows the short save label, wider edit mode shows
                            // save changes, and add mode always shows add device.
                            isEditing -> if (isCompact) stringResource(Res.string.save) else stringResource(Res.string.save_changes)
                            else -> stringResource(Res.string.add_device)
                        }
                    )
                }
            }
        },
        title = {
            Text(
                text = when {
                    // The title follows the same rule as the save button: a null device means
                    // adding.
                    isEditing -> stringResource(Res.string.edit_device)
                    else -> stringResource(Res.string.add_device)
                },
                fontWeight = FontWeight.SemiBold
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                CustomTextField(
                    value = deviceIdInput,
                    onValueChange = { deviceIdInput = it },
                    label = stringResource(Res.string.device_id),
                    leadingIcon = Icons.Default.Devices
                )
                // When the IP field is hidden, ipAddressInput still holds the device's existing
                // address (or an empty string for a new device), and that value is still passed to
                // onSave.
                if (needIPAddress)
                    IpAddressInput(
                        value = ipAddressInput,
                        onValueChange = { ipAddressInput = it },
                        label = stringResource(Res.string.ip_address),
                        leadingIcon = Icons.Default.Link,
                        supportingText = { Text("192.168.1.100") }
                    )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface
    )
}
