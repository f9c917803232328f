package co.galnoren.terminal.ntt.data

/**
 * Enum representing allowed terminal actions
 */
internal enum class NTTTerminalAction {
    /**
     * Only sale and void are listed, a subset of NTTTransactionType.
     */
    SALE,
    VOID
}
