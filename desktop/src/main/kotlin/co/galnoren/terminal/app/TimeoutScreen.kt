/*
 * Provides a desktop Compose screen for editing the transaction timeout, in minutes, for each
 * timeout type. TimeoutScreen wraps TimeoutContent in a Scaffold with a top bar. Both the back
 * arrow and Save pop the navigation back stack. TimeoutContent copies the manager's
 * transactionTimeouts into a local observable map on first composition and edits only that copy as
 * the fields change. It writes the copy back to the manager only when Save is pressed, so leaving
 * with the back arrow discards the edits.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavController

import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.app.widget.CustomTextField
import co.galnoren.terminal.core.TimeoutType
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.card_timeout
import co.galnoren.terminal.gatewayapp.generated.resources.minutes
import co.galnoren.terminal.gatewayapp.generated.resources.qr_timeout
import co.galnoren.terminal.gatewayapp.generated.resources.back
import co.galnoren.terminal.gatewayapp.generated.resources.save
import co.galnoren.terminal.gatewayapp.generated.resources.save_changes
import co.galnoren.terminal.gatewayapp.generated.resources.transaction_timeout

import org.jetbrains.compose.resources.stringResource

/**
 * Screen for configuring timeout settings for different payment methods
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeoutScreen(
    navController: NavController,
    configState: SettingsConfigManager,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Res.string.transaction_timeout)) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                            contentDescription = "Back"
                        )
                    }
                }
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier.padding(paddingValues), contentAlignment = Alignment.TopStart) {
            // Saving and returning are one step here, because onSave runs right after the edited
            // map has been handed to configState.
            TimeoutContent(configState = configState, onSave = { navController.popBackStack() })
        }
    }
}

@Composable
fun TimeoutContent(configState: SettingsConfigManager, onSave: () -> Unit) {
    // The map is remembered without keys, so it is filled only once per composition. Later changes
    // to configState.transactionTimeouts are not picked up while this content stays on screen.
    val timeouts = remember {
        mutableStateMapOf<TimeoutType, Int>().apply { putAll(configState.transactionTimeouts) }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(Res.string.transaction_timeout),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )

        // Each enum entry gets one field, so the fields appear in declaration order.
        TimeoutType.entries.forEach { timeoutType ->
            val label = when (timeoutType) {
                TimeoutType.CARD -> stringResource(Res.string.card_timeout)
                TimeoutType.QR -> stringResource(Res.string.qr_timeout)
            }
            CustomTextField(
                value = timeouts[timeoutType]?.toString() ?: "",
                onValueChange = {
                    if (it.all(Char::isDigit)) {
                        it.toIntOrNull()?.let { value -> timeouts[timeoutType] = value }
                    }
                },
                label = label
                    .plus(" (${stringResource(Res.string.minutes)})"),
                trailingIcon = Icons.Default.Timer,
            )
        }

        // The Column fills the screen, so this weighted spacer takes up the leftover height and
        // pushes the Save button to the bottom.
        Spacer(modifier = Modifier.weight(1f))

        Button(
            onClick = {
                configState.transactionTimeouts = timeouts
                onSave()
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = BrandColors.xBlue),
        ) {
            Text(stringResource(Res.string.save))
        }
    }
}

@Composable
private fun TransactionTimeoutTitle() {
    Text(
        text = stringResource(Res.string.transaction_timeout),
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun TimeoutBackIcon() {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = stringResource(Res.string.back)
    )
}

@Composable
private fun RowScope.SaveChangesLabel() {
    Text(
        text = stringResource(Res.string.save_changes)
    )
}
