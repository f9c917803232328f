/*
 * Shows a screen for editing the live and test API keys. ApiKeyScreen puts ApiKeyContent in a card
 * under a top bar, and both the back button and Save pop the navigation back stack. ApiKeyContent
 * copies both keys from SettingsConfigManager into local Compose state, lets the user edit them,
 * and writes them back only when Save is pressed. isTestMode decides which fields appear: true
 * shows only the test key, false only the live key, and null shows both.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.navigation.NavHostController
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.app.widget.CustomTextField

/**
 * Passes fill = false so the content wraps its fields inside the card instead of filling the
 * window; that also drops the inner heading, since the top bar already shows the title.
 */
@Composable
fun ApiKeyScreen(
    navController: NavHostController,
    configState: SettingsConfigManager,
    isTestMode: Boolean? = null,
) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column {
            TopAppBar(
                title = { Text("API Keys") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Back")
                    }
                },
            )
            ApiKeyContent(
                configState = configState,
                fill = false,
                isTestMode = isTestMode,
                onSave = { navController.popBackStack() },
            )
        }
    }
}

@Composable
fun ApiKeyContent(
    configState: SettingsConfigManager,
    fill: Boolean = true,
    isTestMode: Boolean? = null,
    onSave: () -> Unit,
) {
    // remember seeds these from configState only on first composition, so later changes made
    // elsewhere are not reflected here, and edits stay local until Save.
    var testApiKey by remember { mutableStateOf(configState.testApiKey) }
    var liveApiKey by remember { mutableStateOf(configState.apiKey) }

    Column(
        modifier = Modifier.then(if (fill) Modifier.fillMaxSize() else Modifier).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (fill) {
            Text(
                text = "API Keys",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // With no mode given, both keys are shown
        if (isTestMode ?: true) {
            CustomTextField(
                value = testApiKey,
                onValueChange = { testApiKey = it },
                label = "Test API Key",
                leadingIcon = Icons.Default.VpnKey,
                singleLine = true,
            )
        }

        // The live field shows when isTestMode is false or null, and is hidden only when it is
        // true.
        if (!(isTestMode ?: false)) {
            CustomTextField(
                value = liveApiKey,
                onValueChange = { liveApiKey = it },
                label = "Live API Key",
                leadingIcon = Icons.Default.VpnKey,
                singleLine = true,
            )
        }

        // With fill = false the spacer takes at most its share of leftover height, which pushes
        // Save toward the bottom when the column fills its space.
        Spacer(modifier = Modifier.weight(1f, fill = false))

        // Both keys are always written back, even when one field is hidden; the hidden key still
        // holds the value it was loaded with, so it is stored unchanged.
        Button(
            onClick = {
                configState.apiKey = liveApiKey
                configState.testApiKey = testApiKey
                onSave()
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = BrandColors.xBlue),
        ) {
            Text("Save")
        }
    }
}
