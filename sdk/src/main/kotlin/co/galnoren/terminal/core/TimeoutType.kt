package co.galnoren.terminal.core

/**
 * Kinds of transaction whose timeout the operator sets.
 */
enum class TimeoutType {
    CARD,
    QR,
}
