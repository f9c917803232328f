/*
 * Kinds of command that the cloud's commands endpoint can return.
 */
package co.galnoren.terminal.core.data.response

import kotlinx.serialization.Serializable

@Serializable
enum class CommandType {
    PAY,
    VOID,
    REFUND,
    PRINT_RECEIPT,
    SETTLE,
    UNKNOWN,
}
