/*
 * Backs the shared settings facade with java.util.prefs, under a user-root node named after this
 * object. createDataStore must run before any read or write.
 */
package co.galnoren.terminal.app.storage

import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.coroutines.FlowSettings
import com.russhwolf.settings.coroutines.toFlowSettings
import java.util.prefs.Preferences

object DesktopAppDataStore : AppDataStoreInterface() {
    fun createDataStore(): FlowSettings {
        val delegate = Preferences.userRoot().node(this::class.simpleName)
        store = PreferencesSettings(delegate).toFlowSettings()
        return store
    }
}
