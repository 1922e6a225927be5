/*
 * Immutable snapshot of one run's status. Only success, runId, state and message must be supplied;
 * the other fields default to null when the status carries no such detail.
 */
package ai.dalravex.companion.runtime

import ai.dalravex.companion.canvas.CanvasSchema

data class RunStatusResult(
    val success: Boolean,
    val runId: String,
    val sessionId: String? = null,
    val state: RuntimeRunState,
    val message: String,
    val result: String? = null,
    val progress: RunProgress? = null,
    val prompt: String? = null,
    val userText: String? = null,
    val attachments: List<IntentAttachment> = emptyList(),
    val startedAt: Long? = null,
    val updatedAt: Long? = null,
    val runtimeMs: Long? = null,
    val tokenUsage: RunTokenUsage? = null,
    val uiMetrics: RunUiMetrics? = null,
    val canvas: CanvasSchema? = null,
    val artifact: RunArtifact? = null
)
