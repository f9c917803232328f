/*
 * Supplies the desktop versions of the platform-specific composables that the shared app code
 * declares. The data store is created once per call site and kept across recompositions. The
 * Bluetooth button draws nothing. Copying writes to the system clipboard, then shows a snackbar
 * confirmation. The window size class comes from the whole window.
 */
package co.galnoren.terminal.app

import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import co.galnoren.terminal.app.provider.LocalScaffoldProvider
import co.galnoren.terminal.app.storage.AppDataStoreInterface
import co.galnoren.terminal.app.storage.DesktopAppDataStore
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.launch

@Composable
actual fun initializeDataStore(): AppDataStoreInterface {
    // `apply` returns the `DesktopAppDataStore` object itself, and `remember` makes
    // `createDataStore` run only on first composition at this call site.
    return remember { DesktopAppDataStore.apply { createDataStore() } }
}

/**
 * Empty on desktop: `tid` is ignored and nothing is drawn.
 */
@Composable
actual fun BluetoothButton(tid: String?) {
}

@Composable
actual fun useCopyToClipboard(): (String, String?) -> Unit {
    val scaffoldProvider = LocalScaffoldProvider.current
    val scope = rememberCoroutineScope()
    // Keyless `remember` keeps the first lambda, so it uses the `scaffoldProvider` and `scope`
    // seen on first composition.
    return remember {
        { string: String, successMessage: String? ->
            Toolkit.getDefaultToolkit()
                .systemClipboard.setContents(StringSelection(string), null)
            // The snackbar runs in the remembered scope, so the caller returns right after the
            // clipboard write.
            scope.launch {
                scaffoldProvider.showSnackbar(successMessage ?: "Copied")
            }
        }
    }
}

@OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
@Composable
actual fun windowSizeClass(): WindowSizeClass {
    return calculateWindowSizeClass()
}
