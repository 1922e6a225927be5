/*
 * Immutable record of one skill-run event; step, backend, risk and timestamp default to null.
 */
package ai.dalravex.companion.runtime

data class SkillRunEvent(
    val runId: String,
    val skillId: String,
    val eventType: String,
    val stepId: String? = null,
    val title: String,
    val message: String,
    val backend: String? = null,
    val risk: SkillRisk? = null,
    val timestamp: Long? = null,
)
