/*
 * Lists two service types, SCAN and SHOWQR, carrying no data.
 */
package co.galnoren.terminal.atom.data

enum class ServiceType {
    SCAN,
    SHOWQR
}
