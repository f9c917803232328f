/*
 * Lists the generic payment method kinds: card, QR and BRIZZI.
 */
package co.galnoren.terminal.core.data

import kotlinx.serialization.Serializable

@Serializable
enum class GenericPaymentMethod {
    CARD,
    QR,
    BRIZZI
}
