/*
 * Carries what a share task submits: display text, prompt text, attachments and whether to
 * auto-submit.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.IntentAttachment

data class ShareTaskRequest(
    val displayText: String,
    val submitText: String,
    val attachments: List<IntentAttachment>,
    val autoSubmit: Boolean,
)
