/*
 * Bundles the values a save needs into a no-argument function, so calling it forwards them
 * unchanged to `AddTrustedAgentCard$save` along with the focus and keyboard handles.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class AddTrustedAgentCardAction(
    private val agentId: String,
    private val isSaving: Boolean,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val onSave: () -> Unit
) : () -> Unit {
    override fun invoke() {
        `AddTrustedAgentCard$save`(agentId, isSaving, focusManager, keyboardController, onSave)
    }
}
