package co.galnoren.terminal.cashup.data

/**
 * Payment methods named in a command's payload.
 */
enum class CashupPaymentMethod {
    CARD,
    QRIS;

    companion object {
        /**
         * The first entry whose name occurs in [value], ignoring case, so "ID_QRIS" gives QRIS.
         * Text naming no entry gives null.
         */
        fun toEnum(value: String): CashupPaymentMethod? =
            entries.firstOrNull { value.contains(it.name, ignoreCase = true) }
    }
}
