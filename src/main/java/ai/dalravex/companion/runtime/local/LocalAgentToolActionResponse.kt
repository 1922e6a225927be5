/*
 * Pairs a parsed action with the raw model text and optional token usage.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RunTokenUsage

internal data class LocalAgentToolActionResponse(
    val action: LocalAgentToolAction,
    val rawContent: String,
    val tokenUsage: RunTokenUsage? = null,
)
