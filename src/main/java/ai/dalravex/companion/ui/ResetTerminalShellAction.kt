/*
 * Binds resetTerminalShell to a fixed client, coroutine scope and four terminal state holders, and
 * exposes it as a no-argument function value. Every call forwards the same instances given to the
 * constructor, so the busy flag, output, working directory and status that resetTerminalShell
 * receives are the ones the creator reads.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.runtime.RuntimeClient
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ResetTerminalShellAction(
    private val activeRuntimeClient: RuntimeClient,
    private val scope: CoroutineScope,
    private val isTerminalShellBusy: MutableState<Boolean>,
    private val terminalShellOutput: MutableState<String>,
    private val terminalShellCwd: MutableState<String?>,
    private val terminalShellStatus: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        resetTerminalShell(
            activeRuntimeClient = activeRuntimeClient,
            scope = scope,
            isTerminalShellBusy = isTerminalShellBusy,
            terminalShellOutput = terminalShellOutput,
            terminalShellCwd = terminalShellCwd,
            terminalShellStatus = terminalShellStatus,
        )
    }
}
