/*
 * A function value that takes any argument, including null, and discards it without any effect.
 */
package co.galnoren.terminal.app

internal object GalnorenTerminalGatewayDataStateIgnore : (Any?) -> Unit {
    @Suppress("UNUSED_PARAMETER")
    fun ignore(it: Any?) {}
    override fun invoke(discardedValue: Any?) {
        ignore(discardedValue)
    }
}
