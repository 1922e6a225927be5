/*
 * Carries drafted markdown, a refined flag, a message and optional replay evidence.
 */
package ai.dalravex.companion.runtime.local

data class DemoSkillDraftResult(
    val markdown: String,
    val refined: Boolean,
    val message: String,
    val replayEvidence: DemoReplayEvidence? = null,
)
