/*
 * Turns sendTerminalInput into a one-argument function value that takes the text to send, with the
 * client, scope and five terminal state holders bound at construction. Unlike the reset action, it
 * also holds the draft state, so sendTerminalInput is handed the draft along with output,
 * directory, status and busy flag.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.runtime.RuntimeClient
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SendTerminalInputAction(
    private val activeRuntimeClient: RuntimeClient,
    private val scope: CoroutineScope,
    private val isTerminalShellBusy: MutableState<Boolean>,
    private val terminalShellDraft: MutableState<String>,
    private val terminalShellOutput: MutableState<String>,
    private val terminalShellCwd: MutableState<String?>,
    private val terminalShellStatus: MutableState<String?>,
) : (String) -> Unit {
    /**
     * Only input changes from call to call; every other argument is the instance captured in the
     * constructor.
     */
    override fun invoke(input: String) {
        sendTerminalInput(
            activeRuntimeClient = activeRuntimeClient,
            scope = scope,
            isTerminalShellBusy = isTerminalShellBusy,
            terminalShellDraft = terminalShellDraft,
            terminalShellOutput = terminalShellOutput,
            terminalShellCwd = terminalShellCwd,
            terminalShellStatus = terminalShellStatus,
            input = input,
        )
    }
}
