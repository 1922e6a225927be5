/*
 * Wraps setTaskAttachments as a callback that takes only the attachment list and supplies the
 * captured backend key and state holder.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.runtime.IntentAttachment

import androidx.compose.runtime.MutableState

internal class SetTaskAttachmentsAction(
    private val activeBackendKey: String,
    private val taskAttachmentsByBackend: MutableState<Map<String, List<IntentAttachment>>>
) : (List<IntentAttachment>) -> Unit {
    /**
     * The backend key is fixed when the object is built, so an instance kept after a backend
     * switch still passes the old key.
     */
    override fun invoke(attachments: List<IntentAttachment>) = setTaskAttachments(
        activeBackendKey = activeBackendKey,
        taskAttachmentsByBackend = taskAttachmentsByBackend,
        attachments = attachments
    )
}
