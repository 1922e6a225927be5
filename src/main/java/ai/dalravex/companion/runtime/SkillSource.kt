/*
 * Origin categories for a skill; SkillSummary defaults to Unknown.
 */
package ai.dalravex.companion.runtime

enum class SkillSource { Demo, Generated, Installed, Unknown }
