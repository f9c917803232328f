package co.galnoren.terminal.app.composable

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.node.Ref
import androidx.datastore.preferences.core.Preferences
import co.galnoren.terminal.app.storage.getAppDataStore
import co.galnoren.terminal.core.util.xenJson
import kotlinx.coroutines.flow.collectLatest

/**
 * Map a DataStore flow of type [T] as a local state that is saved to DataStore when updated
 *
 * NOTE: Without this delegation, usually we use 2 separate states to collect and save data
 * ```
 * val dataState = getDataState<MyData>(DATASTORE_KEY)
 * var localState by rememberSaveable { mutableStateOf<MyData?>(null) }
 * LaunchedEffect(dataState.value) {
 *     dataState.value?.let {
 *         if (localState != it) localState = it
 *     }
 * }
 * LaunchedEffect(localState) {
 *     localState?.let {
 *         // Save back the updated data to DataStore
 *         getAppDataStore().put(
 *             key = DATASTORE_KEY,
 *             value = it,
 *         )
 *     }
 * }
 * ```
 *
 * After mapping to a delegated variable, we only need 1 state [T] to control both
 * ```
 * var state: MyData? by getDataState<MyData>(
 *     dataKey = DATASTORE_KEY,
 *     autoSaved = true,
 * )
 * ```
 *
 * @param autoSaved automatically save the value to DataStore whenever it changes if set to true. Default to false, in which case the value is not saved
 * @param transform use this to transform the decoded data before it is set to the state
 */
@Composable
inline fun <reified T> getDataState(
    dataKey: Preferences.Key<String>,
    key: Any? = Unit,
    autoSaved: Boolean = false,
    noinline transform: (T) -> T = { it },
    noinline onValueChange: (value: T) -> Unit = {}
): MutableState<T?> {
    // Stays null until DataStore emits, so callers must handle null on first composition.
    val state = remember { mutableStateOf<T?>(null) }

    // Last saved data
    val saved = remember { Ref<String>() }

    // Restarts when dataKey or key changes; collectLatest drops an emission still being handled
    // when a newer one arrives.
    LaunchedEffect(dataKey, key) {
        // A missing key reads as "{}", so T must decode from "{}" (every field defaulted);
        // otherwise the fallback decode throws as well.
        getAppDataStore().getString(dataKey, "{}").collectLatest { string ->
            // Catch exceptions so logic still works when DataStore falls back to default empty json
            @Suppress("TooGenericExceptionCaught")
            val data = try {
                xenJson.decodeFromString<T>(string)
            } catch (e: Exception) {
                // Fallback to empty/initial value of type T
                xenJson.decodeFromString<T>("{}")
            }

            // Only the state gets the transformed value; onValueChange receives the data as
            // decoded.
            state.value = transform(data)

            // Invoke callback with the decoded data
            onValueChange(data)
        }
    }

    if (autoSaved) {
        val value = state.value
        // Keyed on the value, so this runs once per distinct value; null is never written.
        LaunchedEffect(value) {
            // saved starts empty, so the first loaded value is encoded and written back once;
            // later writes are skipped while the encoding matches the last write.
            val string = value?.let { xenJson.encodeToString(value) }
            // Save data if value is updated
            if (string != null && saved.value != string) {
                // Save data back to DataStore
                getAppDataStore().put(
                    key = dataKey,
                    value = string,
                )

                // Update last saved data
                saved.value = string
            }
        }
    }

    return state
}

/**
 * Map a DataStore flow of type [String] (comma separated) to a [List] of [String]
 */
@Composable
fun getStringListState(
    dataKey: Preferences.Key<String>,
    key: Any? = Unit,
    onValueChange: (value: List<String>) -> Unit = {}
): MutableState<List<String>?> {
    val state = remember { mutableStateOf<List<String>?>(null) }

    LaunchedEffect(dataKey, key) {
        getAppDataStore().getString(dataKey, "").collectLatest {
            // An empty string maps to an empty list because "".split(",") would give [""]; "a,b"
            // gives ["a", "b"].
            val list = if (it.isEmpty()) emptyList() else it.split(",")

            state.value = list

            // Invoke callback with data transformed
            onValueChange(list)
        }
    }

    return state
}

/**
 * Map a DataStore flow of type [String] to a state
 */
@Composable
fun getStringState(
    dataKey: Preferences.Key<String>,
    key: Any? = Unit,
    autoSaved: Boolean = false,
    onValueChange: (value: String) -> Unit = {}
): MutableState<String?> {
    val state = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(dataKey, key) {
        getAppDataStore().getString(dataKey, "").collectLatest {
            // The equality check keeps onValueChange from firing again when DataStore emits the
            // value this state already holds, such as one it just saved.
            if (state.value != it) {
                state.value = it

                // Invoke callback with the new value
                onValueChange(it)
            }
        }
    }

    if (autoSaved) {
        val value = state.value
        // Unlike getDataState there is no last-saved check, so every non-null value, including the
        // one just loaded, is written.
        LaunchedEffect(value) {
            // Save data if value is updated
            value?.let {
                // Save data back to DataStore
                getAppDataStore().put(
                    key = dataKey,
                    value = it
                )
            }
        }
    }

    return state
}

/**
 * Map a DataStore flow of type [Boolean] to a state
 */
@Composable
fun getBooleanState(
    dataKey: Preferences.Key<Boolean>,
    key: Any? = Unit,
    autoSaved: Boolean = false,
    onValueChange: (value: Boolean) -> Unit = {}
): MutableState<Boolean?> {
    val state = remember { mutableStateOf<Boolean?>(null) }

    LaunchedEffect(dataKey, key) {
        // A missing key reads as true.
        getAppDataStore().getBoolean(dataKey, true).collectLatest {
            if (state.value != it) {
                state.value = it

                // Invoke callback with the new value
                onValueChange(it)
            }
        }
    }

    if (autoSaved) {
        val value = state.value
        LaunchedEffect(value) {
            // Save data if value is updated
            value?.let {
                // Save data back to DataStore
                getAppDataStore().put(
                    key = dataKey,
                    value = it
                )
            }
        }
    }

    return state
}
