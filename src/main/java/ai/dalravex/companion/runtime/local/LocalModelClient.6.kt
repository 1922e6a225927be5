package ai.dalravex.companion.runtime.local

import java.util.Locale
import org.json.JSONObject

// Builds repair and skill prompts and the app-local trace digest text from demo traces and UI snapshots.
private fun fastPathExecutionRepairSystemPrompt(maxActions: Int): String =
    """
        You repair only the blocked segment of an already-running DalraVex mobile UI plan.

        Return exactly one JSON object in one of these forms:
        {"action":"mobile_plan","steps":[{"action":"press","key":"enter"}]}
        {"action":"final","answer":"NO_REPAIR: concise reason"}

        Rules:
        - Return at most $maxActions repair actions.
        - Reach the supplied resume checks from the current screen; do not redo completed plan steps or finish the whole task.
        - The unchanged original plan resumes immediately after your repair.
        - If the failed action may already have committed a save, send, create, delete, or update, inspect or wait for its postcondition before repeating it.
        - Use only mobile-plan actions: tap, type, press, wait, wait_for, scroll_until, scroll, swipe, open_app, and verify.
        - Use refs or coordinates only when they are present in the current failure evidence. Prefer visible semantic labels.
        - Do not claim task completion and do not return prose outside the JSON object.
        - Return NO_REPAIR when the current state is too ambiguous for a bounded repair.
    """.trimIndent()

private fun fastPathExecutionRepairUserPrompt(request: LocalFastPathRepairRequest): String =
    """
        User goal:
        ${request.userGoal}

        Bound parameters:
        ${request.parameters.toPromptJson()}

        Failed mobile-plan step:
        ${request.failedStep}

        Original segment being replaced:
        ${request.replacedSegment}

        Existing checks where the original plan will resume:
        ${request.resumeChecks}

        Current failure evidence:
        ${request.failureEvidence}

        Return only the bounded repair JSON.
    """.trimIndent()

/**
 * Every value is stored as a JSON string. JSONObject handles the escaping.
 */
private fun Map<String, String>.toPromptJson(): String =
    JSONObject().also { json ->
        entries.forEach { (key, value) -> json.put(key, value) }
    }.toString()

private fun String.toFastPathSkillSummary(): String {
    // Without a "Demo Steps" section, the raw "App-Local Demo Trace" section is included as the
    // fallback source of steps.
    val primarySectionForFastPath = fastPathSectionMarkdown("Demo Steps").isBlank()
    return toDemoSkillPromptSummary(5200, includeRawFallbackTrace = primarySectionForFastPath)
}

private fun String.toDemoSkillPromptSummary(
    limit: Int,
    includeRawFallbackTrace: Boolean = false
): String {
    val sectionNames = buildList {
        addAll(
            listOf(
                "Primary Use",
                "When To Use",
                "Demo Steps",
                "Reusable Knowledge",
                "How Agent Uses This Skill",
                "Execution Guidance",
                "Repair Guidance",
                "Validation"
            )
        )
        if (includeRawFallbackTrace) {
            // Inserted at index 2, after "Primary Use" and "When To Use", so the raw trace takes
            // the place in the order where "Demo Steps" would be.
            add(2, "App-Local Demo Trace")
        }
    }
    // Each section is capped at 900 characters before the whole summary is cut to the limit.
    val summaryParts = sectionNames.mapNotNull { sectionName ->
        fastPathSectionMarkdown(sectionName)
            .takeIf { it.isNotBlank() }
            ?.let { section -> "## $sectionName\n${section.take(900)}" }
    }
    val fullSummary = buildList {
        add(skillFrontmatterForPrompt())
        addAll(summaryParts)
    }
        .filter { it.isNotBlank() }
        .joinToString("\n\n")
        .ifBlank { take(3600) }
    return fullSummary.take(limit)
}

private fun String.skillFrontmatterForPrompt(): String {
    val lines = lineSequence().toList()
    // Frontmatter counts only when the very first line is "---". Otherwise nothing is emitted.
    if (lines.firstOrNull()?.trim() != "---") return ""
    // The index is counted after dropping the opening "---", so take(end + 2) keeps both
    // delimiters. For example, with lines "---", "name: x", "---", end is 1 and three lines are
    // kept.
    val end = lines.drop(1).indexOfFirst { it.trim() == "---" }
    if (end < 0) return ""
    return lines.take(end + 2).joinToString("\n")
}

private fun String.fastPathSectionMarkdown(title: String): String {
    val lines = lineSequence().toList()
    // Headings are matched trimmed and case-insensitively, and only the first matching heading is
    // used.
    val start = lines.indexOfFirst { it.trim().equals("## $title", ignoreCase = true) }
    if (start < 0) return ""
    // Only a level-two heading ends the section. "### " does not match "## ", so subheadings stay
    // inside the section.
    val end = ((start + 1) until lines.size)
        .firstOrNull { lines[it].trim().startsWith("## ") }
        ?: lines.size
    return lines.subList(start + 1, end).joinToString("\n").trim()
}

private fun DemoTraceSnapshot.toDemoTraceDigestLines(): String {
    val workflowPackageSet = workflowPackages().toSet()
    // With no workflow packages, no digest is produced at all.
    if (workflowPackageSet.isEmpty()) {
        return ""
    }
    val workflowEvents = events
        .filter { it.packageName in workflowPackageSet }
        .sortedBy { it.eventTime }
    // One package allows 6 clusters, and two or more allow 12.
    val textClusterLimit = (workflowPackageSet.size.coerceAtMost(2) * 6).coerceAtMost(12)
    val clusters = workflowEvents.toDemoTextInputClusters()
    val selectedTextEvents = clusters
        .map { it.textEvent }
        .selectAcrossWorkflowPackages(textClusterLimit)
        .map { it.id }
        .toSet()
    val traceView = clusters.filter { it.textEvent.id in selectedTextEvents }
    // An empty result is returned instead of a header with no clusters.
    if (traceView.isEmpty()) {
        return ""
    }

    return buildString {
        appendLine("schemaVersion: dalravex.app_local_trace_digest.v1")
        appendLine("workflow_packages: ${workflowPackages().joinToString(" -> ")}")
        appendLine("guidance:")
        appendLine("- Preserve pre_text_input_action_candidates as evidence before the matching type_parameter step.")
        appendLine("- Use OCR/visible labels as tap_text when possible; use coordinates only as fallback for icon-only or poorly exposed controls.")
        appendLine("- Text input clusters represent human typing and should become type_parameter steps.")
        appendLine("- Exposed replay inputs must stay aligned with executable type_parameter steps; optional inputs should not be left as prose-only conditions.")
        traceView.forEachIndexed { index, cluster ->
            val textEvent = cluster.textEvent
            val packageSnapshots = uiSnapshots
                .filter { it.packageName == textEvent.packageName }
                .sortedBy { it.eventTime }
            val focusEvent = cluster.focusEvent
            // Snapshots are split around the focus time when a focus event exists, so the screens
            // seen before the field was focused count as "before".
            val prefixAnchorTime = focusEvent?.eventTime ?: textEvent.eventTime
            val rawBefore = packageSnapshots
                .filter { it.eventTime < prefixAnchorTime }
                .takeLast(8)
            // "After" means up to 5 snapshots at or after the anchor and no more than 2200 ms
            // later.
            val rawAfter = packageSnapshots
                .filter { it.eventTime >= prefixAnchorTime }
                .filter { it.eventTime - prefixAnchorTime <= 2200L }
                .take(5)
            val before = rawBefore.flatMap { it.toTraceDigestCandidates(startedAt) }
                .filter { it.label.isNotBlank() }
                .filterNot { candidate ->
                    focusEvent?.label?.equals(candidate.label, ignoreCase = true) == true &&
                        candidate.source == "input"
                }
                .distinctBy { it.digestCandidateKey() }
                .takeLast(12)
            val after = rawAfter.flatMap { snapshot ->
                snapshot.uiSnapshot.promptVisibleLabels()
            }.distinctBy { it.lowercase(Locale.US) }
                .take(14)
            val focusLabel = focusEvent?.label?.takeIf { it.isNotBlank() }
                ?: focusEvent?.className
                    ?.substringAfterLast('.')
                ?: "unknown field"
            val pointLabel = focusEvent?.point
                ?.let { " pt=[${it.x},${it.y}]" }
                .orEmpty()
            // Whitespace runs are collapsed and the text is capped at 80 characters, keeping each
            // sample to one line.
            val sampleText = textEvent.label
                .replace(Regex("""\s+"""), " ")
                .trim()
                .take(80)
                .ifBlank { "(typed text)" }

            appendLine()
            appendLine("- text_input_cluster_${index + 1}:")
            appendLine("  package: ${textEvent.packageName}")
            appendLine("  typed_sample: ${sampleText.quoteForPrompt()}")
            appendLine("  focus: ${focusLabel.quoteForPrompt()}$pointLabel")
            appendLine("  event_offset: ${offsetLabel(textEvent.eventTime)}")
            if (before.isNotEmpty()) {
                appendLine("  pre_text_input_action_candidates:")
                // Candidate ids join the 1-based cluster number with the candidate number, for
                // example pre_text_2_3.
                before.forEachIndexed { candidateIndex, candidate ->
                    append("  - id: pre_text_${index + 1}_${candidateIndex + 1}; label=")
                        .append(candidate.label.quoteForPrompt())
                    append(candidate.pointLabel())
                    append("; source=")
                        .append(candidate.source)
                    append(candidate.offsetMs?.let { " +${it}ms" }.orEmpty())
                    append("; screen=")
                        .append(candidate.className.substringAfterLast('.'))
                    appendLine("; replay_allowed=true")
                }
            } else {
                appendLine("  pre_text_input_action_candidates: []")
            }
            if (after.isNotEmpty()) {
                appendLine("  after_state_visible_labels: ${after.joinToString(", ") { it.quoteForPrompt() }}")
            }
        }
    }.trim()
}
