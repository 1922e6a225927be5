/*
 * Ways an execution route can run; SkillExecutionRoute defaults to Reference.
 */
package ai.dalravex.companion.runtime

enum class SkillExecutionRouteMode {
    AgentWithSkillContext,
    FastPath,
    NonUiShortcut,
    ManualHandoff,
    Reference,
}
