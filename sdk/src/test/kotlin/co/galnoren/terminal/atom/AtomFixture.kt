package co.galnoren.terminal.atom

import co.galnoren.terminal.core.ProviderFixture
import co.galnoren.terminal.stubs.atom.AtomTerminalStub

/** The stand-in Atom terminal at ATOM_PORTS.first() and a gateway with TerminalAtom added. */
object AtomFixture : ProviderFixture("ATOM0001", TerminalAtom, { AtomTerminalStub(ATOM_PORTS.first(), terminalId = it).start() })
