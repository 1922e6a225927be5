/*
 * Turns a chosen skill route into progress events for a run. The route carries the mode, the
 * matched skill and its score. toProgressEvent announces the two skill-guided modes at start.
 * toContextFingerprintEvent builds a one-line summary after execution from the route, the current
 * screen and recent tool results.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RunProgressEvent
import java.util.Locale

internal data class LocalSkillExecutionRoute(
    val mode: LocalSkillExecutionRouteMode,
    val sourceText: String,
    val activeSkillContext: String,
    val skillId: String? = null,
    val skillName: String? = null,
    val score: Int = 0,
) {
    /**
     * Only FastPathFirst and SkillPlan yield an event. A missing or blank skillName falls back to
     * a generic detail.
     */
    fun toProgressEvent(startedAt: Long): RunProgressEvent? {
        return when (mode) {
            LocalSkillExecutionRouteMode.FastPathFirst -> RunProgressEvent(
                type = "skill_route.fast_path",
                label = "Fast path selected",
                detail = skillName?.ifBlank { null } ?: "Matched skill route.",
                at = startedAt,
            )

            LocalSkillExecutionRouteMode.SkillPlan -> RunProgressEvent(
                type = "skill_route.plan",
                label = "Skill guidance selected",
                detail = skillName?.ifBlank { null } ?: "Matched skill route.",
                at = startedAt,
            )

            LocalSkillExecutionRouteMode.PlainAgent,
            LocalSkillExecutionRouteMode.ExplicitFastPath,
            -> null
        }
    }

    fun toContextFingerprintEvent(
        output: LocalExecutionOutput,
        currentAppState: String,
        at: Long,
    ): RunProgressEvent? {
        val id = skillId
        // There is no fingerprint without a usable skill id, and PlainAgent never gets one even
        // when an id is set.
        if (id.isNullOrBlank()) return null
        if (mode == LocalSkillExecutionRouteMode.PlainAgent) return null
        // Keeps only the Package, Window class and Last event lines, collapses their whitespace
        // and joins them with "; ". If no line matches, the value is null and the screen part is
        // left out.
        val currentScreen = currentAppState
            .lineSequence()
            .filter { line ->
                line.startsWith("Package:") ||
                    line.startsWith("Window class:") ||
                    line.startsWith("Last event:")
            }
            .joinToString(separator = "; ") { line -> line.replace(Regex("""\s+"""), " ").trim() }
            .ifBlank { null }
        // Each tool result, finalized or error event becomes "label: first non-blank detail line",
        // with that detail capped at 120 characters. Only the last six are kept, joined with " ->
        // ".
        val toolChain = output.events
            .asSequence()
            .filter {
                it.type == "tool.result" ||
                    it.type == "tool.finalized" ||
                    it.type == "tool.error"
            }
            .map { event ->
                listOfNotNull(
                    event.label.replace(Regex("""\s+"""), " ").trim().ifBlank { null },
                    event.detail
                        ?.lineSequence()
                        ?.firstOrNull { it.isNotBlank() }
                        ?.replace(Regex("""\s+"""), " ")
                        ?.trim()
                        ?.take(120),
                ).joinToString(": ")
            }
            .filter { it.isNotBlank() }
            .toList()
            .takeLast(6)
            .joinToString(separator = " -> ")
            .ifBlank { null }
        // Example: "route=skillplan; skill=Notes; match_score=7". Screen is capped at 220
        // characters, tools at 420, and the whole string at 900.
        val fingerprint = buildString {
            append("route=")
            append(mode.name.lowercase(Locale.US))
            append("; skill=")
            // A blank skillName falls back to the id.
            append((skillName ?: id).ifBlank { id }.take(80))
            if (score > 0) append("; match_score=").append(score)
            if (currentScreen != null) {
                append("; screen=")
                append(currentScreen.take(220))
            }
            if (toolChain != null) {
                append("; tools=")
                append(toolChain.take(420))
            }
        }.take(900)
        return RunProgressEvent(
            type = "skill_context.fingerprint",
            label = "Context learned",
            detail = fingerprint,
            at = at,
        )
    }
}
