/*
 * Holds one titled section of skill context and tests its heading against a set of names, ignoring
 * case and punctuation.
 */
package ai.dalravex.companion.runtime.local

import java.util.Locale

internal data class SkillContextSection(
    val heading: String,
    val body: String,
) {
    /**
     * Recomputed on each read; for example, "Tool Usage:" becomes "tool usage:", then "tool usage
     * " and finally "tool usage".
     */
    private val normalizedHeading: String
        get() = heading
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()

    /**
     * The names must already be in this normalized form, or they never match.
     */
    fun matchesAny(names: Set<String>): Boolean = normalizedHeading in names
}
