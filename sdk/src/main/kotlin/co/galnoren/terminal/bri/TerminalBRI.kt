package co.galnoren.terminal.bri

import co.galnoren.terminal.bri.data.BRIPaymentMethod
import co.galnoren.terminal.bri.data.ServicePaymentMethod

val BRI_PORTS = listOf(6746, 6747)

/**
 * The BRI provider that programs register (addProvider) and the SDK builders use for new order IDs.
 */
object TerminalBRI : BaseTerminalBRI()

// Maps a service payment method name to the BRI sale method whose service value contains it.
internal fun String.toSaleMethod(): BRIPaymentMethod =
    when {
        // Case-insensitive substring test where the first matching branch wins, so a contactless
        // name also gives INSERT_CARD rather than CONTACTLESS.
        listOf(ServicePaymentMethod.ID_CONTACTLESS, ServicePaymentMethod.ID_INSERT_CARD).any {
            it.value?.contains(this, true) == true
        } -> BRIPaymentMethod.INSERT_CARD

        ServicePaymentMethod.ID_QRIS.value?.contains(this, true) == true -> BRIPaymentMethod.QRIS
        ServicePaymentMethod.ID_BRIZZI.value?.contains(this, true) == true -> BRIPaymentMethod.BRIZZI

        else -> BRIPaymentMethod.NONE
    }
