/*
 * Decides which skills are internal or read-only system entries, tests them against a search
 * query, and formats a short metadata line. Both classifiers match a fixed id set against either
 * the id or the name.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillScope
import ai.dalravex.companion.runtime.SkillSummary

private val internalSkillIds = setOf(
    "dalravex-generated-index",
)

private val readOnlySystemSkillIds = setOf(
    "dalravex-policy",
    "dalravex-capabilities",
    "dalravex-trace-induction",
)

fun SkillSummary.isInternalIndexSkill(): Boolean = id in internalSkillIds || name in internalSkillIds

/**
 * Read-only when the id or name is listed or the scope is System or Tool; the SkillDetail version
 * below applies the same rule.
 */
fun SkillSummary.isReadOnlySystemSkill(): Boolean =
    id in readOnlySystemSkillIds ||
        name in readOnlySystemSkillIds ||
        scope == SkillScope.System ||
        scope == SkillScope.Tool

fun SkillDetail.isReadOnlySystemSkill(): Boolean =
    id in readOnlySystemSkillIds ||
        name in readOnlySystemSkillIds ||
        scope == SkillScope.System ||
        scope == SkillScope.Tool

fun SkillSummary.matchesSearch(query: String): Boolean {
    if (query.isBlank()) return true
    val haystack = listOf(
        id,
        name,
        description,
        primaryUse,
        appPackage.orEmpty(),
        appPackages.joinToString(" "),
        source.label(),
        scope.label(),
        status.label(),
        tags.joinToString(" "),
    ).joinToString(" ").lowercase()
    // Each whitespace-separated term must occur as a substring of the lowercased fields, in any
    // order, so "maps route" also matches a skill tagged "routes".
    return query.lowercase().split(Regex("\\s+")).filter(String::isNotBlank).all { term -> term in haystack }
}

fun compactSkillMetadata(skill: SkillSummary): String {
    // Uses appPackages, else the single appPackage; three packages print as "3 apps", zero counts
    // are dropped, and the parts join with " / ".
    val apps = skill.appPackages.ifEmpty { listOfNotNull(skill.appPackage) }
    return listOf(
        skill.source.label(),
        skill.status.label(),
        when (apps.size) {
            0 -> null
            1 -> apps.first()
            else -> "${apps.size} apps"
        },
        if (skill.knowledgeCount > 0) "${skill.knowledgeCount} hints" else null,
        if (skill.routeCount > 0) "${skill.routeCount} routes" else null,
        if (skill.fastPathCount > 0) "${skill.fastPathCount} fast paths" else null,
    ).filterNotNull().joinToString(" / ")
}
