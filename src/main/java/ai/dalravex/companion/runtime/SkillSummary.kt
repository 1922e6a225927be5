/*
 * Snapshot of one skill for listing, with its identity, status, risk, linked apps, counts and run
 * history. Optional fields default to empty, zero or null.
 */
package ai.dalravex.companion.runtime

/**
 * Unless it is given, primaryUse copies the description.
 */
data class SkillSummary(
    val id: String,
    val name: String,
    val description: String,
    val status: SkillStatus,
    val risk: SkillRisk,
    val source: SkillSource = SkillSource.Unknown,
    val scope: SkillScope = SkillScope.Unknown,
    val tags: List<String> = emptyList(),
    val primaryUse: String = description,
    val appPackage: String? = null,
    val appPackages: List<String> = emptyList(),
    val routeCount: Int = 0,
    val fastPathCount: Int = 0,
    val knowledgeCount: Int = 0,
    val lastRunAt: Long? = null,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val requiresConfirmation: Boolean = false,
)
