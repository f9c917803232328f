package co.galnoren.terminal.core

import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.util.ActionJob

/**
 * Base of every operation: a single provider ([TerminalOperation]) or a set of them.
 */
abstract class BaseTerminalOperation {
    /**
     * Runs [payload] on [device]. With [isSynchronize] the terminal is locked and the action
     * verified for the call.
     */
    protected abstract suspend fun doAction(
        actionJob: ActionJob,
        payload: Action,
        device: TerminalDevice,
        orderId: String?,
        paymentRequestId: String?,
        isSimulation: Boolean,
        isSynchronize: Boolean = true,
    ): Result<TerminalResult>?

    /** Cloud commands waiting for the given terminals. */
    suspend fun commands(terminalDevices: List<String>): Result<List<Command>> {
        return TerminalApp.terminal.networkService.commands(terminalDevices)
    }
}
