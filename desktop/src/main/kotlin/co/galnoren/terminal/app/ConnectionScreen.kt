/*
 * Shows a settings screen where the user chooses between host-to-host and client-to-client
 * connection modes and, in client-to-client mode, edits a port. ConnectionScreen wraps the content
 * in a scaffold whose back button pops the navigation stack. ConnectionContent seeds local Compose
 * state from the SettingsConfigManager and writes each accepted change straight back to it. The
 * manager therefore supplies the starting values and receives every edit, while the local state
 * only drives recomposition.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.SettingsEthernet
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import co.galnoren.terminal.app.data.C2CServer
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.widget.CustomTextField

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectionScreen(navController: NavController, settingsConfigManager: SettingsConfigManager) {
    // The padding from Scaffold is applied to the Box so the content starts below the top bar
    // instead of under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = "Gateway App") },
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() }
                    ) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                }
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier.padding(paddingValues), contentAlignment = Alignment.TopStart) {
            ConnectionContent(settingsConfigManager)
        }
    }
}

@Composable
fun ConnectionContent(configState: SettingsConfigManager) {
    // These remember calls take no keys, so values are read from the manager only on first
    // composition; later changes made to the manager elsewhere do not appear until this composable
    // re-enters composition.
    var connectionType by remember { mutableStateOf(configState.connectionMode) }
    // The port is kept as text so the field can hold input that isn't a number, such as "" or
    // "80a", without it being written back.
    var port by remember { mutableStateOf(configState.clientToClient.port.toString()) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Connection Type",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(text = "Host to Host")
            // The weighted spacer takes the row's leftover width, pushing the switch and the
            // right-hand label to the far edge.
            Spacer(Modifier.weight(1f))
            // On means client-to-client and off means host-to-host. Both the local state and the
            // manager are set in one callback, so the port field appears at once and the mode is
            // stored.
            Switch(
                checked = connectionType == ConnectionMode.CLIENT_TO_CLIENT,
                onCheckedChange = {
                    connectionType = if (it) ConnectionMode.CLIENT_TO_CLIENT else ConnectionMode.HOST_TO_HOST
                    configState.connectionMode = connectionType
                }
            )
            Spacer(Modifier.width(16.dp))
            Text(text = "Client to Client")
        }
        // Switching back to host-to-host hides the field, but the port text and the last stored
        // C2CServer are both kept.
        if (connectionType == ConnectionMode.CLIENT_TO_CLIENT) {
            // Every keystroke that parses as a number is stored in configState.clientToClient,
            // the port the local server binds on its next restart.
            CustomTextField(
                value = port,
                onValueChange = {
                    port = it
                    it.toIntOrNull()?.let { value -> configState.clientToClient = C2CServer(value) }
                },
                label = "Port",
                leadingIcon = Icons.Default.SettingsEthernet,
            )
        }
    }
}
