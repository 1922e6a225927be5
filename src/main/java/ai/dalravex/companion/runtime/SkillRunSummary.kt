/*
 * Immutable snapshot of a skill run: runId, skillId and status are required, fallbackRequired
 * defaults to false and every other field to null.
 */
package ai.dalravex.companion.runtime

data class SkillRunSummary(
    val runId: String,
    val skillId: String,
    val status: SkillRunStatus,
    val sessionId: String? = null,
    val userText: String? = null,
    val startedAt: Long? = null,
    val finishedAt: Long? = null,
    val currentStep: String? = null,
    val resultSummary: String? = null,
    val errorSummary: String? = null,
    val message: String? = null,
    val fallbackRequired: Boolean = false,
    val contextFingerprint: String? = null,
)
