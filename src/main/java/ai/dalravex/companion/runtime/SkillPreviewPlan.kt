/*
 * Bundles a skill's summary, execution state, steps, routes, app model and declared permissions
 * into one immutable value; only skillId and summary must be given.
 */
package ai.dalravex.companion.runtime

/**
 * The defaults describe a bare plan: state Unknown, no recommended action or app model, empty
 * lists, and no confirmation required.
 */
data class SkillPreviewPlan(
    val skillId: String,
    val summary: String,
    val executionState: SkillExecutionState = SkillExecutionState.Unknown,
    val recommendedAction: SkillRecommendedAction? = null,
    val missingInputs: List<String> = emptyList(),
    val eligibleFastPaths: List<SkillFastPath> = emptyList(),
    val knowledgeShortcuts: List<String> = emptyList(),
    val executionRoutes: List<SkillExecutionRoute> = emptyList(),
    val appModel: SkillAppModel? = null,
    val steps: List<SkillPreviewStep> = emptyList(),
    val permissions: List<String> = emptyList(),
    val capabilities: List<String> = emptyList(),
    val privacyUsage: List<String> = emptyList(),
    val requiresConfirmation: Boolean = false,
)
