/*
 * Four recommendation modes; Unknown is the default in SkillRecommendedAction.
 */
package ai.dalravex.companion.runtime

enum class SkillRecommendedActionMode {
    RunWithSkillContext,
    RunFastPath,
    None,
    Unknown,
}
