/*
 * Holds the answer of a local run, with an optional artifact, optional token usage and any
 * progress events.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RunProgressEvent
import ai.dalravex.companion.runtime.RunTokenUsage

data class LocalExecutionOutput(
    val answer: String,
    val artifact: LocalArtifact? = null,
    val tokenUsage: RunTokenUsage? = null,
    val events: List<RunProgressEvent> = emptyList(),
)
