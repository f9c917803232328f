/*
 * Provides the desktop version of the Bluetooth service factory as an anonymous object that never
 * touches a device: scanning finds nothing and connecting does nothing. Each call creates its own
 * connection-state flow, which starts as DISCONNECTED.
 */
package co.galnoren.terminal.bri.di

import co.galnoren.terminal.core.data.BluetoothData
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.di.BluetoothService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonElement

actual fun getBriBluetoothService(
    resultFlow: MutableStateFlow<co.galnoren.terminal.core.data.Result<JsonElement>>
): BluetoothService {
    // Nothing in the returned object writes to this flow, so the state stays DISCONNECTED.
    val connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    return object : BluetoothService {
        override fun scan(): List<BluetoothData<Any>> {
            // Callers always get an empty device list.
            return listOf()
        }

        override fun connect() {
            // Do nothing
        }

        override suspend fun send(data: ByteArray): co.galnoren.terminal.core.data.Result<JsonElement?> {
            TODO("Not yet implemented")
        }

        override fun close() {
            TODO("Not yet implemented")
        }

        // Exposed through a read-only view so callers cannot change the state.
        override val state: Flow<ConnectionState>
            get() = connectionState.asStateFlow()

        // The mapping runs on each emitted state, so with the state fixed at DISCONNECTED it only
        // emits false.
        override fun isConnected() = connectionState.map {
            it == ConnectionState.CONNECTED
        }

    }
}
