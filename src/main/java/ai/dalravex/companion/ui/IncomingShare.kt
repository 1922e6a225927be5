/*
 * Carries shared text and attachments, and counts as empty only when the text is blank and there
 * are no attachments.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.runtime.IntentAttachment

data class IncomingShare(
    val text: String = "",
    val attachments: List<IntentAttachment> = emptyList()
) {
    val isEmpty: Boolean
        get() = text.isBlank() && attachments.isEmpty()
}
