/*
 * Declares the two terminal actions, sale and void, as plain enum constants.
 */
package co.galnoren.terminal.shc.data

enum class SHCTerminalAction {
    SALE,
    VOID,
}
