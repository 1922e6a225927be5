/*
 * Reports the outcome of an intent submission as a required success flag and message, with
 * optional run details.
 */
package ai.dalravex.companion.runtime

import ai.dalravex.companion.canvas.CanvasSchema

/**
 * When omitted, state stays Unknown and attachments stay empty.
 */
data class IntentSubmitResult(
    val success: Boolean,
    val message: String,
    val runId: String? = null,
    val sessionId: String? = null,
    val state: RuntimeRunState = RuntimeRunState.Unknown,
    val userText: String? = null,
    val attachments: List<IntentAttachment> = emptyList(),
    val canvas: CanvasSchema? = null,
)
