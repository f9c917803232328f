/*
 * Lists the NTT transaction kinds as a serializable TerminalAction, each carrying the string it is
 * sent as.
 */
package co.galnoren.terminal.ntt.data

import co.galnoren.terminal.core.data.TerminalAction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class NTTTransactionType(val value: String) : TerminalAction {
    @SerialName("SALE")
    SALE("SALE"),

    @SerialName("PREAUTH")
    PREAUTH("PREAUTH"),

    @SerialName("VOID")
    VOID("VOID"),

    @SerialName("QUERY")
    QUERY("QUERY"),

    @SerialName("PRECOMP")
    PRECOMP("PRECOMP");

    /**
     * Every entry's value equals its name.
     */
    override fun toString(): String = value
}
