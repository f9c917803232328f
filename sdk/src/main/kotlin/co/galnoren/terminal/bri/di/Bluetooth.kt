package co.galnoren.terminal.bri.di

import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.di.BluetoothService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement

/**
 * The BRI Bluetooth transport of the platform; each platform's actual publishes its replies to
 * [resultFlow].
 */
expect fun getBriBluetoothService(
    resultFlow: MutableStateFlow<Result<JsonElement>>
): BluetoothService
