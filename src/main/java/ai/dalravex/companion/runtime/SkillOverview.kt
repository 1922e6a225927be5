/*
 * Holds a skill's primary use plus lists of when to use it and when not to; only primaryUse has no
 * default.
 */
package ai.dalravex.companion.runtime

data class SkillOverview(
    val primaryUse: String,
    val agentValue: String = "Provides compact workspace guidance for the agent.",
    val whenToUse: List<String> = emptyList(),
    val whenNotToUse: List<String> = emptyList(),
)
