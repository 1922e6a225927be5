package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillInputSpec
import ai.dalravex.companion.runtime.SkillInputType
import ai.dalravex.companion.runtime.SkillRisk
import ai.dalravex.companion.runtime.SkillScope
import ai.dalravex.companion.runtime.SkillSource
import ai.dalravex.companion.runtime.SkillStatus
import ai.dalravex.companion.runtime.SkillSummary
import ai.dalravex.companion.runtime.toDetail

/**
 * Catalogue of built-in skills and the keyword scoring used to rank them against a task.
 */
object LocalSkills {

    /**
     * Only the agent-core entry uses now, as its lastRunAtMs. Callers can pass a fixed value to
     * get repeatable results.
     */
    fun builtIns(now: Long = System.currentTimeMillis()): List<SkillDetail> {
        // Every entry passes through withPrimaryRoute, so an entry added to this list gets the
        // same treatment as the others.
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
                purpose = "Plan and answer mobile tasks inside the Android app without requiring Termux.",
                version = 1,
                lastRunAtMs = now,
                runCount = 1,
            ).toDetail(
                inputs = listOf(
                    SkillInputSpec(
                        key = "goal",
                        label = "Goal",
                        type = SkillInputType.MultilineText,
                        required = true,
                        placeholder = "Describe what the Android agent should do",
                    ),
                ),
                outputs = listOf("Task answer", "Run timeline", "Optional artifact-style Markdown"),
                tools = listOf(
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
                safetyNotes = "Shell and ADB actions require a separate backend. Accessibility screen summaries, screenshots, app launching, and visible UI actions require explicit user intent and Android Accessibility authorization where applicable.",
                permissionNotes = listOf(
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
                purpose = "Summarize explicit content shared into DalraVex.",
                version = 1,
            ).toDetail(
                inputs = listOf(
                    SkillInputSpec(
                        key = "content",
                        label = "Content",
                        type = SkillInputType.MultilineText,
                        required = true,
                        placeholder = "Paste text or share content into DalraVex",
                    ),
                ),
                outputs = listOf("Summary", "Key points", "Next actions"),
                tools = listOf("read_current_input", "llm_summarize", "create_artifact"),
                safetyNotes = "No external side effects.",
                permissionNotes = listOf("Task input", "Generated summary"),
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
                purpose = "Turn user-provided content into a clear structured record.",
                version = 1,
                requiresApproval = true,
            ).toDetail(
                inputs = listOf(
                    SkillInputSpec(
                        key = "content",
                        label = "Content",
                        type = SkillInputType.MultilineText,
                        required = true,
                        placeholder = "Extract names, dates, places, amounts, or todos",
                    ),
                ),
                outputs = listOf("Structured Markdown record", "Unknown fields marked explicitly"),
                tools = listOf("read_current_input", "llm_structured_extract", "show_approval", "create_artifact"),
                safetyNotes = "Review extracted fields before using them elsewhere.",
                permissionNotes = listOf("Task input", "Generated structured record"),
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
                purpose = "Open safe Android destinations directly, then explain what still needs user permission, Accessibility, ADB, or Termux.",
                version = 1,
                requiresApproval = true,
            ).toDetail(
                inputs = listOf(
                    SkillInputSpec(
                        key = "request",
                        label = "Android request",
                        type = SkillInputType.MultilineText,
                        required = true,
                        placeholder = "Open a URL, Play Store page, settings screen, share sheet, or screenshot...",
                    ),
                ),
                outputs = listOf("Visible Android intent launch", "Permission-aware follow-up plan"),
                tools = listOf(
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
                safetyNotes = "External destinations open visibly; sending, purchasing, installing, or destructive actions still require user confirmation.",
                permissionNotes = listOf("Task request", "Explicitly shared content"),
            ),
        ).map(SkillDetail::withPrimaryRoute)
    }

    /**
     * Returns 1 to 20. Matching is by plain substring, so "open" also matches "opened", and "text"
     * matches "context".
     */
    fun score(skill: SkillDetail, query: String, inputs: Map<String, String>): Int {
        // Input values count as much as the query, so shared content alone can raise a skill's
        // score.
        val normalized = buildString {
            append(query)
            append(" ")
            append(inputs.values.joinToString(" "))
        }.lowercase()
        // With no query and no input values, every skill ties at 1 and gets no bonuses, including
        // the agent-core one.
        if (normalized.isBlank()) return 1
        // Any character outside a-z, 0-9 and underscore splits words, so "app-store" gives
        // "store". Non-ASCII words in names or descriptions never become terms.
        val terms = "${skill.name} ${skill.description} ${skill.tags.joinToString(" ")}"
            .lowercase()
            .split(Regex("[^a-z0-9_]+"))
            .filter { it.length >= 4 }
        var score = 1
        // A term found in both the description and the tags still adds 2 only once.
        terms.distinct().forEach { term ->
            if (normalized.contains(term)) score += 2
        }
        // Worked example: Summarize Content with query "summarize this article" scores 1 + 2 for
        // the term "summarize" + 8 here = 11.
        if (skill.id.contains("summarize") && listOf("summarize", "summary", "brief", "tldr").any(normalized::contains)) score += 8
        if (skill.id.contains("extract") && listOf("extract", "field", "table", "record", "json").any(normalized::contains)) score += 8
        if (skill.id.contains("handoff") && listOf("open", "share", "intent", "permission", "android").any(normalized::contains)) score += 8
        // Agent core gets a flat +3 for any non-blank input, so it can outrank a skill that
        // matched only one term.
        if (skill.id.contains("agent-core")) score += 3
        // The cap keeps several keyword bonuses from pushing one skill far ahead. Many matches can
        // still tie at 20.
        return score.coerceAtMost(20)
    }
}
