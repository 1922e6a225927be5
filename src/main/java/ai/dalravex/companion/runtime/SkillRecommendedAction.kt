/*
 * Immutable recommendation with defaults for every field, so a bare instance has mode Unknown;
 * secondaryAction nests another recommendation.
 */
package ai.dalravex.companion.runtime

data class SkillRecommendedAction(
    val mode: SkillRecommendedActionMode = SkillRecommendedActionMode.Unknown,
    val message: String = "",
    val fastPathId: String? = null,
    val missingInputsForDirectRoutes: List<String> = emptyList(),
    val secondaryAction: SkillRecommendedAction? = null,
)
