/*
 * Readiness states a skill execution can be in, including Broken and Unknown.
 */
package ai.dalravex.companion.runtime

enum class SkillExecutionState {
    SkillReady,
    NeedsInputs,
    NeedsRepair,
    GuidanceOnly,
    AgentGuidance,
    Broken,
    Unknown,
}
