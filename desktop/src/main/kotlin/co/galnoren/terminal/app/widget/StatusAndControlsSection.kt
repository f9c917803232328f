/*
 * Renders the gateway dashboard's status area: a card showing the connection mode, whether the
 * service is running, the API key's auth state, and controls for test mode, logs and restart, plus
 * a help card on wide layouts. StatusAndControlsSection picks a row or column layout from the
 * available width and passes that choice into StatusCard as isExpanded. StatusCard reads settings
 * from SettingsConfigManager and live state from Server or TerminalH2H flows. Test-mode changes go
 * through a confirmation dialog kept in local state, and both restart buttons call restart(),
 * which dispatches by connection mode.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import co.galnoren.terminal.app.boxWindowSize
import co.galnoren.terminal.app.useCopyToClipboard
import co.galnoren.terminal.app.windowSizeClass
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.service.Server
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.api_key_missing
import co.galnoren.terminal.gatewayapp.generated.resources.auth
import co.galnoren.terminal.gatewayapp.generated.resources.client_to_client
import co.galnoren.terminal.gatewayapp.generated.resources.confirm_live_mode_switch_message
import co.galnoren.terminal.gatewayapp.generated.resources.confirm_live_mode_switch_title
import co.galnoren.terminal.gatewayapp.generated.resources.confirm_test_mode_switch_message
import co.galnoren.terminal.gatewayapp.generated.resources.confirm_test_mode_switch_title
import co.galnoren.terminal.gatewayapp.generated.resources.gateway
import co.galnoren.terminal.gatewayapp.generated.resources.host_to_host
import co.galnoren.terminal.gatewayapp.generated.resources.invalid_api_key
import co.galnoren.terminal.gatewayapp.generated.resources.invalid_terminal_id_error
import co.galnoren.terminal.gatewayapp.generated.resources.restart_n
import co.galnoren.terminal.gatewayapp.generated.resources.server
import co.galnoren.terminal.gatewayapp.generated.resources.service
import co.galnoren.terminal.gatewayapp.generated.resources.service_running
import co.galnoren.terminal.gatewayapp.generated.resources.service_stopped
import co.galnoren.terminal.gatewayapp.generated.resources.signed_and_validated
import co.galnoren.terminal.gatewayapp.generated.resources.test_mode
import co.galnoren.terminal.h2h.TerminalH2H

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

/**
 * Restarts whichever backend matches the connection mode read at click time: in client-to-client
 * mode Server.restart runs inside a coroutine launched on the given scope, and in any other mode
 * TerminalH2H.restart is called directly on the caller's thread. If the mode changes before the
 * click, the other backend is restarted.
 */
fun restart(scope: CoroutineScope, configState: SettingsConfigManager) {
    if (configState.connectionMode == ConnectionMode.CLIENT_TO_CLIENT) {
        // launch returns at once, so the click handler does not wait for the server restart to
        // finish; the coroutine lives only as long as the passed scope.
        scope.launch {
            Server.restart()
        }
    } else {
        TerminalH2H.restart()
    }
}

/**
 * Chooses the outer layout by classifying the width of this BoxWithConstraints through
 * boxWindowSize; only the Expanded width class gets the side-by-side layout, and every other class
 * gets the stacked one.
 */
@Composable
fun StatusAndControlsSection(
    navController: NavHostController,
    configState: SettingsConfigManager,
    onShowLogs: () -> Unit,
) {
    BoxWithConstraints {
        if (this.boxWindowSize().widthSizeClass == WindowWidthSizeClass.Expanded) {
            // Side by side: Status card takes more width, Quick Tips on the right
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The 2f and 1f weights split the width left after the 16dp gap into two thirds
                // and one third, so a 916dp row gives 600dp to the status card and 300dp to the
                // tips card. Passing true selects the card's single-row control layout.
                StatusCard(
                    navController,
                    configState,
                    Modifier.weight(2f),
                    true,
                    onShowLogs,
                )
                // The tips card exists only in this branch, so narrower widths never show it.
                QuickTipsCard(Modifier.weight(1f))
            }
        } else {
            // Vertical stack: only the status card is shown
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Passing false selects the card's stacked control layout, which suits the full
                // but narrower width.
                StatusCard(
                    navController,
                    configState,
                    Modifier.fillMaxWidth(),
                    false,
                    onShowLogs,
                )
            }
        }
    }

}

/**
 * Builds the status card from the current settings and live backend state. Two width signals are
 * used: isExpanded, from the parent layout, picks the inner row or column layout, while
 * isWindowExpanded, from windowSizeClass, decides how the Logs button opens logs. The auth chip's
 * state combines the blank-key check with the latest TerminalH2H error, and the test-mode switch
 * only opens a confirm dialog, which is where the setting is actually flipped.
 */
@Composable
fun StatusCard(
    navController: NavHostController,
    configState: SettingsConfigManager,
    modifier: Modifier = Modifier,
    isExpanded: Boolean,
    onShowLogs: () -> Unit
) {
    // isC2c drives which backend state is observed, the server or service wording in labels, and
    // whether the gateway address chip is shown.
    val isC2c = configState.connectionMode == ConnectionMode.CLIENT_TO_CLIENT
    val isTestMode = configState.isTestMode

    // The key checked is the one for the active mode, so in test mode only testApiKey matters.
    // isBlank counts whitespace-only values as missing, so a live apiKey of "  " reports a missing
    // key.
    val isApiKeyMissing = if (isTestMode) {
        configState.testApiKey.isBlank()
    } else {
        configState.apiKey.isBlank()
    }
    // Read separately from the parent's width class; it only chooses between the onShowLogs
    // callback and navigating to the logs route.
    val isWindowExpanded = windowSizeClass().widthSizeClass == WindowWidthSizeClass.Expanded
    // label is inserted into the running, stopped and restart strings so they name a server in
    // client-to-client mode and a service otherwise.
    val label =
        if (isC2c) stringResource(Res.string.server) else stringResource(Res.string.service)
    // This scope is tied to StatusCard's time in composition, so a server restart launched from it
    // is cancelled if the card leaves composition.
    val scope = rememberCoroutineScope()

    // Dialog visibility is plain remembered state; it resets to hidden whenever StatusCard
    // re-enters composition.
    var showEnableTestModeDialog by remember { mutableStateOf(false) }
    if (showEnableTestModeDialog) {
        // Confirming toggles isTestMode rather than setting a fixed value. Title and message use
        // isTestMode from this composition, so in test mode the dialog shows the switch-to-live
        // texts, and in live mode the switch-to-test texts.
        AlertDialog(
            onDismissRequest = {
                showEnableTestModeDialog = false
            },
            confirmButton = {
                Button(
                    onClick = {
                        configState.isTestMode = !configState.isTestMode
                        showEnableTestModeDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Text("Confirm")
                }
            },
            dismissButton = {
                TextButton(onClick = { showEnableTestModeDialog = false }) {
                    Text("Cancel")
                }
            },
            title = {
                Text(
                    if (isTestMode) stringResource(Res.string.confirm_live_mode_switch_title) else stringResource(
                        Res.string.confirm_test_mode_switch_title
                    )
                )
            },
            text = { Text(if (isTestMode) stringResource(Res.string.confirm_live_mode_switch_message) else stringResource(Res.string.confirm_test_mode_switch_message)) }
        )
    }

    val cardElevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = cardElevation
    ) {
        // maxWidth here is the width offered to the card's content, so the narrow check follows
        // the card's own size rather than the window's.
        BoxWithConstraints {
            // Narrow cards hide the badge text and use a smaller gap
            val isNarrowCard = maxWidth <= 390.dp
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The icon's content description reuses the mode label, so screen readers
                        // announce the same text that is shown beside it.
                        Icon(
                            Icons.Default.Dns,
                            stringResource(
                                if (isC2c) Res.string.client_to_client else Res.string.host_to_host
                            ),
                            tint = BrandColors.xBlue
                        )
                        Text(
                            stringResource(
                                if (isC2c) Res.string.client_to_client else Res.string.host_to_host
                            ),
                            fontWeight = FontWeight.SemiBold
                        )
                    }


                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keying remember on isC2c swaps the observed flow when the mode changes,
                        // so the badge stops following the old backend; without the key it would
                        // keep collecting the first flow. It also means isServiceActive is called
                        // once per mode rather than on every recomposition.
                        val isRunning by remember(isC2c) {
                            if (isC2c) Server.serviceState else TerminalH2H.isServiceActive()
                        }.collectAsState()


                        // Adds a small gap before the badge in addition to the row's 8dp spacing.
                        Spacer(Modifier.width(4.dp))
                        if (isRunning) {
                            // A null statusLabel shows the badge without its text.
                            OnlineBadge(
                                statusLabel = if (isNarrowCard) null else stringResource(
                                    Res.string.service_running,
                                    label
                                )
                            )
                        } else {
                            // The stopped badge swaps in the theme's error colors for the dot,
                            // container and label, and passes false as its final positional
                            // argument.
                            OnlineBadge(
                                statusLabel = if (isNarrowCard) null else stringResource(
                                    Res.string.service_stopped,
                                    label
                                ),
                                dotColor = MaterialTheme.colorScheme.error,
                                containerColor = MaterialTheme.colorScheme.errorContainer,
                                labelColor = MaterialTheme.colorScheme.onErrorContainer,
                                false
                            )
                        }


                        // In an expanded window the parent is expected to show logs itself through
                        // onShowLogs; otherwise the app navigates to the separate "logs" route.
                        TextButton(
                            onClick = {
                                if (isWindowExpanded) {
                                    onShowLogs()
                                } else {
                                    navController.navigate("logs")
                                }
                            },
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = MaterialTheme.colorScheme.onSurface
                            )
                        ) {
                            Text("Logs")
                        }
                    }
                }

                // Narrow cards use half the gap below the header, 8dp instead of 16dp.
                if (isNarrowCard) {
                    Spacer(Modifier.height(8.dp))
                } else {
                    Spacer(Modifier.height(16.dp))
                }

                // Before the first error arrives, the value is the initial null. Each pair replaces
                // the last, so the null error of a successful poll clears an earlier error. This
                // reads TerminalH2H errors in both connection modes.
                val errorState by TerminalH2H.errorsState.collectAsState(null)
                // errorCode is null before the first error pair arrives and after a successful
                // poll, and both cases count as valid unless the key is blank.
                val errorCode = errorState?.second?.code
                // Only AUTHENTICATION_FAILED marks the key invalid; any other error code still
                // reads as validated. A present key with no error is valid, and a blank key is
                // invalid whatever the error.
                val isApiKeyValid = errorCode != ErrorCode.AUTHENTICATION_FAILED && !isApiKeyMissing
                // Branch order matters: a missing key wins over any error message. For a present
                // key with AUTHENTICATION_FAILED, a message exactly equal to "invalid terminal id"
                // shows the terminal-id text, and any other message shows the invalid-key text.
                val authSubtitle = when {
                    isApiKeyValid -> stringResource(Res.string.signed_and_validated)
                    isApiKeyMissing -> stringResource(Res.string.api_key_missing)
                    else -> if (errorState?.second?.message == "invalid terminal id") {
                        stringResource(Res.string.invalid_terminal_id_error)
                    } else {
                        stringResource(Res.string.invalid_api_key)
                    }
                }
                // Icon and color follow the same validity flag as the subtitle, so a valid key
                // always pairs the verified icon with xBlue and an invalid one the error icon with
                // the error color.
                val authIcon = if (isApiKeyValid) Icons.Default.VerifiedUser else Icons.Default.ErrorOutline
                val authIconColor = if (isApiKeyValid) {
                    BrandColors.xBlue
                } else {
                    MaterialTheme.colorScheme.error
                }
                // useCopyToClipboard returns a function that takes the text to copy and a message;
                // each gateway chip passes "Copied" as that message.
                val copyToClipboard = useCopyToClipboard()

                // The expanded layout puts the chips, test-mode switch and restart button on one
                // row; the other branch stacks them.
                if (isExpanded) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (isC2c) {
                            InfoChip(
                                Icons.Default.Wifi,
                                stringResource(Res.string.gateway),
                                if (isC2c) "${configState.ipAddress}:${configState.clientToClient.port}" else configState.ipAddress,
                                trailingIcon = Icons.Default.ContentCopy,
                                onClick = {
                                    copyToClipboard(
                                        "${configState.ipAddress}:${configState.clientToClient.port}",
                                        "Copied"
                                    )
                                }
                            )
                            Spacer(Modifier.width(16.dp))
                        }
                        // The auth chip is clickable only while the key is invalid or missing. It
                        // then navigates to the apiKey route with the test-mode flag read at click
                        // time as a query parameter, so the route always names the key of the
                        // active mode.
                        InfoChip(
                            authIcon,
                            stringResource(Res.string.auth),
                            authSubtitle,
                            iconColor = authIconColor,
                            onClick = if (!isApiKeyValid) ({
                                navController.navigate("apiKey?testMode=${configState.isTestMode}")
                            }) else null
                        )
                        // The weighted spacer takes up all free width, pushing the test-mode
                        // switch and restart button to the card's right edge.
                        Spacer(Modifier.weight(1f))
                        Spacer(Modifier.width(8.dp))
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                stringResource(Res.string.test_mode),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 14.sp
                            )
                            // onCheckedChange ignores the proposed value and only opens the
                            // dialog, so the switch stays bound to isTestMode until the user
                            // confirms; cancelling leaves it unchanged.
                            Switch(
                                checked = isTestMode,
                                onCheckedChange = { showEnableTestModeDialog = true }
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // Goes through restart() so this button and the stacked layout's button
                        // pick the backend the same way.
                        Button(
                            onClick = {
                                restart(scope, configState)
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = BrandColors.xBlue,
                            )
                        ) {
                            Icon(
                                Icons.Default.PowerSettingsNew,
                                stringResource(Res.string.restart_n, label),
                                Modifier.size(16.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            // A single line with ellipsis keeps a long restart label from growing
                            // the shared row's height.
                            Text(
                                stringResource(Res.string.restart_n, label),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                } else {
                    // Stacked layout: the chips come first, then a divider, the test-mode row and
                    // a full-width restart button, separated by 12dp.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // In client-to-client mode exactly one gateway chip is drawn: on a narrow
                        // card it sits on its own line above the auth chip, and on a wider card it
                        // shares the row with the auth chip.
                        if (isC2c && isNarrowCard) {
                            InfoChip(
                                Icons.Default.Wifi,
                                stringResource(Res.string.gateway),
                                if (isC2c) "${configState.ipAddress}:${configState.clientToClient.port}" else configState.ipAddress,
                                trailingIcon = Icons.Default.ContentCopy,
                                onClick = {
                                    copyToClipboard(
                                        "${configState.ipAddress}:${configState.clientToClient.port}",
                                        "Copied"
                                    )
                                }
                            )
                            Spacer(Modifier.width(16.dp))
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // This is the wider-card counterpart of the chip above; the two
                            // conditions are mutually exclusive on isNarrowCard.
                            if (isC2c && !isNarrowCard) {
                                InfoChip(
                                    Icons.Default.Wifi,
                                    stringResource(Res.string.gateway),
                                    if (isC2c) "${configState.ipAddress}:${configState.clientToClient.port}" else configState.ipAddress,
                                    trailingIcon = Icons.Default.ContentCopy,
                                    onClick = {
                                        copyToClipboard(
                                            "${configState.ipAddress}:${configState.clientToClient.port}",
                                            "Copied"
                                        )
                                    }
                                )
                            }
                            // Same auth chip as the expanded layout, with the same tap-to-fix
                            // navigation while the key is invalid.
                            InfoChip(
                                authIcon,
                                stringResource(Res.string.auth),
                                authSubtitle,
                                iconColor = authIconColor,
                                onClick = if (!isApiKeyValid) ({
                                    navController.navigate("apiKey?testMode=${configState.isTestMode}")
                                }) else null
                            )
                        }
                        Column(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The divider's bottom padding separates the chips from the test-mode
                            // controls.
                            HorizontalDivider(Modifier.padding(bottom = 4.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(
                                    stringResource(Res.string.test_mode),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 14.sp
                                )
                                // As in the expanded layout, toggling only raises the confirmation
                                // dialog.
                                Switch(
                                    checked = isTestMode,
                                    onCheckedChange = { showEnableTestModeDialog = true }
                                )
                            }
                            // fillMaxWidth gives the restart button the card's full content width,
                            // so the label has room and is not constrained to one line here.
                            Button(
                                onClick = {
                                    restart(scope, configState)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = BrandColors.xBlue,
                                )
                            ) {
                                Icon(
                                    Icons.Default.PowerSettingsNew,
                                    stringResource(Res.string.restart_n, label),
                                    Modifier.size(16.dp)
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(stringResource(Res.string.restart_n, label))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a static help card with connection tips and a restart-devices button. The card animates in
 * shortly after first composition rather than appearing at once.
 */
@Composable
fun QuickTipsCard(modifier: Modifier = Modifier) {
    var visible by remember { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs once each time the card enters composition; because visible starts
    // false, the 100 ms delay lets AnimatedVisibility play its enter animation instead of starting
    // already visible.
    LaunchedEffect(Unit) {
        delay(100)
        visible = true
    }
    AnimatedVisibility(
        visible = visible,
        modifier = modifier
    ) {
        Card(
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {


            // Inside the card, a header, an indented tip list, a divider and an end-aligned action
            // row are spaced 8dp apart.
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Need help connecting?", fontWeight = FontWeight.SemiBold)
                // The inner column's 8dp padding indents the tips under the header, and they are
                // spaced 6dp apart.
                Column(
                    modifier = Modifier.padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    ToolTipElement("Ensure terminal and device are on same network")
                    ToolTipElement("Check if the terminal app is properly signed")
                    ToolTipElement("Verify the terminal is powered on and ready")
                    ToolTipElement("Try restarting the service if connection fails")
                }

                HorizontalDivider()

                // Arrangement.End pushes the single action button to the right edge of the
                // full-width row.
                Row(
                    horizontalArrangement = Arrangement.End,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    TextButton(
                        onClick = {

                        },
                        modifier = Modifier.height(40.dp)
                    ) {
                        Text(
                            text = "Restart Connected Devices",
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}
