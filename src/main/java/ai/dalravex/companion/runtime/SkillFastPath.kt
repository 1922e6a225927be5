/*
 * Immutable record of a skill fast path, holding display text, input specs, success and failure
 * tallies and an optional last run time.
 */
package ai.dalravex.companion.runtime

/**
 * Both counters start at zero, lastRunAt defaults to null and canRun to false.
 */
data class SkillFastPath(
    val id: String,
    val title: String,
    val description: String,
    val source: SkillFastPathSource = SkillFastPathSource.Unknown,
    val status: SkillStatus = SkillStatus.Draft,
    val risk: SkillRisk = SkillRisk.Medium,
    val inputSummary: List<String> = emptyList(),
    val inputs: List<SkillInputSpec> = emptyList(),
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val lastRunAt: Long? = null,
    val canRun: Boolean = false,
)
