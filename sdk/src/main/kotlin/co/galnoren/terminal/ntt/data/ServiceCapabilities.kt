/*
 * Records which QR services, scan or show-QR, a payment method allows.
 */
package co.galnoren.terminal.ntt.data

data class ServiceCapabilities(
    val supportsScan: Boolean,
    val supportsShowQr: Boolean
)
