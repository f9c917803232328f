/*
 * Calls the callback once, synchronously, with the given Boolean unchanged.
 */
package co.galnoren.terminal.gateway

fun reportService(
    value: Boolean,
    onResult: (Boolean) -> Unit
) {
    onResult(value)
}
