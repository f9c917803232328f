/*
 * Holds header field name strings, including the API key header.
 */
package co.galnoren.terminal.app.service

object HeaderField {
    const val SIMULATION = "simulation"
    const val API_KEY = "X-API-KEY"
    const val PRETTY_PRINT = "pretty-print"
    const val provider = "provider"
}
