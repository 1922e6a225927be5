/*
 * Text returned by a local model call, with optional token usage, provider label, mock flag and
 * finish reason.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RunTokenUsage

data class LocalModelCompletion(
    val content: String,
    val tokenUsage: RunTokenUsage? = null,
    val providerLabel: String,
    val usedMock: Boolean = false,
    val finishReason: String? = null,
)
