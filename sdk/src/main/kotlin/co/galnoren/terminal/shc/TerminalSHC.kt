package co.galnoren.terminal.shc

/**
 * The SHC terminal's HTTP port. The code names no port for SHC; 8090 is the one chosen here.
 */
val SHC_PORTS = listOf(8090)

object TerminalSHC : BaseTerminalSHC()
