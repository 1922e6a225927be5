/*
 * Stores lists of skill summaries as a JSON array in a private SharedPreferences file, with one
 * entry per backend key. save cleans and orders a list, writes it, and returns exactly what it
 * stored. load reads an entry back, skipping unusable items and filling missing or unrecognised
 * fields with defaults. The file-level helpers turn stored strings and arrays back into enum
 * values and string lists.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.SkillRisk
import ai.dalravex.companion.runtime.SkillScope
import ai.dalravex.companion.runtime.SkillSource
import ai.dalravex.companion.runtime.SkillStatus
import ai.dalravex.companion.runtime.SkillSummary
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class SkillSummaryStore(context: Context) {
    /**
     * The application context is used so the store does not hold on to whatever context was passed
     * in.
     */
    private val prefs = context.applicationContext.getSharedPreferences("skill_summaries", Context.MODE_PRIVATE)

    fun load(backendKey: String = DEFAULT_BACKEND_KEY): List<SkillSummary> {
        // The unscoped legacy key is only read for the default backend when no scoped entry exists.
        val raw = prefs.getString(skillsKey(backendKey), prefs.getString(KEY_SKILLS, "").takeIf { backendKey == DEFAULT_BACKEND_KEY }.orEmpty()).orEmpty()
        if (raw.isBlank()) return emptyList()
        // Any parse failure, such as text that is not a JSON array, returns an empty list rather
        // than the items parsed so far.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Entries that are not objects or have a blank id are skipped. The id is what
                    // save de-duplicates on.
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id").takeIf { it.isNotBlank() } ?: continue
                    // Missing fields fall back to defaults. A blank name becomes the id, a blank
                    // primaryUse becomes the description, and a stored lastRunAt of 0 becomes
                    // null.
                    add(
                        SkillSummary(
                            id = id,
                            name = item.optString("name").ifBlank { id },
                            description = item.optString("description"),
                            status = item.optString("status").toSkillStatus(),
                            risk = item.optString("risk").toSkillRisk(),
                            source = item.optString("source").toSkillSource(),
                            scope = item.optString("scope").toSkillScope(),
                            tags = item.optJSONArray("tags").toStringList(),
                            primaryUse = item.optString("primaryUse").ifBlank { item.optString("description") },
                            appPackage = item.optString("appPackage").takeIf { it.isNotBlank() },
                            appPackages = item.optJSONArray("appPackages").toStringList(),
                            routeCount = item.optInt("routeCount", 0),
                            fastPathCount = item.optInt("fastPathCount", 0),
                            knowledgeCount = item.optInt("knowledgeCount", 0),
                            lastRunAt = item.optLong("lastRunAt", 0L).takeIf { it > 0L },
                            successCount = item.optInt("successCount", 0),
                            failureCount = item.optInt("failureCount", 0),
                            requiresConfirmation = item.optBoolean("requiresConfirmation", false)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun save(skills: List<SkillSummary>, backendKey: String = DEFAULT_BACKEND_KEY): List<SkillSummary> {
        // Entries with blank ids are dropped, and distinctBy keeps the first entry for each id.
        // The rest are ordered by source then status enum order, then case-insensitive name, with
        // id breaking ties.
        val sanitized = skills
            .filter { it.id.isNotBlank() }
            .distinctBy { it.id }
            .sortedWith(compareBy<SkillSummary>({ it.source.ordinal }, { it.status.ordinal }, { it.name.lowercase() }, { it.id }))
        val array = JSONArray()
        sanitized.forEach { skill ->
            array.put(
                JSONObject()
                    .put("id", skill.id)
                    .put("name", skill.name)
                    .put("description", skill.description)
                    .put("status", skill.status.name)
                    .put("risk", skill.risk.name)
                    .put("source", skill.source.name)
                    .put("scope", skill.scope.name)
                    .put("tags", JSONArray(skill.tags))
                    .put("primaryUse", skill.primaryUse)
                    .put("appPackage", skill.appPackage.orEmpty())
                    .put("appPackages", JSONArray(skill.appPackages))
                    .put("routeCount", skill.routeCount)
                    .put("fastPathCount", skill.fastPathCount)
                    .put("knowledgeCount", skill.knowledgeCount)
                    .put("lastRunAt", skill.lastRunAt ?: 0L)
                    .put("successCount", skill.successCount)
                    .put("failureCount", skill.failureCount)
                    .put("requiresConfirmation", skill.requiresConfirmation)
            )
        }
        // Only the scoped key is written, and the legacy "skills" entry is left in place. Once
        // this key exists, load ignores the legacy entry for the default backend. apply() writes
        // to disk asynchronously.
        prefs.edit().putString(skillsKey(backendKey), array.toString()).apply()
        // Callers get the filtered, sorted list, so it matches what load will return.
        return sanitized
    }

    companion object {
        private const val KEY_SKILLS = "skills"
        private const val DEFAULT_BACKEND_KEY = "app-local"

        /**
         * Characters outside letters, digits, "_", "." and "-" become "_", so "my backend/1" maps
         * to "skills_my_backend_1". Backend keys that differ only in such characters share one
         * entry.
         */
        private fun skillsKey(backendKey: String): String =
            KEY_SKILLS + "_" + backendKey.replace(Regex("[^A-Za-z0-9_.-]"), "_")
    }
}

/**
 * A null array gives an empty list, and blank elements are dropped.
 */
private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val value = optString(index).takeIf { it.isNotBlank() } ?: continue
            add(value)
        }
    }
}

/**
 * valueOf is case-sensitive, so only the exact enum names that save writes are recognised.
 * Anything else falls back to Draft, Medium or Unknown.
 */
private fun String.toSkillStatus(): SkillStatus = runCatching { SkillStatus.valueOf(this) }.getOrDefault(SkillStatus.Draft)
private fun String.toSkillRisk(): SkillRisk = runCatching { SkillRisk.valueOf(this) }.getOrDefault(SkillRisk.Medium)
private fun String.toSkillSource(): SkillSource = runCatching { SkillSource.valueOf(this) }.getOrDefault(SkillSource.Unknown)
private fun String.toSkillScope(): SkillScope = runCatching { SkillScope.valueOf(this) }.getOrDefault(SkillScope.Unknown)
