/*
 * The two connection types held by ConnectionManager; unlike ConnectionMode, this enum has no
 * serializer.
 */
package co.galnoren.terminal.app.data

enum class ConnectionType {
    HOST_TO_HOST,
    CLIENT_TO_CLIENT
}
