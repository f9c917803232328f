package co.galnoren.terminal.core.di

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * The operating system the SDK runs on; [name] is "windows", "mac", "linux" or the os.name as given.
 */
class Platform internal constructor(val name: String)

fun getPlatform(): Platform {
    val os = System.getProperty("os.name").orEmpty().lowercase()
    return Platform(
        when {
            os.startsWith("windows") -> "windows"
            os.startsWith("mac") -> "mac"
            os.contains("linux") -> "linux"
            else -> os
        }
    )
}

@get:JvmName("currentPlatform")
val platform: Platform by lazy { getPlatform() }

/**
 * The first site-local IPv4 address of an interface that is up, else its first other IPv4
 * address, or null when there is none.
 */
fun getDeviceIPAddress(): String? {
    return try {
        val addresses = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
        (addresses.firstOrNull { it.isSiteLocalAddress } ?: addresses.firstOrNull())
            ?.hostAddress
    } catch (e: Exception) {
        null
    }
}

@get:JvmName("currentDeviceIPAddress")
val deviceIPAddress: String?
    get() = getDeviceIPAddress()
