/*
 * Groups two prompt text pieces: action evidence and an event fallback.
 */
package ai.dalravex.companion.runtime.local

internal data class DemoModelPromptEvidence(
    val actionEvidence: String,
    val eventFallback: String,
)
