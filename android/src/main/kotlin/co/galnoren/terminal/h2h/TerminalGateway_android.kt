package co.galnoren.terminal.h2h

import android.app.ActivityManager
import android.content.Context

/**
 * Helper extension function to check if a specific service class is currently running.
 * Useful for verifying the status of the foreground service.
 *
 * @param serviceClass The Class object of the service to check (e.g., TerminalGatewayForegroundService::class.java).
 * @return `true` if the service is running, `false` otherwise.
 */
@Suppress("DEPRECATION")
fun Context.isMyServiceRunning(serviceClass: Class<*>): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Matches by class name, so pass the exact subclass that was started. From API 26 this list
    // holds only the caller's own services.
    return manager.getRunningServices(Integer.MAX_VALUE)
        .any { it.service.className == serviceClass.name }
}
