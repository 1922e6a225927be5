/*
 * Wraps setTaskDraft as a callback that takes only the draft text and supplies the captured
 * backend key and both per-backend maps.
 */
package ai.dalravex.companion.ui

import androidx.compose.runtime.MutableState

internal class SetTaskDraftAction(
    private val activeBackendKey: String,
    private val taskDraftsByBackend: MutableState<Map<String, String>>,
    private val taskInstructionPrefixesByBackend: MutableState<Map<String, String>>
) : (String) -> Unit {
    /**
     * Both maps have the type Map<String, String>, so named arguments keep them from being swapped
     * if setTaskDraft's parameter order changes.
     */
    override fun invoke(draft: String) = setTaskDraft(
        activeBackendKey = activeBackendKey,
        taskDraftsByBackend = taskDraftsByBackend,
        taskInstructionPrefixesByBackend = taskInstructionPrefixesByBackend,
        draft = draft
    )
}
