// Stand-in for the AutoLaunch library, which no registry reachable here serves.
// Only enable(): on Linux it writes an XDG autostart entry that starts this program at login.
package io.github.vinceglb.autolaunch

import java.io.File

class AutoLaunch(private val appId: String) {
    private val entry: File
        get() = File(System.getProperty("user.home"), ".config/autostart/$appId.desktop")

    suspend fun enable() {
        val command = ProcessHandle.current().info().commandLine().orElse(null) ?: return
        entry.parentFile.mkdirs()
        entry.writeText("[Desktop Entry]\nType=Application\nName=$appId\nExec=$command\nX-GNOME-Autostart-enabled=true\n")
    }

    suspend fun isEnabled(): Boolean = entry.exists()
}
