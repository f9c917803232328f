/*
 * Contract for a provider's Bluetooth link. It scans for nearby devices, connects, sends raw
 * bytes, gets a JSON reply wrapped in Result, and closes.
 */
package co.galnoren.terminal.core.di

import co.galnoren.terminal.core.data.BluetoothData
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonElement

/**
 * Bluetooth transport of a provider.
 */
interface BluetoothService {
    fun scan(): List<BluetoothData<Any>>

    fun connect()

    suspend fun send(data: ByteArray): Result<JsonElement?>

    fun close()

    val state: Flow<ConnectionState>

    fun isConnected(): Flow<Boolean>
}
