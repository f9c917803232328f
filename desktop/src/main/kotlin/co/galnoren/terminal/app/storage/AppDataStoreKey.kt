/*
 * Declares the named keys that settings are stored under. The storage facade reads and writes by
 * each key's name, so renaming a string leaves earlier saved values unread.
 */
package co.galnoren.terminal.app.storage

import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey

object AppDataStoreKey {
    val API_KEY = stringKey("api_key")
    val TEST_API_KEY = stringKey("test_api_key")
    val IP_ADDRESS = stringKey("ip_address")
    val IP_ADDRESSES = stringKey("ip_addresses")
    val TID = stringKey("tid")
    val DEVICES = stringKey("devices")

    val TEST_MODE = booleanKey("test_mode")
    val THEME = stringKey("theme")

    val CONFIG = stringKey("config")
}
