/*
 * Holds the fields of one skill as a single immutable data class. Every constructor parameter has
 * a default, so a caller can fill in only the values it has. Later changes can go through the
 * generated copy().
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.SkillInputSpec
import ai.dalravex.companion.runtime.SkillOverview
import ai.dalravex.companion.runtime.SkillRisk
import ai.dalravex.companion.runtime.SkillScope
import ai.dalravex.companion.runtime.SkillStatus

/**
 * The defaults are blank text fields, empty lists, a null appPackage and an overview built from an
 * empty string. Status defaults to Trusted, risk to Medium and scope to Tool, so an instance with
 * nothing set still carries these three values.
 */
internal data class ParsedSkillMarkdown(
    val name: String = "",
    val description: String = "",
    val version: String = "",
    val primaryUse: String = "",
    val tags: List<String> = emptyList(),
    val status: SkillStatus = SkillStatus.Trusted,
    val risk: SkillRisk = SkillRisk.Medium,
    val scope: SkillScope = SkillScope.Tool,
    val appPackage: String? = null,
    val appPackages: List<String> = emptyList(),
    val whenToUse: List<String> = emptyList(),
    val whenNotToUse: List<String> = emptyList(),
    val knowledge: List<String> = emptyList(),
    val demoTrace: List<String> = emptyList(),
    val executionGuidance: List<String> = emptyList(),
    val repairGuidance: List<String> = emptyList(),
    val suggestedFastPath: List<String> = emptyList(),
    val capabilities: List<String> = emptyList(),
    val privacyUsage: List<String> = emptyList(),
    val inputs: List<SkillInputSpec> = emptyList(),
    val outputs: List<String> = emptyList(),
    val overview: SkillOverview = SkillOverview("")
)
