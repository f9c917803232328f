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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.data.response.VersionStatus
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.appearance
import co.galnoren.terminal.gatewayapp.generated.resources.appearance_subtitle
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
import co.galnoren.terminal.gatewayapp.generated.resources.network
import co.galnoren.terminal.gatewayapp.generated.resources.security
import co.galnoren.terminal.gatewayapp.generated.resources.transaction_timeout
import co.galnoren.terminal.gatewayapp.generated.resources.transaction_timeout_desc
import co.galnoren.terminal.gatewayapp.generated.resources.update_available_badge
import co.galnoren.terminal.gatewayapp.generated.resources.version
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Settings screen with a list of groups and a detail pane. A non-null initialTab opens that detail
 * directly; the keys in use are "apiKey", "timeout", "connection" and "appearance".
 */
@Composable
fun SettingsScreen(
    navController: NavController,
    configManager: SettingsConfigManager,
    configState: MutableState<SettingsConfig?>,
    initialTab: String? = null,
    onCheckForUpdate: () -> Unit,
    latestVersionState: LatestVersion?
) {
    BoxWithConstraints {
        val windowSizeClass = boxWindowSize()
        // Only the Expanded width class gets the side-by-side layout; Compact and Medium both show
        // either the list or the detail.
        val isExpanded = windowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded

        // Track which setting detail is shown on the right (or full screen in Mobile)
        var selectedSetting by remember(initialTab) { mutableStateOf(initialTab) }

        // Back closes an open detail first and only pops the navigation stack when no detail is
        // shown; on expanded widths this returns the list to full width.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { },
                    navigationIcon = {
                        IconButton(onClick = {
                            if (selectedSetting != null) selectedSetting = null
                            else navController.popBackStack()
                        }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                    }
                )
            }
        ) { paddingValues ->
            Row(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                verticalAlignment = Alignment.Top
            ) {
                // LEFT PANE: Always visible in Desktop, toggleable in Mobile
                if (isExpanded || selectedSetting == null) {
                    // With no detail open the list takes the full width; otherwise it shares the
                    // row with the detail pane at weight 1 to 1.5, so a 1000dp row splits into
                    // 400dp for the list and 600dp for the detail.
                    Box(modifier = if (selectedSetting == null) Modifier.fillMaxWidth() else Modifier.weight(1f)) {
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

                // RIGHT PANE: Detail View (Desktop always, Mobile when opened)
                if (selectedSetting != null) {
                    // The divider is drawn only in two-pane mode, because on narrower widths the
                    // list is not beside the detail.
                    if (isExpanded) VerticalDivider(Modifier.fillMaxHeight())

                    // On non-expanded widths the list pane is not composed while a detail is open,
                    // so this weight-1.5 box is the only child and fills the whole row.
                    Box(modifier = Modifier.weight(1.5f)) {
                        // Inside right pane of SettingsView in main SettingsScreen composable
                        when (selectedSetting) {
                            "apiKey" -> ApiKeyContent(configManager) { selectedSetting = null }
                            "timeout" -> TimeoutContent(configManager) { selectedSetting = null }
                            "connection" -> ConnectionContent(configManager)
                            "appearance" -> AppearanceContent()
                        }
                    }
                }
            }
        }
    }
}

/**
 * The sidebar list of navigation groups.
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
    // The Box lets the scrollbar sit over the right edge of the list instead of taking its own
    // column.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val state = rememberLazyListState()

        // Groups are 16dp apart, with matching 16dp padding above the first group and below the
        // last.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = state,
            contentPadding = PaddingValues(top = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Each group is a single lazy item, so a group is composed and scrolled as one unit.
            item {
                SettingsGroup(stringResource(Res.string.general)) {
                    // The selected flag compares with the same key the callback sets, so the row
                    // for the open detail is highlighted.
                    SettingsItem(
                        Icons.Default.Palette,
                        stringResource(Res.string.appearance),
                        stringResource(Res.string.appearance_subtitle),
                        selectedSetting == "appearance",
                        onClick = onShowAppearance
                    ) {
                        // The chevron is decorative; the row's title already names the action, so
                        // it has no content description.
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }

                    // This row has no selected state and opens no detail pane; tapping it only
                    // runs onCheckForUpdate.
                    SettingsItem(
                        icon = Icons.Default.Info,
                        title = stringResource(Res.string.version),
                        subtitle = BuildKonfig.VERSION,
                        onClick = onCheckForUpdate,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A badge appears for both optional and forced updates; while
                            // latestVersionState is null only the sync icon shows.
                            if (latestVersionState?.status == VersionStatus.UPDATE_AVAILABLE || latestVersionState?.status == VersionStatus.FORCE_UPDATE) {
                                InfoBadge(
                                    text = stringResource(Res.string.update_available_badge),
                                    containerColor = BrandColors.xAmberContainer,
                                    contentColor = BrandColors.xAmber
                                )
                                Spacer(Modifier.width(8.dp))
                            }
                            Icon(Icons.Default.Sync, stringResource(Res.string.check_for_updates))
                        }
                    }
                }
            }
            item {
                SettingsGroup(stringResource(Res.string.network)) {
                    SettingsItem(
                        Icons.Default.SwapHoriz,
                        stringResource(Res.string.connection_type),
                        stringResource(Res.string.connection_type_subtitle),
                        selectedSetting == "connection",
                        onClick = onShowConnection
                    ) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                    // Read-only row with no click handler or selected flag; the address comes from
                    // configManager when this item composes.
                    SettingsItem(
                        Icons.Default.Wifi,
                        stringResource(Res.string.gateway_ip_address),
                        configManager.ipAddress
                    )
                    SettingsItem(
                        Icons.Default.Timer,
                        stringResource(Res.string.transaction_timeout),
                        stringResource(Res.string.transaction_timeout_desc),
                        selectedSetting == "timeout",
                        onClick = onShowTimeout
                    ) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                }
            }
            item {
                SettingsGroup(stringResource(Res.string.security)) {
                    SettingsItem(
                        Icons.Default.VpnKey, stringResource(Res.string.manage_api_keys),
                        stringResource(Res.string.manage_api_keys_subtitle),
                        selectedSetting == "apiKey",
                        onClick = onShowApiKey
                    ) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                }
            }
            // The scope is remembered inside this lazy item, so an import or export still running
            // is cancelled if the item leaves composition, for example when it is scrolled far
            // enough away or the screen is closed.
            item {
                val scope = rememberCoroutineScope()
                val provider = LocalScaffoldProvider.current

                SettingsGroup(stringResource(Res.string.data_management)) {
                    // The shared configState is passed in so the import can write its result where
                    // this screen and its callers read it.
                    SettingsItem(
                        Icons.Default.Download,
                        stringResource(Res.string.import_config),
                        stringResource(Res.string.import_config_subtitle),
                        onClick = { scope.launch { FileUtils.importConfig(provider, configState) } }
                    ) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                    // Export falls back to a default SettingsConfig when no config is loaded, so
                    // it always has a value to write.
                    SettingsItem(
                        Icons.Default.Upload,
                        stringResource(Res.string.export_config),
                        stringResource(Res.string.export_config_subtitle),
                        onClick = { scope.launch { FileUtils.exportConfig(provider, configState.value ?: SettingsConfig()) } }
                    ) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                }
            }
        }
        // The scrollbar shares the list's LazyListState, so it tracks and drives the same scroll
        // position.
        AppVScrollbar(
            state = state,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
        )
    }
}
