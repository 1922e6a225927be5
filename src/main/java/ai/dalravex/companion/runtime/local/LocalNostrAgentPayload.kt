/*
 * Wraps outgoing agent messages and skill packages in JSON envelopes tagged with schema
 * "dalravex.agent.v1", and turns incoming event content back into display text or a skill package.
 * On the write side, a skill package is condensed into a flat summary placed next to the full
 * package. On the read side, a summary-only envelope is expanded back into a
 * "dalravex.skill.share" package. The readers never throw: malformed content yields raw text,
 * false or null. The writers that take package JSON do throw on invalid input.
 */
package ai.dalravex.companion.runtime.local

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds and reads the JSON envelopes carried in event content. Readers accept the
 * "dalravex.agent_message" and "dalravex.skill.share" types as well as the types written here.
 */
object LocalNostrAgentPayload {
    fun messageContent(text: String, senderName: String = "This Device"): String = JSONObject()
        .put("schema", "dalravex.agent.v1")
        .put("type", "message")
        .put("senderName", senderName)
        .put("text", text)
        .toString()

    /**
     * The full package goes under "payload" and a flattened summary under "skill", so readers can
     * use either one. Invalid skillPackageJson makes the JSONObject constructor throw, and this
     * method does not catch it.
     */
    fun skillContent(skillPackageJson: String, message: String, senderName: String = "This Device"): String {
        val pkg = JSONObject(skillPackageJson)
        return JSONObject()
            .put("schema", "dalravex.agent.v1")
            .put("type", "skill_package")
            .put("senderName", senderName)
            .put("text", message)
            .put("skill", skillSummaryFromPackage(pkg))
            .put("payload", pkg)
            .toString()
    }

    /**
     * Builds a throwaway "skill_package" envelope only to reuse the private display-text logic.
     * Like skillContent, it throws on invalid package JSON.
     */
    fun skillShareText(skillPackageJson: String, message: String): String =
        skillShareText(
            JSONObject()
                .put("type", "skill_package")
                .put("text", message)
                .put("payload", JSONObject(skillPackageJson))
        )

    /**
     * Returns null only for blank content. If parsing fails, or the envelope yields no usable
     * text, it returns the trimmed raw content. So a JSON envelope with an empty "text" comes back
     * as its own JSON string.
     */
    fun textFrom(content: String): String? {
        val trimmed = content.trim()
        if (trimmed.isBlank()) return null
        return runCatching {
            val envelope = JSONObject(trimmed)
            when (envelope.optString("type")) {
                "dalravex.agent_message" -> envelope.optString("message").trim().ifBlank { null }
                "dalravex.skill.share", "skill_package" -> skillShareText(envelope)
                else -> envelope.optString("text").trim().ifBlank { null }
            }
        }.getOrNull() ?: trimmed
    }

    /**
     * Unlike textFrom, this does not trim, so leading whitespace before the JSON makes it return
     * false.
     */
    fun isSkillShare(content: String): Boolean = runCatching {
        val envelope = JSONObject(content)
        envelope.optString("type") == "dalravex.skill.share" ||
            envelope.optString("type") == "skill_package"
    }.getOrDefault(false)

    /**
     * A "skill_package" envelope without "payload" falls back to rebuilding a share package from
     * its "skill" summary. Any other type, or unparseable content, gives null.
     */
    fun skillPackage(content: String): JSONObject? = runCatching {
        val envelope = JSONObject(content)
        when (envelope.optString("type")) {
            "dalravex.skill.share" -> envelope.optJSONObject("payload")
            "skill_package" -> envelope.optJSONObject("payload") ?: envelope.optJSONObject("skill")?.let(::sharePackageFromSkillSummary)
            else -> null
        }
    }.getOrNull()

    /**
     * Example with name "Notes": text "Try notes" already mentions the name (case-insensitively)
     * and is returned unchanged. Text "hello" becomes "hello\nSkill: Notes". Empty text becomes
     * "Shared skill: Notes".
     */
    private fun skillShareText(envelope: JSONObject): String {
        val name = skillNameFromEnvelope(envelope)
        val text = envelope.optString("text").trim().ifBlank { envelope.optString("message").trim() }
        val skillLine = "Skill: $name"
        return when {
            text.isBlank() -> "Shared skill: $name"
            text.contains(name, ignoreCase = true) -> text
            else -> "$text\n$skillLine"
        }
    }

    /**
     * Name precedence is payload.source.name, then payload.name, then skill.name, then the literal
     * "Shared skill", so the result is never blank.
     */
    private fun skillNameFromEnvelope(envelope: JSONObject): String {
        val payload = envelope.optJSONObject("payload")
        val source = payload?.optJSONObject("source")
        val skill = envelope.optJSONObject("skill")
        return source?.optString("name").orEmpty()
            .ifBlank { payload?.optString("name").orEmpty() }
            .ifBlank { skill?.optString("name").orEmpty() }
            .ifBlank { "Shared skill" }
    }

    /**
     * Each field falls back along a chain, so a sparse package still gives a filled summary. For
     * example, with only source.description set, primaryUse and instructions both take that
     * description.
     */
    private fun skillSummaryFromPackage(packageObject: JSONObject): JSONObject {
        val source = packageObject.optJSONObject("source") ?: JSONObject()
        val content = packageObject.optJSONObject("content") ?: JSONObject()
        val overview = content.optJSONObject("overview") ?: JSONObject()
        val description = source.optString("description").ifBlank { content.optString("description") }
        // Checked in order: content.primaryUse, content.overview.primaryUse, then the description.
        val primaryUse = content.optString("primaryUse").ifBlank { overview.optString("primaryUse") }.ifBlank { description }
        val instructions = content.optString("skillMarkdown").ifBlank { content.optString("instructions") }.ifBlank { primaryUse }
        return JSONObject()
            .put("name", source.optString("name").ifBlank { packageObject.optString("name").ifBlank { "Shared skill" } })
            .put("description", description.ifBlank { primaryUse })
            .put("primaryUse", primaryUse)
            .put("instructions", instructions)
            .put("allowedToolIds", content.optJSONArray("allowedToolIds") ?: packageObject.optJSONArray("allowedToolIds") ?: JSONArray())
    }

    /**
     * Inverse of skillSummaryFromPackage. Fields with no counterpart in the summary get fixed
     * values: shared source, personal scope, draft status, medium risk, no capabilities.
     */
    private fun sharePackageFromSkillSummary(skill: JSONObject): JSONObject {
        val name = skill.optString("name").ifBlank { "Shared skill" }
        val description = skill.optString("description")
        val primaryUse = skill.optString("primaryUse").ifBlank { description }
        val instructions = skill.optString("instructions").ifBlank { primaryUse }
        return JSONObject()
            .put("type", "dalravex.skill.share")
            .put("version", 2)
            .put("packageId", "nostr_skill_${slugForPackageId(name)}")
            .put(
                "source",
                JSONObject()
                    .put("name", name)
                    .put("description", description)
                    .put("source", "shared")
                    .put("scope", "personal")
                    .put("status", "draft")
                    .put("risk", "medium")
            )
            .put(
                "content",
                JSONObject()
                    .put("primaryUse", primaryUse)
                    .put("capabilities", JSONArray())
                    .put("skillMarkdown", instructions)
                    .put("allowedToolIds", skill.optJSONArray("allowedToolIds") ?: JSONArray())
            )
    }

    /**
     * Example: "My Skill!" becomes "my skill!", then "my_skill_", then "my_skill". Non-ASCII
     * letters also collapse to underscores, and a name with no a–z or 0–9 characters gives
     * "shared".
     */
    private fun slugForPackageId(value: String): String =
        value
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), "_")
            .trim('_')
            .ifBlank { "shared" }
}
