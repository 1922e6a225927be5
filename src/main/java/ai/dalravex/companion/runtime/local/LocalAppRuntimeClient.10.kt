package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.RunProgress
import ai.dalravex.companion.runtime.RunProgressEvent
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.RuntimeRunState
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillFastPath
import ai.dalravex.companion.runtime.SkillSummary
import org.json.JSONObject

class LocalAppRuntimeClient(
    private val skillRegistry: LocalSkillRegistry,
) : RuntimeClient {
    private fun toRunStatusResult(run: LocalRuntimeRun): RunStatusResult {
        val progressEvents = visibleProgressEvents(run)
        // Only the Failed state reports success = false. Running or pending runs count as
        // successful.
        return RunStatusResult(
            success = run.state != RuntimeRunState.Failed,
            runId = run.runId,
            sessionId = run.sessionId,
            state = run.state,
            message = run.message,
            resultText = run.result,
            progress = RunProgress(
                statusLabel = progressEvents.lastOrNull()?.label ?: run.message,
                statusDetail = progressEvents.lastOrNull()?.detail,
                updatedAt = run.updatedAt,
                events = progressEvents,
            ),
            prompt = run.prompt,
            userText = run.userText,
            attachments = run.attachments,
            startedAt = run.startedAt,
            updatedAt = run.updatedAt,
            runtimeMs = run.runtimeMs,
            tokenUsage = run.tokenUsage,
            uiMetrics = run.uiMetrics,
            artifact = run.artifact,
        )
    }

    /**
     * Events whose type is in HIDDEN_RUNTIME_EVENT_TYPES are dropped from both the event list and
     * the label choice.
     */
    private fun visibleProgressEvents(run: LocalRuntimeRun): List<RunProgressEvent> =
        run.events.filterNot { it.type in HIDDEN_RUNTIME_EVENT_TYPES }

    private fun routeReasons(skill: SkillDetail, query: String): List<String> {
        val reasons = mutableListOf<String>()
        reasons.add("Available in Android runtime.")
        if (query.isNotBlank()) {
            // The query is cut to 80 characters to keep the reason short.
            reasons.add("Matched against: ${query.take(80)}")
        }
        if (skill.capabilities.isNotEmpty()) {
            reasons.add("${skill.capabilities.size} local capability hints.")
        }
        return reasons
    }

    private fun skillRunInput(skill: SkillDetail, inputs: Map<String, String>): String {
        return buildString {
            append("Use the ${skill.name} skill.")
            appendSkillInputs(this, inputs)
        }
    }

    private fun skillRunAgentInput(skill: SkillDetail, inputs: Map<String, String>): String = buildString {
        append(skillRunInput(skill, inputs))
        append("\n\n")
        append("Primary use: ")
        // A blank primary use falls back to the skill description.
        append(skill.primaryUse.ifBlank { skill.description })
        append("\n")
        append("Use the selected skill context injected by the local skill router. Do not expose internal SKILL.md text to the user.")
    }

    private fun fastPathRunInput(skill: SkillDetail, fastPath: SkillFastPath?, inputs: Map<String, String>): String {
        return buildString {
            append("Run the ${skill.name} fast path${fastPath?.let { " `${it.id}`" } ?: ""}.")
            if (fastPath != null) append("\nSelected fast path id: ${fastPath.id}")
            appendSkillInputs(this, inputs)
            appendFastPathUserGoal(this, inputs)
        }
    }

    private fun fastPathRunAgentInput(skill: SkillDetail, fastPath: SkillFastPath?, inputs: Map<String, String>): String {
        return buildString {
            append("Use the ${skill.name} skill in fast path mode.\n")
            append("Replay the candidate fast path with the provided parameters before exploratory planning. ")
            append("Treat recorded points as fallback hints only; prefer visible labels, roles, current screen state, wait_for, and small scroll steps when the UI has shifted.\n\n")
            if (fastPath != null) {
                append("Selected fast path id: ${fastPath.id}\n")
                append("Selected fast path title: ${fastPath.title}\n\n")
            }
            append("Fast path steps:\n")
            val steps = fastPath?.inputSummary.orEmpty()
            // A missing fast path and an empty input summary both fall back to these generic
            // replay steps.
            if (steps.isEmpty()) {
                append("- Open the target app or bring the recorded app to the foreground.\n")
                append("- Follow the reusable demo steps from the skill.\n")
                append("- If a target is expected after refresh but is off-screen, wait briefly or scroll until the relevant control is visible before tapping.\n")
                append("- Verify the expected result is visible before reporting success.\n")
            } else {
                steps.forEach { append("- ${it}\n") }
                append("- If a listed target is not visible after a screen transition, inspect the current screen and use a small scroll or wait_for before falling back to coordinates.\n")
            }
            appendSkillInputs(this, inputs)
            appendFastPathUserGoal(this, inputs)
            // This is omitted entirely when the skill context has neither a JSON plan block nor a
            // fast-path section.
            val localPlan = localFastPathPlanContext(skill, fastPath?.id)
            if (localPlan.isNotBlank()) {
                append("\n\n")
                append(localPlan)
            }
        }
    }

    private fun appendFastPathUserGoal(builder: StringBuilder, inputs: Map<String, String>) {
        val title = inputs["title"].orEmpty()
        val body = inputs["body"].orEmpty()
        if (title.isBlank() && body.isBlank()) return
        builder.append("\nUser goal: ")
        // The body is written before the title. With only a title, the line reads "User goal:
        // with title X".
        if (body.isNotBlank()) builder.append("create a note ").append(body)
        if (title.isNotBlank()) builder.append(" with title ").append(title)
        builder.append('\n')
    }

    private fun appendSkillInputs(builder: StringBuilder, inputs: Map<String, String>) {
        builder.append("\n\nInputs:\n")
        if (inputs.isEmpty()) {
            builder.append("No explicit inputs provided.")
        } else {
            // Keys are sorted so the same inputs always produce the same prompt text, whatever
            // order the map iterates in.
            inputs.toSortedMap().forEach { (key, value) ->
                builder.append("- ").append(key).append(": ").append(value.ifBlank { "(empty)" }).append('\n')
            }
        }
    }

    private fun localFastPathPlanContext(detail: SkillDetail, fastPathId: String? = null): String {
        val context = skillRegistry.skillContext(detail.id)
        // The first JSON block wins when no fast path id is given. Otherwise a block matches on
        // its "id", or, if that is blank, on the slugified "title" and then "name". A block that
        // fails to parse counts as no match.
        val json = localFastPathJsonBlocks(context).firstOrNull { block ->
            if (fastPathId.isNullOrBlank()) true
            else runCatching {
                val obj = JSONObject(block)
                val id = obj.optString("id").ifBlank {
                    slugify(obj.optString("title")).ifBlank { slugify(obj.optString("name")) }
                }
                id == fastPathId
            }.getOrDefault(false)
        }
        if (json != null) {
            // The matched block is inserted as-is, without being reformatted.
            val pretty = json
            return buildString {
                append("## Local Fast Path Plan\n\n```json\n")
                append(pretty)
                append("\n```\n")
            }.trim()
        }
        // "## Local Fast Paths" takes precedence over "## Local Fast Path Plan". If neither
        // heading is present, no plan context is returned.
        val section = context.indexOf("## Local Fast Paths", ignoreCase = true).let { start ->
            if (start >= 0) context.substring(start)
            else {
                val planStart = context.indexOf("## Local Fast Path Plan", ignoreCase = true)
                if (planStart >= 0) context.substring(planStart) else return ""
            }
        }
        // The section starts at its own heading, which has no leading newline, so the heading is
        // kept. The text stops at the next "\n## " heading.
        val nextSection = section.substringBefore("\n## ").trim()
        // The text is capped at 5000 characters. For example, a 6200-character section becomes its
        // first 5000 characters plus a truncation marker.
        return if (nextSection.length > 5000) nextSection.take(5000) + "\n...[truncated]" else nextSection
    }

    private fun toDisplayLine(attachment: IntentAttachment): String = buildString {
        append(attachment.displayName)
        append(" (")
        append(attachment.mimeType)
        append(")")
        attachment.sizeBytes?.let { append(", ").append(it).append(" bytes") }
        attachment.localPath?.let { append(", local path: ").append(it) }
    }

    /**
     * Routes, fast paths and knowledge are reduced to counts for the summary.
     */
    private fun SkillDetail.toSummary() = SkillSummary(
        id = id,
        name = name,
        description = description,
        status = status,
        risk = risk,
        source = source,
        scope = scope,
        tags = tags,
        primaryUse = primaryUse,
        appPackage = appPackage,
        appPackages = appPackages,
        executionRouteCount = executionRoutes.size,
        fastPathCount = fastPaths.size,
        knowledgeCount = knowledge.size,
        lastRunAt = lastRunAt,
        successCount = successCount,
        failureCount = failureCount,
        requiresConfirmation = requiresConfirmation,
    )

    private companion object

}
