/*
 * Shortcuts for choosing a BRI payment method and for creating a TerminalDevice under the BRI
 * provider.
 */
@file:JvmName("BRIPaymentMethodKt")

package co.galnoren.terminal.bri.data

import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.core.data.PaymentMethod
import co.galnoren.terminal.core.data.TerminalDevice

/**
 * The receiver is ignored; each of these returns a fixed constant.
 */
fun PaymentMethod.qris(): BRIPaymentMethod = BRIPaymentMethod.QRIS

fun PaymentMethod.brizzi(): BRIPaymentMethod = BRIPaymentMethod.BRIZZI

fun PaymentMethod.insertCard(): BRIPaymentMethod = BRIPaymentMethod.INSERT_CARD

fun PaymentMethod.contactless(): BRIPaymentMethod = BRIPaymentMethod.CONTACTLESS

@Suppress("ktlint:standars:function-naming")
fun TerminalDevice.Companion.bri(
    id: String,
    ipAddress: String,
): TerminalDevice = TerminalDevice.create(
    id = id,
    ipAddress = ipAddress,
    provider = TerminalBRI.terminalProvider.name
)
