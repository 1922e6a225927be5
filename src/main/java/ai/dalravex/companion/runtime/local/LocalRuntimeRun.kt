/*
 * Immutable record of one local agent run: its ids, lifecycle state, status message, prompt and
 * reply text, attachments, timing, token and UI metrics, artifact and progress events. Optional
 * fields default to null or to empty lists. A run therefore needs only ids, state, message,
 * prompt, userText and both timestamps, and later changes produce new instances through copy.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.RunArtifact
import ai.dalravex.companion.runtime.RunProgressEvent
import ai.dalravex.companion.runtime.RunTokenUsage
import ai.dalravex.companion.runtime.RunUiMetrics
import ai.dalravex.companion.runtime.RuntimeRunState

internal data class LocalRuntimeRun(
    val runId: String,
    val sessionId: String,
    val state: RuntimeRunState,
    val message: String,
    val result: String? = null,
    val prompt: String,
    val userText: String,
    val agentText: String? = null,
    val attachments: List<IntentAttachment> = emptyList(),
    val startedAt: Long,
    val updatedAt: Long,
    val runtimeMs: Long? = null,
    val tokenUsage: RunTokenUsage? = null,
    val uiMetrics: RunUiMetrics? = null,
    val artifact: RunArtifact? = null,
    val events: List<RunProgressEvent> = emptyList(),
)
