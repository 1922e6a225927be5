/*
 * Immutable record of one way a skill can be executed, with its mode, origin, status, risk and
 * input summary for display.
 */
package ai.dalravex.companion.runtime

/**
 * Unset fields fall back to Reference mode, Unknown source, Draft status, Medium risk, and false
 * for primary and canRun.
 */
data class SkillExecutionRoute(
    val id: String,
    val title: String,
    val description: String,
    val mode: SkillExecutionRouteMode = SkillExecutionRouteMode.Reference,
    val source: SkillFastPathSource = SkillFastPathSource.Unknown,
    val status: SkillStatus = SkillStatus.Draft,
    val risk: SkillRisk = SkillRisk.Medium,
    val primary: Boolean = false,
    val canRun: Boolean = false,
    val inputSummary: List<String> = emptyList(),
)
