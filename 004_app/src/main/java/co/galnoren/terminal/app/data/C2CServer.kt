package co.galnoren.terminal.app.data

import kotlinx.serialization.Serializable

@Serializable
class C2CServer {
    /**
     * A getter without a backing field is not serialized, so this always reads 8189.
     */
    val port: Int
        get() = 8189
}
