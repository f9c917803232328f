package co.galnoren.terminal.core.data

enum class ConnectionState {
    UNKNOWN,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    UNREACHABLE,
    UNSUPPORTED,
}

enum class ConnectionType {
    WIFI,
    BLUETOOTH,
}

/**
 * A device found by a Bluetooth scan.
 */
data class BluetoothData<T>(
    val name: String?,
    val address: String?,
    val device: T,
)
