/*
 * One candidate skill produced by routing, with score, confidence, reasons and routes.
 */
package ai.dalravex.companion.runtime

/**
 * Only skillId, name and description lack defaults; confidence defaults to Low and autoRun to
 * allowed false.
 */
data class SkillRouteSuggestion(
    val skillId: String,
    val name: String,
    val description: String,
    val score: Int = 0,
    val confidence: SkillRouteConfidence = SkillRouteConfidence.Low,
    val reasons: List<String> = emptyList(),
    val recommendedRoute: SkillExecutionRoute? = null,
    val secondaryRoutes: List<SkillExecutionRoute> = emptyList(),
    val missingInputs: List<String> = emptyList(),
    val autoRun: SkillRouteAutoRun = SkillRouteAutoRun(),
    val summary: SkillSummary? = null,
)
