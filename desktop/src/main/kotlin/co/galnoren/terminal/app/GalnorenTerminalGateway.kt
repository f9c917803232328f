/*
 * Runs the gateway's top-level Compose screen and keeps the persisted settings and the running
 * connection service in step. Settings JSON is read from the app data store into configState and
 * copied into a single SettingsConfigManager. Edits made through the manager flow back into
 * configState through its callbacks and are written back to the store only when the encoded text
 * differs. A DisposableEffect compares the active key, mode and port with the last applied
 * snapshot and calls restartService, which switches between the TerminalH2H service and the local
 * Server. The UI adds theming, a test-mode banner, a loading screen, the navigation routes and the
 * update dialog.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.dialog
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.savedstate.read
import co.galnoren.terminal.app.composable.getBooleanState
import co.galnoren.terminal.app.composable.getStringState
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.provider.LocalScaffoldProvider
import co.galnoren.terminal.app.provider.ScaffoldProvider
import co.galnoren.terminal.app.service.Server
import co.galnoren.terminal.app.storage.AppDataStoreKey
import co.galnoren.terminal.app.storage.getAppDataStore
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.app.theme.Theme
import co.galnoren.terminal.app.theme.ThemeManager
import co.galnoren.terminal.app.theme.GalnorenTerminalTheme
import co.galnoren.terminal.app.util.BinaryDownloadHandlerInterface
import co.galnoren.terminal.app.util.registerDevices
import co.galnoren.terminal.app.util.transformDevices
import co.galnoren.terminal.app.widget.CheckVersion
import co.galnoren.terminal.app.widget.LoadingScreen
import co.galnoren.terminal.app.widget.initializeApiKey
import co.galnoren.terminal.cashup.utils.setPrintReceiptEnabled
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.di.getDeviceIPAddress
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.test_mode_banner
import co.galnoren.terminal.h2h.TerminalH2H
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Runs on the IO dispatcher under a SupervisorJob, so a failing child coroutine does not cancel
 * its siblings or the scope itself.
 */
val applicationScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

/**
 * Starts the service for the manager's connection mode and stops the other one. The returned Job
 * is the launched Server stop or restart, which the caller cancels when its effect is disposed.
 */
fun restartService(
    scope: CoroutineScope,
    settingsConfig: SettingsConfigManager
): Job {
    return if (settingsConfig.connectionMode == ConnectionMode.HOST_TO_HOST) {
        // Autostart is enabled only for host-to-host. The composable turns it off on first
        // composition, so TerminalH2H starts only through this path.
        TerminalH2H.setAutoStartService(true)
        val job = scope.launch {
            Server.stop()
        }
        // Called right after launching the Server stop, without waiting for that coroutine to
        // finish.
        TerminalH2H.restart()
        job
    } else {
        TerminalH2H.setAutoStartService(false)
        TerminalH2H.stop()
        // The port is published before the restart is launched, so the restarted Server sees the
        // new port.
        Server.portFlow.value = settingsConfig.clientToClient.port
        scope.launch {
            Server.restart()
        }
    }
}

/**
 * Builds the settings pipeline, the service lifecycle effects and the themed scaffold with
 * navigation. The content slot is drawn inside the scaffold body and receives the same configState
 * and update-check lambda that the settings screen uses.
 */
@Composable
fun GalnorenTerminalGateway(
    binaryDownloadHandler: BinaryDownloadHandlerInterface,
    content: @Composable (ScaffoldProvider, MutableState<SettingsConfig?>, () -> Unit) -> Unit = { scaffoldProvider, settingsState, onAction ->
        GalnorenTerminalGatewayContent(scaffoldProvider, settingsState, onAction)
    }
) {
    // A plain call in the composable body, so it runs on every recomposition, before any data
    // store read below.
    initializeDataStore()
    // The block runs only on first composition, so host-to-host autostart starts off until
    // restartService enables it.
    remember {
        TerminalH2H.setAutoStartService(false)
    }

    val initializerSetter: (String?, TerminalMode) -> Unit = initializeApiKey()
    val dataKey = AppDataStoreKey.CONFIG
    val configState = remember { mutableStateOf<SettingsConfig?>(null) }
    val saved = remember { Ref<String>() }
    LaunchedEffect(dataKey, Unit) {
        // A missing config key falls back to "{}", which is decoded into a default SettingsConfig.
        // collectLatest replaces the state on each stored emission.
        getAppDataStore().getString(dataKey, "{}")
            .collectLatest {
                configState.value = transformConfig(xenJson.decodeFromString(SettingsConfig.serializer(), it))
            }
    }
    LaunchedEffect(configState.value) {
        val string = configState.value?.let {
            xenJson.encodeToString(SettingsConfig.serializer(), it)
        }
        // saved holds the last string written. A round trip that reproduces the same encoded text
        // skips the write, so a store emission does not trigger another identical put.
        if (string != null && saved.value != string) {
            getAppDataStore().put(dataKey, string)
            saved.value = string
        }
    }
    var config by configState

    val isTestModeState = getBooleanState(
        AppDataStoreKey.TEST_MODE,
        null,
        true,
        {}
    )
    // Nullable: null means the stored test-mode flag is not known yet, and the effects below skip
    // that case.
    var isTestMode by isTestModeState
    val themeState = getStringState(
        AppDataStoreKey.THEME,
        null,
        true,
        ::onThemeChanged
    )

    var storedThemeName by themeState
    val currentTheme = ThemeManager.theme
    // Keyed on the current theme, so each theme change is persisted under its enum name;
    // onThemeChanged maps stored names back.
    LaunchedEffect(currentTheme) {
        ThemeManager.theme?.name?.let {
            storedThemeName = it
        }
    }

    // Remembered once, so every screen edits one manager instance. Its first callback turns
    // manager edits into a new SettingsConfig in configState, which persists them; its second
    // writes the stored test-mode flag.
    val settingsConfigManager = remember {
        SettingsConfigManager(
            { configState.value = applyManager(it) },
            { isTestModeState.value = it }
        ).apply {
            isProviderAppAvailable = TerminalH2H.isProviderAppAvailable()
        }
    }
    // Each new config is copied into the manager. The device IP is refreshed at the same time and
    // left unchanged when getDeviceIPAddress returns null.
    LaunchedEffect(config) {
        config?.let {
            XLogger.debug("[Config] $config")
            settingsConfigManager.copy(it)
        }
        getDeviceIPAddress()?.let {
            settingsConfigManager.ipAddress = it
        }
    }

    // Re-runs only when the test-mode flag changes. In host-to-host mode it stops TerminalH2H when
    // the key for the newly active mode is blank. For example, testMode true with a blank
    // testApiKey stops the service and returns early.
    remember(isTestMode) {
        isTestMode?.also { testMode ->
            settingsConfigManager.isTestMode = testMode
            // stop host-to-host when the API key of the active mode is missing
            if (config != null && config?.connectionMode == ConnectionMode.HOST_TO_HOST) {
                if (testMode) {
                    if (config?.testApiKey.isNullOrBlank()) {
                        TerminalH2H.stop()
                        return@also
                    }
                }
                if (!testMode) {
                    if (config?.apiKey.isNullOrBlank()) {
                        TerminalH2H.stop()
                    }
                }
            }
        }
    }

    // Forwards the receipt setting to TerminalH2H only when the value changes; a null config or
    // setting does nothing.
    remember(config?.printReceipt) {
        config?.printReceipt?.also {
            TerminalH2H.setPrintReceiptEnabled(it)
        }
    }

    val scope = rememberCoroutineScope()

    val isInit = remember { Ref<Boolean>() }
    // The remember key is this active-only subset, while registerDevices receives the full device
    // list from config.
    val devices = config?.devices?.filter { it.active }
    val registered = remember(devices) {
        config?.devices?.let {
            registerDevices(it, config?.connectionMode == ConnectionMode.HOST_TO_HOST)
        }
    }

    // Runs after each registration result and only once both config and that result exist.
    LaunchedEffect(registered) {
        if (config != null && registered != null) {
            XLogger.debug("Register Devices")
            TerminalH2H.testDevicesConnection()
            isInit.value = true
        }
    }

    val testModeRef = remember { Ref<Boolean>() }
    val settingsConfigRef = remember { Ref<SettingsConfig>() }
    val isApplied = remember { Ref<Boolean>() }
    // The keys cover the mode, both API keys and the client-to-client settings. A change to any of
    // them disposes the previous run, which cancels its pending Job, and evaluates again.
    DisposableEffect(
        settingsConfigManager.isTestMode,
        settingsConfigManager.apiKey,
        settingsConfigManager.testApiKey,
        config?.connectionMode,
        settingsConfigManager.connectionMode,
        settingsConfigManager.clientToClient,
    ) {
        var job: Job? = null
        config?.let {
            if (settingsConfigManager.isTestMode) {
                initializerSetter(settingsConfigManager.testApiKey, TerminalMode.INTEGRATION)
            } else {
                initializerSetter(settingsConfigManager.apiKey, TerminalMode.LIVE)
            }
            val prevConfig = settingsConfigRef.value
            val prevTestMode = testModeRef.value

            XLogger.debug("connectionMode: ${it.connectionMode}")
            val isTestMode = settingsConfigManager.isTestMode
            // Compares against the snapshot from the previous run. For example, test mode stays
            // true and testApiKey changes from "a" to "b": isSameConfig is false and the service
            // restarts. A flipped mode, or the first run where prevTestMode is null, is also
            // false.
            val isSameConfig = if (prevTestMode == isTestMode) {
                if (isTestMode) prevConfig?.testApiKey == settingsConfigManager.testApiKey
                else prevConfig?.apiKey == settingsConfigManager.apiKey
            } else {
                false
            }

            settingsConfigRef.value = it
            testModeRef.value = isTestMode

            val isServiceActive = when (config?.connectionMode) {
                ConnectionMode.HOST_TO_HOST -> TerminalH2H.isServiceActive().value
                ConnectionMode.CLIENT_TO_CLIENT -> Server.serviceState.value
                else -> false
            }
            // Restarts when the service for the current connection mode is down, the active key
            // or mode changed, or the local server's port changed; otherwise the running service
            // is left alone.
            val isSamePort = it.connectionMode != ConnectionMode.CLIENT_TO_CLIENT ||
                    Server.port.value == settingsConfigManager.clientToClient.port
            if (!isServiceActive || !isSameConfig || !isSamePort) {
                job = restartService(scope, settingsConfigManager)
            }
            isApplied.value = true
        }
        onDispose {
            job?.cancel()
        }
    }

    val scaffoldProvider = remember { ScaffoldProvider() }
    val navController = rememberNavController()

    GalnorenTerminalTheme {
        val showUpdateDialogState = remember { mutableStateOf(false) }
        var showUpdateDialog by showUpdateDialogState
        val latestVersionState = remember { mutableStateOf<LatestVersion?>(null) }
        var latestVersion by latestVersionState

        // Remembered so every caller gets the same lambda. It opens the update dialog, clears any
        // previous result and runs the version check, whose answer the dialog then shows.
        val checkForUpdates = remember {
            {
                // Inside its own initializer the local lambda is not in scope, so this
                // two-argument call resolves to a separate checkForUpdates function.
                scope.launch {
                    showUpdateDialog = true
                    latestVersion = null
                    checkForUpdates(showUpdateDialogState, latestVersionState)
                }
                // Makes the lambda's type () -> Unit instead of the Job returned by launch,
                // matching the content and SettingsScreen parameters.
                Unit
            }
        }

        // At launch the dialog opens only when an update is offered; the menu and settings use
        // checkForUpdates above, which also shows an up-to-date answer.
        LaunchedEffect(Unit) {
            // Runs once, before the launch-time version check, with no key and live mode.
            initializerSetter(null, TerminalMode.LIVE)
            checkForUpdates(showUpdateDialogState, latestVersionState)
        }
        CheckVersion(showUpdateDialogState, latestVersion, binaryDownloadHandler)
        // Stays true until the first store emission has been decoded into configState.
        val isLoading = configState.value == null
        CompositionLocalProvider(
            LocalScaffoldProvider provides scaffoldProvider
        ) {
            Scaffold(
                topBar = {
                    if (settingsConfigManager.isTestMode) {
                        Box(
                            modifier = Modifier
                                .padding(bottom = 4.dp)
                                .background(BrandColors.xAmber)
                                .fillMaxWidth()
                                .padding(top = WindowInsets.safeDrawing.asPaddingValues().calculateTopPadding())
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = stringResource(Res.string.test_mode_banner),
                                style = MaterialTheme.typography.bodyMedium,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                },
                snackbarHost = {
                    SnackbarHost(scaffoldProvider.state)
                },
            ) { paddingValues ->
                if (isLoading) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        LoadingScreen()
                    }
                } else {
                    // The status bar height is removed from the scaffold's top padding and clamped
                    // at zero. For example, 60dp of padding with a 24dp status bar leaves 36dp,
                    // and a result below zero becomes 0dp.
                    NavHost(
                        navController = navController,
                        startDestination = "gateway",
                        modifier = Modifier.padding(
                            top = (paddingValues.calculateTopPadding()
                                    - WindowInsets.statusBars.asPaddingValues()
                                .calculateTopPadding())
                                .coerceAtLeast(0.dp)
                        ),
                    ) {
                        composable("gateway") {
                            GatewayScreen(navController, settingsConfigManager)
                            // Auto navigate to enter API key screen if not found
                            remember(isTestMode) {
                                val testMode = isTestMode ?: return@remember
                                XLogger.debug("[isTestModeState] $testMode ${config?.apiKey} ${config?.testApiKey}")
                                if (testMode) {
                                    if (config?.testApiKey.isNullOrBlank()) {
                                        navController.navigate("apiKey?testMode=${testMode}")
                                    }
                                }
                                if (!testMode) {
                                    if (config?.apiKey.isNullOrBlank()) {
                                        navController.navigate("apiKey?testMode=${testMode}")
                                    }
                                }
                            }
                        }
                        composable(
                            "settings?tab={tab}",
                            arguments = listOf(navArgument("tab") {
                                type = NavType.StringType
                                nullable = true
                            })
                        ) {
                            // The tab argument is optional, so a plain "settings" route passes
                            // null to SettingsScreen.
                            val tab = it.arguments?.read { getStringOrNull("tab") }
                            SettingsScreen(
                                navController,
                                settingsConfigManager,
                                configState,
                                tab,
                                checkForUpdates,
                                latestVersion
                            )
                        }
                        dialog(
                            "apiKey?testMode={testMode}",
                            arguments = listOf(navArgument("testMode") {
                                type = NavType.StringType
                                nullable = true
                            })
                        ) {
                            // toBooleanStrictOrNull accepts only "true" or "false"; any other text
                            // or a missing argument yields null.
                            val testMode: Boolean? = it.arguments?.read { getStringOrNull("testMode") }?.toBooleanStrictOrNull()
                            ApiKeyScreen(
                                navController,
                                settingsConfigManager,
                                testMode
                            )
                        }
                        composable("appearance") {
                            AppearanceScreen(navController)
                        }
                        composable("connection") {
                            ConnectionScreen(
                                navController,
                                settingsConfigManager
                            )
                        }
                        composable("logs") {
                            LogScreen(navController, settingsConfigManager)
                        }
                    }
                }
                content(scaffoldProvider, configState, checkForUpdates)
            }
        }
    }
}

/**
 * A null config passes through as null; otherwise the result of transformDevices is stored.
 */
private fun transformConfig(config: SettingsConfig?) = config?.transformDevices()

/**
 * Positional arguments, so their order must match SettingsConfig's constructor. The manager's
 * test-mode flag and IP address are not copied; the flag is stored under its own key.
 */
private fun applyManager(config: SettingsConfigManager) = SettingsConfig(
    config.apiKey,
    config.testApiKey,
    config.transactionTimeouts,
    config.connectionMode,
    config.clientToClient,
    config.devices,
    config.printReceipt
)

private fun onThemeChanged(id: String) {
    XLogger.debug("[Theme] $id")
    try {
        // An unknown name throws from valueOf and is swallowed, leaving the current theme
        // unchanged.
        ThemeManager.theme = Theme.valueOf(id)
    } catch (_: Exception) {
    }
}

// Renders nothing; all arguments are ignored.
@Composable
private fun GalnorenTerminalGatewayContent(
    scaffoldProvider: ScaffoldProvider,
    settingsState: MutableState<SettingsConfig?>,
    onAction: () -> Unit,
) {
}
