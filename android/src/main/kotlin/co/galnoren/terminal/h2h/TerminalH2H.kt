package co.galnoren.terminal.h2h

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.h2h.extension.getActivity

import kotlinx.coroutines.CoroutineScope

object TerminalH2H: BaseTerminalGateway() {
    /**
     * When true, start and stop go through the foreground service. startService and stopService
     * stay no-ops until useForegroundService sets them.
     */
    var useService: Boolean = false
    var startService: () -> Unit = {}
    var stopService: () -> Unit = {}

    /**
     * Checks and requests necessary permissions for running a foreground service,
     * particularly `POST_NOTIFICATIONS` on Android 13 (API 33) and above.
     *
     * This function should be called from your Activity.
     *
     * @param context The current context (typically your Activity).
     * @param onShowRationalDialog Lambda to execute when rationale should be shown to the user. It receives the
     *                             [ActivityResultLauncher] you can use to re-request the permission.
     * @param onGranted Lambda to execute when the permission is granted or already granted.
     */
    fun checkPermissions(
        context: Context,
        onShowRationalDialog: (ActivityResultLauncher<String>?) -> Unit,
        onGranted: () -> Unit
    ) {
        val currentActivity = context.getActivity()
        // Registered under one key and without a lifecycle, so a call from a started activity (e.g. a
        // click handler) works too. Without an activity it is null and no request is made, so onGranted
        // never runs if the permission is missing.
        val requestPermissionLauncher =  currentActivity?.activityResultRegistry?.register(
            "co.galnoren.terminal.h2h.POST_NOTIFICATIONS",
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                onGranted()
            }
        }

        // Below API 33, notifications need no runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            when {
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED -> {
                    onGranted()
                }

                currentActivity != null && ActivityCompat.shouldShowRequestPermissionRationale(
                    currentActivity,
                    Manifest.permission.POST_NOTIFICATIONS
                ) -> {
                    onShowRationalDialog(requestPermissionLauncher)
                }

                else -> {
                    requestPermissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } else {
            onGranted()
        }
    }

    /**
     * Use terminal h2h in a foreground service.
     */
    fun useForegroundService(
        context: Context,
        serviceClass: Class<*>,
        onShowRationalDialog: (ActivityResultLauncher<String>?) -> Unit = {},
    ) {
        checkPermissions(
            context = context,
            onShowRationalDialog = onShowRationalDialog,
        ) {
            useService = true
            // The singleton's lambdas below hold the application, not the (later destroyed) activity.
            val context = context.applicationContext
            // Checked before switching modes. A gateway already running in-process is stopped with
            // super.stop, which skips stopService, and is then restarted inside the service.
            val isLastActive = job?.isActive ?: false
            //Handled by serviceClass: TerminalGatewayForegroundService
            startService = {
                XLogger.debug("Start Service: ${context.isMyServiceRunning(serviceClass)}")
                val intent = Intent(context, serviceClass).apply {
                    action = TerminalGatewayForegroundService.ACTION_START_FOREGROUND_SERVICE
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
            stopService = {
                XLogger.debug("Stop Service: ${context.isMyServiceRunning(serviceClass)}")
                if (context.isMyServiceRunning(serviceClass)) {
                    Intent(context, serviceClass).apply {
                        action = TerminalGatewayForegroundService.ACTION_STOP_FOREGROUND_SERVICE
                    }.also {
                        context.startService(it) }
                }
            }
            if (isLastActive) {
                super.stop(null)
                startService() }
        }
    }

    override fun start(
        scope: CoroutineScope?,
        onComplete: () -> Unit,
        completer: (ErrorData) -> Unit
    ) {
        // With the service, the scope and callbacks passed here are ignored. The service starts
        // the gateway with its own scope and with stopSelf as onComplete.
        if (useService) { startService() }
        else super.start(scope, onComplete, completer)
    }

    override fun stop(terminalID: String?) {
        XLogger.debug("Stop Called")
        // Only a stop without a terminal ID stops the service. The base stop runs in every case.
        if (useService && terminalID == null) { stopService() }
        super.stop(terminalID)
    }
}
