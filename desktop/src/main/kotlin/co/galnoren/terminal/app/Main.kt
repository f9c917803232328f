/*
 * Starts the desktop app: it sets AWT and Skiko system properties, initializes FileKit, picks a
 * working directory per platform and points the log file at directories created under it, then
 * runs a Compose application. The application shows a tray icon and a main window. The window
 * appears only while the local showWindow flag and the handler's isWindowVisible are both true.
 * Inside the window, GalnorenTerminalGateway supplies a scaffold provider, the current config
 * holder and an update-check callback, and the File menu uses all three.
 */
package co.galnoren.terminal.app

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import co.galnoren.terminal.app.data.LogFileManager
import co.galnoren.terminal.app.data.createAppDirectories
import co.galnoren.terminal.app.util.BinaryDownloadHandler
import co.galnoren.terminal.app.util.defaultProviders
import co.galnoren.terminal.app.utils.FileUtils
import co.galnoren.terminal.core.di.platform
import co.galnoren.terminal.core.util.LogLevel
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.app_title
import co.galnoren.terminal.gatewayapp.generated.resources.check_for_updates
import co.galnoren.terminal.gatewayapp.generated.resources.export_config
import co.galnoren.terminal.gatewayapp.generated.resources.ic_galnoren_light
import co.galnoren.terminal.gatewayapp.generated.resources.import_config
import co.galnoren.terminal.gatewayapp.generated.resources.tray_icon
import io.github.vinceglb.autolaunch.AutoLaunch
import io.github.vinceglb.filekit.FileKit
import java.io.File
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Shared by FileKit.init, AutoLaunch and the data directory name, so changing it also moves the
 * data directory on macOS and Linux.
 */
const val appId = "co.galnoren.terminal.app"

/**
 * In the shown code, main calls this only when the platform is not Windows.
 */
fun getAppDataDirectory(): File {
    val homeDir = System.getProperty("user.home")
    // With appId "co.galnoren.terminal.app" this resolves to "<user.home>/.co-galnoren-terminal-app".
    // The directory is created on first use, and a failed mkdirs is not checked.
    val appDir = File(homeDir, ".${appId.replace(".", "-")}")
    if (!appDir.exists()) {
        appDir.mkdirs()
    }
    return appDir
}

fun main() {
    // These properties are set first, before any tray or window is created, so they are in place
    // when the UI toolkit builds them.
    System.setProperty("apple.awt.application.appearance", "system")
    System.setProperty("skiko.rendering.laf.global", "true")
    System.setProperty("skiko.rendering.useScreenMenuBar", "true")
    System.setProperty("skiko.linux.autodpi", "true")
    FileKit.init(appId = appId)

    // For MacOS & Linux, always use the app data directory as the working directory.
    // For Windows, always use the user.dir as the working directory.
    val workingDirectory = if (platform.name == "windows") {
        System.getProperty("user.dir")
    } else {
        getAppDataDirectory().toString()
    }

    // Whatever createAppDirectories returns for the chosen working directory becomes the log path,
    // so logs follow user.dir on Windows and the hidden home directory elsewhere.
    LogFileManager.setLogPath(
        createAppDirectories(workingDirectory)
    )

    XLogger.setLogLevel(LogLevel.VERBOSE)

    val autoLaunch = AutoLaunch(appId = appId)
    val binaryDownloadHandler = BinaryDownloadHandler()
    // Called before application starts, so anything it sets up exists before the first
    // composition.
    defaultProviders()

    application {
        // The handler receives this ApplicationScope here because the scope exists only inside the
        // application block; the assignment repeats on each recomposition.
        binaryDownloadHandler.applicationScope = this
        // A Unit key makes enable run once when the application composes, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            autoLaunch.enable()
        }

        // Closing the window only clears this flag, so the app keeps running in the tray until
        // Exit is chosen; Open sets it back.
        var showWindow by remember { mutableStateOf(true) }
        // The tray icon differs on macOS, while the window always uses tray_icon.
        val icon = if (platform.name == "mac") {
            painterResource(Res.drawable.ic_galnoren_light)
        } else {
            painterResource(Res.drawable.tray_icon)
        }

        Tray(
            icon = icon,
            menu = {
                Item(
                    "Open",
                    onClick = {
                        showWindow = true
                    },
                )

                Item(
                    "Exit",
                    onClick = ::exitApplication,
                )
            },
        )

        // When either condition turns false, the window leaves composition and its remembered
        // state, including the coroutine scope below, is disposed.
        if (showWindow && binaryDownloadHandler.isWindowVisible) {
            Window(
                onCloseRequest = { showWindow = false },
                visible = binaryDownloadHandler.isWindowVisible,
                title = stringResource(Res.string.app_title),
                icon = painterResource(Res.drawable.tray_icon),
            ) {
                // Coroutines launched from this scope are tied to the window's composition and are
                // cancelled when the window is removed.
                val coroutineScope = rememberCoroutineScope()
                GalnorenTerminalGateway(binaryDownloadHandler) { scaffoldProvider, currentConfig, checkForUpdate ->
                    MenuBar {
                        Menu("File") {
                            Item(
                                text = stringResource(Res.string.import_config),
                                onClick = {
                                    coroutineScope.launch {
                                        // Import receives the config holder itself, so it can
                                        // replace the current value, while export below receives
                                        // only the unwrapped config.
                                        FileUtils.importConfig(scaffoldProvider, currentConfig)
                                    }
                                },
                            )
                            // Export only when a config is currently loaded.
                            Item(
                                text = stringResource(Res.string.export_config),
                                onClick = {
                                    coroutineScope.launch {
                                        currentConfig.value?.let { FileUtils.exportConfig(scaffoldProvider, it) }
                                    }
                                },
                            )
                            // Separates the two config actions from the update check.
                            Separator()
                            Item(
                                text = stringResource(Res.string.check_for_updates),
                                onClick = {
                                    checkForUpdate()
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
