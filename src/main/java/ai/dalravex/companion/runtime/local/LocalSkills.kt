/*
 * Defines the fixed catalogue of built-in local skills and a keyword scorer that ranks one skill
 * against a user's query and input values. builtIns builds four SkillSummary records and expands
 * each with toDetail into inputs, outputs, capabilities and policy text. It then passes every
 * result through withPrimaryRoute, so each one starts with the run-with-skill-context route. score
 * keeps no state: it compares the lowercased request text with words taken from the skill's name,
 * description and tags, then adds fixed bonuses keyed on the skill id, giving a value from 1 to
 * 20.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillExecutionRoute
import ai.dalravex.companion.runtime.SkillExecutionRouteMode
import ai.dalravex.companion.runtime.SkillFastPathSource
import ai.dalravex.companion.runtime.SkillInputSpec
import ai.dalravex.companion.runtime.SkillInputType
import ai.dalravex.companion.runtime.SkillRisk
import ai.dalravex.companion.runtime.SkillScope
import ai.dalravex.companion.runtime.SkillSource
import ai.dalravex.companion.runtime.SkillStatus
import ai.dalravex.companion.runtime.SkillSummary
import ai.dalravex.companion.runtime.toDetail

object LocalSkills {

    /**
     * Only the agent-core entry uses now, as its lastRunAt. Callers can pass a fixed value to
     * get repeatable results.
     */
    fun builtIns(now: Long = System.currentTimeMillis()): List<SkillDetail> {
        // Callers receive the skills in this order. Only the agent-core entry sets lastRunAt and
        // successCount, and only extract-information and android-native-handoff set
        // requiresConfirmation, so the other entries take whatever SkillSummary defaults to.
        return listOf(
            SkillSummary(
                id = "android-app-local-agent-core",
                name = "Android Agent Core",
                description = "Run local tasks with text, shared content, attachments, memory-like task history, and safe Android-native boundaries.",
                status = SkillStatus.Trusted,
                risk = SkillRisk.Medium,
                source = SkillSource.Installed,
                scope = SkillScope.Tool,
                tags = listOf("Android", "Local", "Agent Runtime"),
                primaryUse = "Plan and answer mobile tasks inside the Android app without requiring Termux.",
                lastRunAt = now,
                successCount = 1,
            ).toDetail(
                inputs = listOf(
                    SkillInputSpec(
                        id = "goal",
                        label = "Goal",
                        type = SkillInputType.MultilineText,
                        required = true,
                        placeholder = "Describe what the Android agent should do",
                    ),
                ),
                outputs = listOf("Task answer", "Run timeline", "Optional artifact-style Markdown"),
                capabilities = listOf(
                    "read_current_input",
                    "memory_context",
                    "accessibility_snapshot",
                    "android_live_screenshot",
                    "android_screen_ocr",
                    "android_visual_check",
                    "android_visual_tap",
                    "android_run_mobile_plan",
                    "android_current_app",
                    "android_open_app",
                    "accessibility_click",
                    "accessibility_tap",
                    "accessibility_type_text",
                    "accessibility_press",
                    "accessibility_scroll",
                    "accessibility_swipe",
                    "tool_search",
                    "llm_classify",
                    "llm_complete",
                    "create_artifact",
                ),
                confirmationPolicy = "Shell and ADB actions require a separate backend. Accessibility screen summaries, screenshots, app launching, and visible UI actions require explicit user intent and Android Accessibility authorization where applicable.",
                privacyUsage = listOf(
                    "Task text",
                    "Shared attachment metadata",
                    "Local run history",
                    "Current screen summary or screenshot when Accessibility is enabled",
                ),
            ),
            SkillSummary(
                id = "summarize-content",
                name = "Summarize Content",
                description = "Summarize pasted or shared content into concise Markdown.",
                status = SkillStatus.Trusted,
                risk = SkillRisk.Low,
                source = SkillSource.Installed,
                scope = SkillScope.Tool,
                tags = listOf("Summary", "Share", "Text"),
                primaryUse = "Summarize explicit content shared into DalraVex.",
            ).toDetail(
                inputs = listOf(
                    SkillInputSpec(
                        id = "content",
                        label = "Content",
                        type = SkillInputType.MultilineText,
                        required = true,
                        placeholder = "Paste text or share content into DalraVex",
                    ),
                ),
                outputs = listOf("Summary", "Key points", "Next actions"),
                capabilities = listOf("read_current_input", "llm_summarize", "create_artifact"),
                confirmationPolicy = "No external side effects.",
                privacyUsage = listOf("Task input", "Generated summary"),
            ),
            SkillSummary(
                id = "extract-information",
                name = "Extract Information",
                description = "Extract structured fields from user-provided text or shared content.",
                status = SkillStatus.Trusted,
                risk = SkillRisk.Medium,
                source = SkillSource.Installed,
                scope = SkillScope.Tool,
                tags = listOf("Extract", "Structured", "Review"),
                primaryUse = "Turn user-provided content into a clear structured record.",
                requiresConfirmation = true,
            ).toDetail(
                inputs = listOf(
                    SkillInputSpec(
                        id = "content",
                        label = "Content",
                        type = SkillInputType.MultilineText,
                        required = true,
                        placeholder = "Extract names, dates, places, amounts, or todos",
                    ),
                ),
                outputs = listOf("Structured Markdown record", "Unknown fields marked explicitly"),
                capabilities = listOf("read_current_input", "llm_structured_extract", "show_approval", "create_artifact"),
                confirmationPolicy = "Review extracted fields before using them elsewhere.",
                privacyUsage = listOf("Task input", "Generated structured record"),
            ),
            SkillSummary(
                id = "android-native-handoff",
                name = "Android Native Handoff",
                description = "Launch visible Android intents, shares, settings, app-store pages, and optional higher-permission tools.",
                status = SkillStatus.Tested,
                risk = SkillRisk.Medium,
                source = SkillSource.Installed,
                scope = SkillScope.Tool,
                tags = listOf("Android", "Intent", "Permission", "Handoff"),
                primaryUse = "Open safe Android destinations directly, then explain what still needs user permission, Accessibility, ADB, or Termux.",
                requiresConfirmation = true,
            ).toDetail(
                inputs = listOf(
                    SkillInputSpec(
                        id = "request",
                        label = "Android request",
                        type = SkillInputType.MultilineText,
                        required = true,
                        placeholder = "Open a URL, Play Store page, settings screen, share sheet, or screenshot...",
                    ),
                ),
                outputs = listOf("Visible Android intent launch", "Permission-aware follow-up plan"),
                capabilities = listOf(
                    "android_open_uri",
                    "android_open_store",
                    "android_open_settings",
                    "android_open_media",
                    "open_url",
                    "open_share_sheet",
                    "android_current_app",
                    "android_open_app",
                    "show_approval",
                    "runtime_status",
                ),
                confirmationPolicy = "External destinations open visibly; sending, purchasing, installing, or destructive actions still require user confirmation.",
                privacyUsage = listOf("Task request", "Explicitly shared content"),
            ),
        ).map(SkillDetail::withPrimaryRoute)
    }

    /**
     * Returns 1 to 20, with a higher value meaning a closer match. Example: the query "summarize
     * this shared text" with no inputs, scored against summarize-content, matches the terms
     * summarize, shared, share and text (4 × 2 = 8, so 9), then gets the summarize bonus of 8, for
     * 17.
     */
    fun score(skill: SkillDetail, query: String, inputs: Map<String, String>): Int {
        // The query and every input value are joined with spaces and lowercased into one search
        // text. With an empty map this leaves a trailing space, which changes nothing because
        // matching is by substring.
        val normalized = buildString {
            append(query)
            append(" ")
            append(inputs.values.joinToString(" "))
        }.lowercase()
        // An empty or whitespace-only request returns the baseline 1 at once, so every skill ties,
        // and agent-core does not get its +3.
        if (normalized.isBlank()) return 1
        // Candidate terms come from the name, description and tags. Any run of characters other
        // than lowercase ASCII letters, digits and underscore splits them, and words under four
        // letters such as "or" and "and" are dropped. For example, "share sheet," yields share and
        // sheet.
        val terms = "${skill.name} ${skill.description} ${skill.tags.joinToString(" ")}"
            .lowercase()
            .split(Regex("[^a-z0-9_]+"))
            .filter { it.length >= 4 }
        // Starting at 1 means a non-blank request with no overlap still scores 1.
        var score = 1
        // Each distinct term counts once, so repeated words in the description add nothing extra.
        // contains is a substring test, so share also matches shared.
        terms.distinct().forEach { term ->
            if (normalized.contains(term)) score += 2
        }
        // The +8 bonuses depend on a substring of the skill id, so any skill whose id contains
        // summarize, extract or handoff gets them, not only the built-ins. Each line adds at most
        // 8, however many of its keywords appear.
        if (skill.id.contains("summarize") && listOf("summarize", "summary", "brief", "tldr").any(normalized::contains)) score += 8
        if (skill.id.contains("extract") && listOf("extract", "field", "table", "record", "json").any(normalized::contains)) score += 8
        // Broad keywords such as android match many requests. android is also a handoff tag, so an
        // Android request gives this skill both the +2 term hit and the +8 bonus.
        if (skill.id.contains("handoff") && listOf("open", "share", "intent", "permission", "android").any(normalized::contains)) score += 8
        // Agent-core gets a flat +3 for every non-blank request, which keeps it ranked above any
        // skill with no matches.
        if (skill.id.contains("agent-core")) score += 3
        // The cap stops requests that hit many terms from scoring without limit. For example, 6
        // term hits plus a bonus would be 1 + 12 + 8 = 21, which is returned as 20.
        return score.coerceAtMost(20)
    }
}

/**
 * Puts the run-with-skill-context route first and marks it primary, so a skill without a runnable
 * fast path still has a route the router can recommend. Routes already on the skill follow it as
 * secondary ones, and routeCount is set to the resulting list's size.
 */
internal fun SkillDetail.withPrimaryRoute(): SkillDetail {
    // The primary route takes the skill's own status and risk, so the recommended route reports
    // the same status and risk as the skill.
    val primary = SkillExecutionRoute(
        id = "agent-with-skill-context",
        title = "Run with skill context",
        description = "Use this skill as compact context during a normal agent run.",
        mode = SkillExecutionRouteMode.AgentWithSkillContext,
        source = SkillFastPathSource.Manual,
        status = status,
        risk = risk,
        primary = true,
        canRun = true,
    )
    // Any existing route with the same id is dropped so the primary appears only once, and the
    // remaining routes keep their original order. Example: existing [A marked primary,
    // agent-with-skill-context] becomes [new primary, A with primary false], with routeCount 2.
    val routes = listOf(primary) + executionRoutes
        .filterNot { it.id == primary.id }
        .map { it.copy(primary = false) }
    return copy(executionRoutes = routes, routeCount = routes.size)
}
