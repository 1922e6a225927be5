/*
 * Closed set of skill scopes, including an explicit Unknown value.
 */
package ai.dalravex.companion.runtime

enum class SkillScope {
    App,
    Scenario,
    System,
    Tool,
    Unknown,
}
