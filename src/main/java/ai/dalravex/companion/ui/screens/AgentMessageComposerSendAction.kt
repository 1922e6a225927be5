/*
 * Captures a draft, the sending flag, focus and keyboard handles and two callbacks as a
 * no-argument function, whose invocation passes them unchanged to `AgentMessageComposer$send`.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class AgentMessageComposerSendAction(
    private val draft: String,
    private val isSending: Boolean,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val onFocusChanged: (Boolean) -> Unit,
    private val onSend: () -> Unit
) : () -> Unit {
    override fun invoke() {
        `AgentMessageComposer$send`(draft, isSending, focusManager, keyboardController, onFocusChanged, onSend)
    }
}
