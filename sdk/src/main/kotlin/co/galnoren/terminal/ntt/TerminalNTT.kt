package co.galnoren.terminal.ntt

/**
 * The NTT EDC's TCP port. The code names no port for NTT; 7010 is the one chosen here.
 */
val NTT_PORTS = listOf(7010)

object TerminalNTT : BaseTerminalNTT()
