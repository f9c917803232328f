/*
 * Shows the settings screen as a list-detail layout: a scrollable list of grouped setting rows
 * and, once a row is opened, a detail pane for that row. SettingsScreen holds the open row as a
 * string key ("apiKey", "appearance", "connection", "timeout", or null for none). It passes setter
 * lambdas to SettingsList, whose rows call them, and the same key decides which detail content is
 * composed. On expanded widths the list and detail sit side by side; otherwise only one is shown,
 * and the back button closes an open detail before leaving the screen. Config import and export
 * run in coroutines launched from the list and are handed the caller's shared configState.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.provider.LocalScaffoldProvider
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.app.utils.FileUtils
import co.galnoren.terminal.app.widget.AppVScrollbar
import co.galnoren.terminal.app.widget.InfoBadge
import co.galnoren.terminal.app.widget.SettingsGroup
import co.galnoren.terminal.app.widget.SettingsItem
import co.galnoren.terminal.cashup.TerminalCashup
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.data.response.VersionStatus
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.appearance
import co.galnoren.terminal.gatewayapp.generated.resources.appearance_subtitle
import co.galnoren.terminal.gatewayapp.generated.resources.back
import co.galnoren.terminal.gatewayapp.generated.resources.check_for_updates
import co.galnoren.terminal.gatewayapp.generated.resources.connection_type
import co.galnoren.terminal.gatewayapp.generated.resources.connection_type_subtitle
import co.galnoren.terminal.gatewayapp.generated.resources.data_management
import co.galnoren.terminal.gatewayapp.generated.resources.export_config
import co.galnoren.terminal.gatewayapp.generated.resources.export_config_subtitle
import co.galnoren.terminal.gatewayapp.generated.resources.gateway_ip_address
import co.galnoren.terminal.gatewayapp.generated.resources.general
import co.galnoren.terminal.gatewayapp.generated.resources.import_config
import co.galnoren.terminal.gatewayapp.generated.resources.import_config_subtitle
import co.galnoren.terminal.gatewayapp.generated.resources.manage_api_keys
import co.galnoren.terminal.gatewayapp.generated.resources.manage_api_keys_subtitle
import co.galnoren.terminal.gatewayapp.generated.resources.navigate
import co.galnoren.terminal.gatewayapp.generated.resources.network
import co.galnoren.terminal.gatewayapp.generated.resources.print_receipt
import co.galnoren.terminal.gatewayapp.generated.resources.print_receipt_subtitle
import co.galnoren.terminal.gatewayapp.generated.resources.security
import co.galnoren.terminal.gatewayapp.generated.resources.settings
import co.galnoren.terminal.gatewayapp.generated.resources.transaction_timeout
import co.galnoren.terminal.gatewayapp.generated.resources.transaction_timeout_desc
import co.galnoren.terminal.gatewayapp.generated.resources.update_available_badge
import co.galnoren.terminal.gatewayapp.generated.resources.version
import co.galnoren.terminal.h2h.TerminalH2H
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * configState and latestVersionState are only forwarded to SettingsList, while configManager also
 * goes to the detail contents. initialTab lets the caller open the screen with a detail already
 * selected; for example, "timeout" composes the timeout pane on first composition.
 */
@Composable
fun SettingsScreen(navController: NavController, configManager: SettingsConfigManager, configState: MutableState<SettingsConfig?>, initialTab: String? = null, onCheckForUpdate: () -> Unit, latestVersionState: LatestVersion?) {
    BoxWithConstraints {
        // boxWindowSize() is called inside the BoxWithConstraints content, and only its
        // widthSizeClass is used below.
        val wsc = boxWindowSize()
        // Only Expanded counts as wide. Compact and Medium both get the single-pane behaviour,
        // where the list and detail replace each other.
        val isExpanded = wsc.widthSizeClass == WindowWidthSizeClass.Expanded

        // The state is keyed on initialTab, so a different initialTab from the caller resets the
        // selection to it and drops whatever the user had opened. With the same initialTab, the
        // selection survives recomposition.
        var selectedSetting by remember(initialTab) { mutableStateOf<String?>(initialTab) }

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { SettingsTitle() },
                    navigationIcon = {
                        IconButton(onClick = {
                            if (selectedSetting != null) {
                                // With a detail open, back closes it instead of leaving. On a wide
                                // layout this only removes the detail pane, and the list box
                                // switches to full width.
                                selectedSetting = null
                            } else {
                                // Back leaves the settings destination only when nothing is
                                // selected.
                                navController.popBackStack()
                            }
                        }) {
                            BackIcon()
                        }
                    }
                )
            }
        ) { paddingValues ->
            Row(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Wide layouts always show the list; narrow layouts show it only while no detail
                // is open. A narrow screen therefore shows either the list or the detail, never
                // both.
                val showList = isExpanded || selectedSetting == null

                if (showList) {
                    // With a selection, the list takes weight 1 against the detail's 1.5, which is
                    // 1 / 2.5 = 40% of the row width. Without a selection it fills the width. On
                    // narrow layouts this box is composed only when the selection is null, so
                    // there it always takes fillMaxWidth.
                    Box(
                        modifier = if (selectedSetting != null) Modifier.weight(1f) else Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Each onShow lambda writes a key that the when below must match, so the
                        // four strings have to stay identical in both places.
                        SettingsList(
                            selectedSetting = selectedSetting,
                            configManager = configManager,
                            configState = configState,
                            onShowApiKey = { selectedSetting = "apiKey" },
                            onShowAppearance = { selectedSetting = "appearance" },
                            onShowConnection = { selectedSetting = "connection" },
                            onShowTimeout = { selectedSetting = "timeout" },
                            onCheckForUpdate = onCheckForUpdate,
                            latestVersionState = latestVersionState
                        )
                    }
                }

                if (selectedSetting != null) {
                    if (isExpanded) {
                        // The divider separates the two panes and is drawn only when both can be
                        // visible, that is, on expanded widths.
                        VerticalDivider(modifier = Modifier.fillMaxHeight())
                    }
                    // The 1.5 weight gives the detail 60% of the row beside the list. When the
                    // list is hidden on narrow layouts, this box is the only weighted child and
                    // takes the whole row.
                    Box(
                        modifier = Modifier.weight(1.5f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // A key outside the four branches composes nothing. An unknown initialTab
                        // therefore gives an empty pane, with no list on narrow layouts, until
                        // back clears it. Only the API key and timeout contents receive a callback
                        // that clears the selection; appearance and connection are left through
                        // back or another row.
                        when (selectedSetting) {
                            "apiKey" -> ApiKeyContent(configManager) { selectedSetting = null }
                            "appearance" -> AppearanceContent()
                            "connection" -> ConnectionContent(configManager)
                            "timeout" -> TimeoutContent(configManager) { selectedSetting = null }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Rows never change the selection themselves; they call the lambdas passed in. A row marks itself
 * selected by comparing selectedSetting with its own key, which highlights the open row while the
 * list is shown beside a detail.
 */
@Composable
private fun SettingsList(
    selectedSetting: String?,
    configManager: SettingsConfigManager,
    configState: MutableState<SettingsConfig?>,
    onShowApiKey: () -> Unit,
    onShowAppearance: () -> Unit,
    onShowConnection: () -> Unit,
    onShowTimeout: () -> Unit,
    onCheckForUpdate: () -> Unit,
    latestVersionState: LatestVersion?
) {
    // provider decides which rows exist. The receipt switch appears only when provider equals
    // TerminalCashup, and the timeout row only when provider is null.
    val provider = TerminalH2H.providerWithAppLauncher
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The same list state drives both the LazyColumn and AppVScrollbar, so the scrollbar
        // follows and moves the same scroll position.
        val state = rememberLazyListState()
        // Each group is one lazy item, so the 16 dp spacing applies between groups and lazy
        // composition works per group, not per row.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = state,
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                SettingsGroup(stringResource(Res.string.general)) {
                    SettingsItem(
                        Icons.Default.Palette,
                        stringResource(Res.string.appearance),
                        stringResource(Res.string.appearance_subtitle),
                        selected = selectedSetting == "appearance",
                        onClick = onShowAppearance,
                        trailingContent = { Icon(Icons.Default.ChevronRight, contentDescription = null) }
                    )
                    // This is an expect function, so what appears here depends on the platform's
                    // actual declaration.
                    SystemOverlaySettingsItem()
                    if (provider == TerminalCashup) {
                        // A tap on the row inverts configManager.printReceipt, and the switch sets
                        // it to the new checked value, so both paths write the same property.
                        SettingsItem(
                            Icons.Default.Print,
                            stringResource(Res.string.print_receipt),
                            stringResource(Res.string.print_receipt_subtitle),
                            onClick = { configManager.printReceipt = !configManager.printReceipt }) {
                            Switch(
                                checked = configManager.printReceipt,
                                onCheckedChange = { configManager.printReceipt = it },
                            )
                        }
                    }
                    // The subtitle is this build's own version. Tapping the row calls
                    // onCheckForUpdate, and the outcome is expected back through
                    // latestVersionState, which drives the badge below.
                    SettingsItem(
                        icon = Icons.Default.Info,
                        title = stringResource(Res.string.version),
                        subtitle = BuildKonfig.VERSION,
                        onClick = onCheckForUpdate,
                        trailingContent = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The badge shows only for UPDATE_AVAILABLE or FORCE_UPDATE. A
                                // null latestVersionState or any other status leaves just the sync
                                // icon.
                                if (latestVersionState?.status == VersionStatus.UPDATE_AVAILABLE || latestVersionState?.status == VersionStatus.FORCE_UPDATE) {
                                    InfoBadge(
                                        stringResource(Res.string.update_available_badge),
                                        BrandColors.xAmberContainer,
                                        BrandColors.xAmber
                                    )
                                    // The spacer sits inside the if, so the sync icon has no
                                    // leading gap when there is no badge.
                                    Spacer(Modifier.width(8.dp))
                                }
                                // Unlike the chevrons, this icon has a localized description,
                                // since the row's trailing icon is its only hint of the update
                                // action.
                                Icon(Icons.Default.Sync, stringResource(Res.string.check_for_updates))
                            }
                        }
                    )
                }
            }

            item {
                SettingsGroup(stringResource(Res.string.network)) {
                    SettingsItem(
                        Icons.Default.SwapHoriz,
                        stringResource(Res.string.connection_type),
                        stringResource(Res.string.connection_type_subtitle),
                        selected = selectedSetting == "connection",
                        onClick = onShowConnection,
                        trailingContent = { Icon(Icons.Default.ChevronRight, contentDescription = null) }
                    )
                    // This row gets no onClick, no selected flag and no trailing content; it only
                    // shows configManager.ipAddress as its subtitle.
                    SettingsItem(
                        Icons.Default.Wifi,
                        stringResource(Res.string.gateway_ip_address),
                        configManager.ipAddress,
                    )
                    // Hiding the row does not block the key: the when in SettingsScreen does not
                    // check the provider, so "timeout" passed as initialTab still opens the
                    // timeout content.
                    if (provider == null) {
                        SettingsItem(
                            Icons.Default.Timer,
                            stringResource(Res.string.transaction_timeout),
                            stringResource(Res.string.transaction_timeout_desc),
                            selected = selectedSetting == "timeout",
                            onClick = onShowTimeout,
                            trailingContent = { Icon(Icons.Default.ChevronRight, contentDescription = null) }
                        )
                    }
                }
            }

            item {
                SettingsGroup(stringResource(Res.string.security)) {
                    // This row selects "apiKey". The API key content it opens can clear the
                    // selection itself through the callback SettingsScreen gives it.
                    SettingsItem(
                        Icons.Default.VpnKey,
                        stringResource(Res.string.manage_api_keys),
                        stringResource(Res.string.manage_api_keys_subtitle),
                        selected = selectedSetting == "apiKey",
                        onClick = onShowApiKey,
                        trailingContent = { Icon(Icons.Default.ChevronRight, contentDescription = null) }
                    )
                }
            }

            item {
                // The scope lives as long as this lazy item stays composed. Jobs launched from it
                // are cancelled when the item leaves composition.
                val coroutineScope = rememberCoroutineScope()
                // The scaffold provider is read here, in composable context, because the onClick
                // lambdas below are not composable and cannot read a composition local.
                val scaffoldProvider = LocalScaffoldProvider.current
                SettingsGroup(stringResource(Res.string.data_management)) {
                    SettingsItem(
                        Icons.Default.Download,
                        stringResource(Res.string.import_config),
                        stringResource(Res.string.import_config_subtitle),
                        onClick = {
                            coroutineScope.launch {
                                // Import is handed the same configState the caller passed into
                                // SettingsScreen, the state export below also receives.
                                FileUtils.importConfig(scaffoldProvider, configState)
                            }
                        },
                        trailingContent = { Icon(Icons.Default.ChevronRight, contentDescription = null) }
                    )
                    SettingsItem(
                        Icons.Default.Upload,
                        stringResource(Res.string.export_config),
                        stringResource(Res.string.export_config_subtitle),
                        onClick = {
                            coroutineScope.launch {
                                // Export takes the same scaffoldProvider and configState as import
                                // and is launched in the same item scope.
                                exportSettingsConfig(scaffoldProvider, configState)
                            }
                        },
                        trailingContent = { Icon(Icons.Default.ChevronRight, contentDescription = null) }
                    )
                }
            }
        }

        // The scrollbar is a sibling drawn after the LazyColumn in the outer Box, so it sits over
        // the list at the right edge for the full height.
        AppVScrollbar(
            state = state,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight(),
        )
    }
}

/**
 * The top bar title is the localized settings string in semibold weight.
 */
@Composable
private fun SettingsTitle() {
    Text(
        text = stringResource(Res.string.settings),
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The back arrow carries a localized content description because it is the only content of the
 * navigation IconButton.
 */
@Composable
private fun BackIcon() {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = stringResource(Res.string.back)
    )
}

/**
 * This is a chevron with a localized "navigate" description, whereas the chevrons inside the rows
 * above use a null description.
 */
@Composable
private fun NavigateIconRow() {
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = stringResource(Res.string.navigate)
    )
}

@Composable
private fun NavigateIconItem() {
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = stringResource(Res.string.navigate)
    )
}

@Composable
private fun NavigateIconEntry() {
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = stringResource(Res.string.navigate)
    )
}

@Composable
private fun NavigateIconSection() {
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = stringResource(Res.string.navigate)
    )
}

@Composable
private fun NavigateIconFooter() {
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = stringResource(Res.string.navigate)
    )
}

@Composable
private fun NavigateIconExtra() {
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = stringResource(Res.string.navigate)
    )
}

/**
 * A settings row for the system overlay permission; each platform decides whether it has one.
 */
@Composable
expect fun SystemOverlaySettingsItem()
