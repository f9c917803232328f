/*
 * On the JVM, names the platform after the running Java version.
 */
package co.galnoren.terminal.app

actual fun getPlatform(): Platform = JVMPlatform()

class JVMPlatform : Platform {
    override val name: String = "Java ${System.getProperty("java.version")}"
}
