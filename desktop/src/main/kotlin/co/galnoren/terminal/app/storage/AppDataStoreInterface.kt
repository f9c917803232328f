/*
 * Defines a settings facade over a FlowSettings store that a subclass must assign before use.
 * Reads come back as flows and writes suspend. The DataStore keys passed in supply only their name
 * strings.
 */
package co.galnoren.terminal.app.storage

import androidx.datastore.preferences.core.Preferences
import com.russhwolf.settings.coroutines.FlowSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

abstract class AppDataStoreInterface {
    fun isInitialized(): Boolean {
        return this::store.isInitialized
    }

    /**
     * A subclass sets this. Until then isInitialized is false and any call that uses the store
     * throws UninitializedPropertyAccessException.
     */
    protected lateinit var store: FlowSettings

    fun <T> get(key: Preferences.Key<T>): Flow<T?> {
        return flowOf(null)
    }

    fun getString(key: Preferences.Key<String>, defaultValue: String): Flow<String> {
        return store.getStringFlow(
            key = key.name,
            defaultValue = defaultValue
        )
    }

    fun getBoolean(key: Preferences.Key<Boolean>, defaultValue: Boolean): Flow<Boolean> {
        return store.getBooleanFlow(
            key = key.name,
            defaultValue = defaultValue
        )
    }

    suspend fun <T> put(key: Preferences.Key<T>, value: T) {
        // Dispatches on the runtime type of value, so 3 goes to putInt. Strings and any other type
        // are stored through toString.
        return when (value) {
            is Double -> store.putDouble(key.name, value)
            is Float -> store.putFloat(key.name, value)
            is Boolean -> store.putBoolean(key.name, value)
            is Long -> store.putLong(key.name, value)
            is Int -> store.putInt(key.name, value)
            else -> store.putString(key.name, value.toString())
        }
    }
}

/**
 * The platform's data store.
 */
expect fun getAppDataStore(): AppDataStoreInterface
