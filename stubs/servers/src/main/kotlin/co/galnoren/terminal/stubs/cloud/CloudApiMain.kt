// Stand-in for the maker's cloud API: command-line start.
// Arguments (all optional, in this order; "-" keeps the default):
//   port test-key live-key latest-version download-url commands-file
// then options: --min-version=V (older versions get FORCE_UPDATE), --terminals=T1,T2 (the only terminal ids known).
package co.galnoren.terminal.stubs.cloud

import java.io.File

fun main(args: Array<String>) {
    val options = args.filter { it.startsWith("--") }.associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=', "") }
    val positional = args.filterNot { it.startsWith("--") }.map { it.takeUnless { value -> value == "-" } }
    val defaults = CloudApiConfig()
    val port = positional.getOrNull(0)?.toInt() ?: defaults.port
    val latestVersion = positional.getOrNull(3) ?: defaults.latestVersion
    val config = CloudApiConfig(
        port = port,
        testKey = positional.getOrNull(1) ?: defaults.testKey,
        liveKey = positional.getOrNull(2) ?: defaults.liveKey,
        latestVersion = latestVersion,
        downloadUrl = positional.getOrNull(4) ?: "https://127.0.0.1:$port/downloads/gateway-$latestVersion.msi",
        commandsFile = positional.getOrNull(5)?.let(::File),
        minVersion = options["min-version"]?.takeIf { it.isNotBlank() },
        terminalIds = options["terminals"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet(),
    )
    val standIn = CloudApiStandIn(config).start()
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    println("Cloud API stand-in on ${standIn.baseUrl(CloudApiStandIn.INTEGRATION)} (test key) and ${standIn.baseUrl(CloudApiStandIn.LIVE)} (live key)")
    println("latest version ${config.latestVersion}${config.minVersion?.let { ", minimum $it" } ?: ""}; commands file ${config.commandsFile ?: "none"}")
    Thread.currentThread().join()
}
