/*
 * Lists the four route modes; PlainAgent and ExplicitFastPath emit no start event.
 */
package ai.dalravex.companion.runtime.local

internal enum class LocalSkillExecutionRouteMode {
    PlainAgent,
    SkillPlan,
    FastPathFirst,
    ExplicitFastPath,
}
