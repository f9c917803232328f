package co.galnoren.terminal.h2h

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher

import co.galnoren.terminal.atom.AtomProviderAppLauncher
import co.galnoren.terminal.atom.activity.ResultActivity
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.inteface.TerminalAppLauncher

/*
 * The host app's part, as an Android app using the SDK writes it: an activity that runs the H2H
 * gateway in a foreground service, its service subclass, and the Atom launcher it hands in.
 */

/** Runs the gateway in [HostGatewayService]; the permission rationale would show a dialog with [rationaleLauncher]. */
class HostActivity : ComponentActivity() {
    var rationaleLauncher: ActivityResultLauncher<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TerminalH2H.useForegroundService(this, HostGatewayService::class.java) { launcher ->
            rationaleLauncher = launcher
        }
    }
}

/** The host's foreground service: a tap on its notification opens [HostActivity]. */
class HostGatewayService : TerminalGatewayForegroundService() {
    override fun getActivityIntent(): Intent = Intent(this, HostActivity::class.java)
}

/** Starts the Atom app through [ResultActivity], with [launcher] (queued while the host is in the background). */
class HostAtomLauncher(
    private val context: Context,
    private val launcher: TerminalAppLauncher,
) : AtomProviderAppLauncher() {
    override fun isProviderAppAvailable(packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    override fun launchApp(device: TerminalDevice, packageName: String, intent: (Intent) -> Intent): Boolean =
        launcher.launch(intent(Intent(context, ResultActivity::class.java)))
}
