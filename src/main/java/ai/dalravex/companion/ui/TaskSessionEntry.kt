/*
 * Immutable record of one session message: a role, text and a creation time read from the clock at
 * construction, plus optional run fields that default to null, empty or the Unknown state.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.RunArtifact
import ai.dalravex.companion.runtime.RunTokenUsage
import ai.dalravex.companion.runtime.RuntimeRunState

data class TaskSessionEntry(
    val id: String,
    val role: TaskSessionRole,
    val text: String,
    val createdAt: Long = System.currentTimeMillis(),
    val runId: String? = null,
    val state: RuntimeRunState = RuntimeRunState.Unknown,
    val runtimeMs: Long? = null,
    val tokenUsage: RunTokenUsage? = null,
    val attachments: List<IntentAttachment> = emptyList(),
    val artifact: RunArtifact? = null,
)
