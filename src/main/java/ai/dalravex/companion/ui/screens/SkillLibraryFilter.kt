/*
 * Maps a filter id to a rule that decides whether a skill summary appears in the skill library.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.SkillSource
import ai.dalravex.companion.runtime.SkillStatus
import ai.dalravex.companion.runtime.SkillSummary

enum class SkillLibraryFilter(
    val id: String,
    val label: String,
) {
    All("all", "All"),
    Generated("generated", "Created"),
    Installed("installed", "Built-in"),
    NeedsReview("needs_review", "Needs Review");

    companion object {
        fun matches(id: String, skill: SkillSummary): Boolean {
            // An unknown id falls back to All, so matches("foo", skill) returns true for every
            // skill.
            return when (entries.firstOrNull { it.id == id } ?: All) {
                All -> true
                // Drafts are kept out of Created even when their source is Generated or Demo. An
                // Installed draft, however, matches both Built-in and Needs Review.
                Generated -> skill.status != SkillStatus.Draft &&
                    (skill.source == SkillSource.Generated || skill.source == SkillSource.Demo)
                Installed -> skill.source == SkillSource.Installed
                NeedsReview -> skill.status == SkillStatus.Draft
            }
        }
    }
}
