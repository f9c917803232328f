package co.galnoren.terminal.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.dialog
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.savedstate.read
import co.galnoren.terminal.app.composable.getBooleanState
import co.galnoren.terminal.app.composable.getDataState
import co.galnoren.terminal.app.composable.getStringState
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.provider.LocalScaffoldProvider
import co.galnoren.terminal.app.provider.ScaffoldProvider
import co.galnoren.terminal.app.service.Server
import co.galnoren.terminal.app.storage.AppDataStoreKey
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
import co.galnoren.terminal.core.data.response.LatestVersion
import co.galnoren.terminal.core.di.deviceIPAddress
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.test_mode_banner
import co.galnoren.terminal.h2h.TerminalH2H
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * SupervisorJob keeps one failed child from cancelling the other jobs in this scope.
 * Dispatchers.IO runs them off the main thread.
 */
val applicationScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

/**
 * Only one transport runs at a time. HOST_TO_HOST turns on H2H and stops the server; any other
 * mode stops H2H and restarts the server. The returned job is the launched server call, which the
 * caller may cancel.
 */
fun restartService(scope: CoroutineScope, settingsConfig: SettingsConfigManager): Job {
    if (settingsConfig.connectionMode == ConnectionMode.HOST_TO_HOST) {
        TerminalH2H.autoStartService = true
        // Server.stop() is launched and not awaited, so TerminalH2H.restart() below can start
        // before the server has finished stopping.
        val job = scope.launch {
            Server.stop()
        }
        TerminalH2H.restart()
        return job
    }
    // This is cleared before stop() so H2H does not start itself again while the server owns the
    // connection.
    TerminalH2H.autoStartService = false
    TerminalH2H.stop()
    return scope.launch {
        Server.restart()
    }
}

@Composable
fun GalnorenTerminalGateway(
    binaryDownloadHandler: BinaryDownloadHandlerInterface,
    content: @Composable (scaffoldProvider: ScaffoldProvider, settingsConfig: MutableState<SettingsConfig?>, checkForUpdates: () -> Unit) -> Unit = { _, _, _ -> },
) {
    initializeDataStore()

    // A remember with no key runs this once per composition. Auto-start stays off until
    // restartService picks a mode.
    remember {
        TerminalH2H.autoStartService = false
    }
    val initializerSetter = initializeApiKey()

    // Stored config, loaded from and written back to the data store
    val settingsConfigState = getDataState<SettingsConfig>(
        AppDataStoreKey.CONFIG,
        key = Unit,
        transform = { it?.let { config -> transformDevices(config) } },
    )

    val isTestModeState = getBooleanState(AppDataStoreKey.TEST_MODE, collectAsState = true)
    // Theme.valueOf throws on a stored name that matches no Theme. The exception is swallowed, so
    // an unknown value leaves ThemeManager.theme as it was.
    val themeState = getStringState(AppDataStoreKey.THEME, collectAsState = true) {
        XLogger.debug("[Theme] $it")
        try {
            ThemeManager.theme = Theme.valueOf(it)
        } catch (e: Exception) {
            // Do nothing
        }
    }

    // This writes the current theme back to storage. A null theme leaves the stored value
    // untouched.
    LaunchedEffect(ThemeManager.theme) {
        ThemeManager.theme?.name?.let {
            themeState.value = it
        }
    }

    val settingsConfigManager = remember {
        SettingsConfigManager({
            // Manager edits are saved as a new SettingsConfig built from these five fields, which
            // in turn fires the effect at line 140.
            settingsConfigState.value = SettingsConfig(
                it.apiKey,
                it.testApiKey,
                connectionMode = it.connectionMode,
                clientToClient = it.clientToClient,
                devices = it.devices,
            )
        }, {
            isTestModeState.value = it
        }).apply {
            isProviderAppAvailable = TerminalH2H.isProviderAppAvailable
        }
    }

    // Each time the stored config changes it is copied into the manager. The device IP is
    // refreshed on the same pass.
    LaunchedEffect(settingsConfigState.value) {
        settingsConfigState.value?.let { settingsConfig ->
            XLogger.debug("[Config] ${settingsConfigState.value}")
            settingsConfigManager.copy(settingsConfig)
        }
        deviceIPAddress?.let {
            settingsConfigManager.ipAddress = it
        }
    }

    // A keyed remember is used here as a side effect. It runs during composition whenever test
    // mode changes. H2H is stopped when the key for the selected mode is blank.
    remember(isTestModeState.value) {
        isTestModeState.value?.let { isTestMode ->
            settingsConfigManager.isTestMode = isTestMode
            settingsConfigState.value?.let { config ->
                if (config.connectionMode == ConnectionMode.HOST_TO_HOST) {
                    if (isTestMode) {
                        if (config.testApiKey.isNullOrBlank()) {
                            TerminalH2H.stop()
                        }
                    } else if (config.apiKey.isNullOrBlank()) {
                        TerminalH2H.stop()
                    }
                }
            }
        }
    }

    val coroutineScope = rememberCoroutineScope()

    // This re-initialises the API key and restarts the service when the mode or either key
    // changes. Nothing runs while the stored config is still null.
    DisposableEffect(
        settingsConfigManager.isTestMode,
        settingsConfigManager.apiKey,
        settingsConfigManager.testApiKey
    ) {
        settingsConfigState.value?.let {
            if (settingsConfigManager.isTestMode) {
                initializerSetter.invoke(
                    settingsConfigManager.testApiKey,
                    TerminalMode.INTEGRATION
                )
            } else {
                initializerSetter.invoke(settingsConfigManager.apiKey, TerminalMode.LIVE)
            }
            restartService(coroutineScope, settingsConfigManager)
        }
        onDispose {
        }
    }

    // A Ref does not trigger recomposition when its value is set.
    val isInit = remember { Ref<Boolean>() }

    val devices = settingsConfigState.value?.devices?.filter { it.active }
    // The key is only the active devices, but registerDevices receives config.devices in full. The
    // result is null while the config or its device list is null.
    val isDeviceRegistered =
        remember(devices) {
            settingsConfigState.value?.let { config ->
                config.devices?.let { _devices ->
                    registerDevices(
                        _devices,
                        config.connectionMode == ConnectionMode.HOST_TO_HOST
                    )
                }
            }
        }
    // The connection test runs only once registration has produced a non-null result.
    LaunchedEffect(isDeviceRegistered) {
        settingsConfigState.value?.let {
            isDeviceRegistered?.let {
                XLogger.debug("Register Devices")
                TerminalH2H.testDevicesConnection()
                isInit.value = true
            }
        }
    }
    val isRestartedService = remember { Ref<Boolean>() }

    val connectionMode = settingsConfigState.value?.connectionMode
    val _connectionMode = settingsConfigManager.connectionMode
    // This is keyed on both the stored and the manager's connection mode. The job of the previous
    // restart is cancelled before the next one starts.
    DisposableEffect(connectionMode, _connectionMode) {
        var job: Job? = null
        settingsConfigState.value?.let {
            XLogger.debug("connectionMode: ${it.connectionMode}")
            job = restartService(coroutineScope, settingsConfigManager)
            isRestartedService.value = true
        }
        onDispose {
            job?.cancel()
        }
    }

    val scaffoldProvider = ScaffoldProvider()

    val navController = rememberNavController()
    GalnorenTerminalTheme {
        val showUpdateDialog = remember { mutableStateOf(false) }
        val latestVersion = remember { mutableStateOf<LatestVersion?>(null) }
        // The lambda is remembered so the same instance is passed on every recomposition. The
        // trailing Unit makes its type () -> Unit rather than () -> Job.
        val checkForUpdates = remember {
            {
                coroutineScope.launch {
                    checkForUpdatesAsync(showUpdateDialog, latestVersion)
                }
                Unit
            }
        }
        LaunchedEffect(Unit) {
            initializeOnLaunch(initializerSetter, checkForUpdates)
        }

        CheckVersion(showUpdateDialog, latestVersion.value, binaryDownloadHandler)

        // The loading screen shows until the data store has produced a config.
        val isLoading = settingsConfigState.value == null

        CompositionLocalProvider(LocalScaffoldProvider provides scaffoldProvider) {
            Scaffold(
                snackbarHost = { SnackbarHost(scaffoldProvider.state) },
                topBar = {
                    if (settingsConfigManager.isTestMode) {
                        Box(
                            modifier =
                                Modifier.padding(bottom = 4.dp)
                                    .background(BrandColors.xAmber)
                                    .fillMaxWidth()
                                    .padding(
                                        top = WindowInsets.safeDrawing
                                            .asPaddingValues()
                                            .calculateTopPadding(),
                                    )
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                stringResource(Res.string.test_mode_banner),
                                style = MaterialTheme.typography.bodyMedium,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                },
            ) { innerPadding ->
                if (isLoading) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        LoadingScreen()
                    }
                } else {
                    NavHost(
                        navController, startDestination = "gateway", modifier =
                            Modifier.padding(
                                top = (innerPadding.calculateTopPadding() - WindowInsets.statusBars.asPaddingValues().calculateTopPadding()).coerceAtLeast(0.dp),
                            ),
                    ) {
                        composable(route = "gateway") {
                            GatewayScreen(
                                navController,
                                settingsConfigManager,
                            )
                            // This is re-evaluated when the gateway route composes and whenever
                            // test mode changes. It opens the API key dialog if the key for the
                            // current mode is blank.
                            remember(isTestModeState.value) {
                                isTestModeState.value?.let { isTestMode ->
                                    XLogger.debug(
                                        "[isTestModeState] $isTestMode ${settingsConfigState.value?.apiKey} ${settingsConfigState.value?.testApiKey}",
                                    )
                                    if (isTestMode) {
                                        if (settingsConfigState.value?.testApiKey.isNullOrBlank()) {
                                            // isTestMode becomes "true" or "false" in the route,
                                            // which line 338 parses with toBooleanStrictOrNull.
                                            navController.navigate("apiKey?testMode=$isTestMode")
                                        }
                                    }
                                    if (!isTestMode) {
                                        if (settingsConfigState.value?.apiKey.isNullOrBlank()) {
                                            navController.navigate("apiKey?testMode=$isTestMode")
                                        }
                                    }
                                }
                            }
                        }
                        composable(
                            route = "settings?tab={tab}",
                            arguments = listOf(navArgument("tab") {
                                type = NavType.StringType
                                nullable = true
                            }),
                        ) { backStackEntry ->
                            val tab = backStackEntry.arguments?.read { getStringOrNull("tab") }
                            SettingsScreen(
                                navController,
                                settingsConfigManager,
                                settingsConfigState,
                                tab,
                                checkForUpdates,
                                latestVersion.value,
                            )
                        }
                        dialog(
                            route = "apiKey?testMode={testMode}",
                            arguments = listOf(navArgument("testMode") {
                                type = NavType.StringType
                                nullable = true
                            }),
                        ) { backStackEntry ->
                            val isTestMode = backStackEntry.arguments?.read { getStringOrNull("testMode") }?.toBooleanStrictOrNull()
                            ApiKeyScreen(navController, settingsConfigManager, isTestMode)
                        }
                        composable(route = "appearance") { AppearanceScreen(navController) }
                        composable(route = "connection") {
                            ConnectionScreen(
                                navController,
                                settingsConfigManager,
                            )
                        }
                        composable(route = "logs") {
                            LogScreen(
                                navController,
                                settingsConfigManager,
                            )
                        }
                    }
                }

                // content is drawn on every pass, including while the loading screen is shown.
                content(scaffoldProvider, settingsConfigState, checkForUpdates)
            }
        }
    }
}
