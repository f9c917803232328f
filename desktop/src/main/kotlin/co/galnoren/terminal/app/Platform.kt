/*
 * Declares a named platform that each target supplies through getPlatform.
 */
package co.galnoren.terminal.app

interface Platform {
    val name: String
}

expect fun getPlatform(): Platform
