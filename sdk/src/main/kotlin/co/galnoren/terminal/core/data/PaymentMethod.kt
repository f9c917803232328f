package co.galnoren.terminal.core.data

/**
 * A payment method as the API names it; providers implement it with their own enums.
 */
interface PaymentMethod {
    val value: String?

    companion object {
        private data class Named(override val value: String?) : PaymentMethod

        fun fromValue(value: String): PaymentMethod = Named(value)
    }
}
