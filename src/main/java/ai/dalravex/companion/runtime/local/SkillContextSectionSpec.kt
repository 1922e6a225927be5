/*
 * Pairs an integer weight with a set of section heading names.
 */
package ai.dalravex.companion.runtime.local

internal data class SkillContextSectionSpec(
    val weight: Int,
    val names: Set<String>,
)
