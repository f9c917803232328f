package co.galnoren.terminal.gateway

import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.gateway.data.TerminalDevice

/**
* Encapsulate the Edc Result with given action
*/
suspend inline fun edcResult(
    operation: TerminalOperation,
    action: Action,
    command: Command,
    device: TerminalDevice,
    isSimulation: Boolean
): Result<TerminalResult>? = operation.execute(action, command, device, isSimulation)
