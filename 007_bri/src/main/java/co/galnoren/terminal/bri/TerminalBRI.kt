package co.galnoren.terminal.bri

import co.galnoren.terminal.bri.data.SaleMethod
import co.galnoren.terminal.bri.data.ServicePaymentMethod

internal val BRI_PORTS = listOf(6746, 6747)

// matches when the method's value contains this string
internal fun String.toSaleMethod(): SaleMethod {
    // The receiver is searched for inside each method's value, not the other way round. An empty
    // receiver therefore yields PURCHASE, and null values never match.
    return if (
        listOf(
            ServicePaymentMethod.ID_CONTACTLESS,
            ServicePaymentMethod.ID_INSERT_CARD,
        ).any { it.value?.contains(this, ignoreCase = true) == true }
    ) {
        SaleMethod.PURCHASE
    } else if (ServicePaymentMethod.ID_QRIS.value?.contains(this, ignoreCase = true) == true) {
        SaleMethod.QRIS
    } else if (ServicePaymentMethod.ID_BRIZZI.value?.contains(this, ignoreCase = true) == true) {
        SaleMethod.BRIZZI
    } else {
        SaleMethod.NONE
    }
}
