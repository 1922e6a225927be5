/*
 * Holds the full description of one skill as an immutable value, where only id, name, description,
 * status and risk must be given and every other field has a default.
 */
package ai.dalravex.companion.runtime

/**
 * Defaults are evaluated in parameter order, so passing description "Send a message" alone yields
 * primaryUse "Send a message" and overview SkillOverview("Send a message"). copy() with a new
 * description keeps the old primaryUse and overview. The count fields are set on their own and are
 * not derived from the matching lists.
 */
data class SkillDetail(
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
    val version: String = "draft",
    val overview: SkillOverview = SkillOverview(primaryUse),
    val appModel: SkillAppModel? = null,
    val knowledge: List<SkillKnowledgeSection> = emptyList(),
    val knowledgeShortcuts: List<String> = emptyList(),
    val executionRoutes: List<SkillExecutionRoute> = emptyList(),
    val fastPaths: List<SkillFastPath> = emptyList(),
    val history: List<SkillHistoryItem> = emptyList(),
    val inputs: List<SkillInputSpec> = emptyList(),
    val outputs: List<String> = emptyList(),
    val capabilities: List<String> = emptyList(),
    val confirmationPolicy: String = "Preview before run.",
    val privacyUsage: List<String> = emptyList(),
    val recentRuns: List<SkillRunSummary> = emptyList(),
    val createdAt: Long? = null,
    val updatedAt: Long? = null
)
