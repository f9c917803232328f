/*
 * Marker interface with no members, so implementing it adds no behaviour.
 */
package co.galnoren.terminal.app.data

interface BaseRequest
