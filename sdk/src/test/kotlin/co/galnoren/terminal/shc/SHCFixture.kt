package co.galnoren.terminal.shc

import co.galnoren.terminal.core.ProviderFixture
import co.galnoren.terminal.stubs.shc.SHCTerminalStub

/** The stand-in SHC terminal at SHC_PORTS.first() and a gateway with TerminalSHC added. */
object SHCFixture : ProviderFixture("SHC00001", TerminalSHC, { SHCTerminalStub(SHC_PORTS.first(), terminalId = it).start() })
