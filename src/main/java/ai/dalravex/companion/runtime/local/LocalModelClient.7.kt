package ai.dalravex.companion.runtime.local

import java.io.File
import kotlin.math.abs

// Helpers that turn demo trace events and UI snapshots into prompt text and evidence lines.

private fun List<DemoTraceEvent>.toDemoTextInputClusters(): List<DemoTextInputCluster> {
    // Sorting first lets lastOrNull below pick the latest qualifying focus and lets merging
    // compare only against the previous cluster.
    val ordered = sortedBy { it.eventTime }
    val focusEvents = ordered.filter { it.type == DemoTraceEventType.ViewFocused }
    val clusters = mutableListOf<DemoTextInputCluster>()
    ordered
        .filter { it.type == DemoTraceEventType.ViewTextChanged }
        .forEach { textEvent ->
            val focusEvent = focusEvents.lastOrNull { focus ->
                focus.packageName == textEvent.packageName &&
                    focus.eventTime <= textEvent.eventTime &&
                    textEvent.eventTime - focus.eventTime <= 5_000
            }
            // Field identity prefers a non-blank resource id, then the matched focus event id,
            // then the simple class name. Unrelated fields of the same class can therefore share a
            // key.
            val targetKey = textEvent.resourceId
                ?.takeIf { it.isNotBlank() }
                ?.let { "resource:$it" }
                ?: focusEvent?.id?.let { "focus:$it" }
                ?: "class:${textEvent.className.substringAfterLast('.')}"
            val key = "${textEvent.packageName}|$targetKey"
            // Only the most recent cluster is compared, so an edit to another field in between
            // starts a new cluster for the same key.
            val previous = clusters.lastOrNull()
            // Consecutive edits of the same field within five seconds merge into one cluster.
            if (
                previous != null &&
                previous.key == key &&
                textEvent.eventTime - previous.textEvent.eventTime <= 5_000
            ) {
                // The merged cluster keeps the latest text event and keeps the earlier focus when
                // this edit matched none.
                clusters[clusters.lastIndex] = previous.copy(
                    textEvent = textEvent,
                    focusEvent = focusEvent ?: previous.focusEvent,
                )
            } else {
                clusters += DemoTextInputCluster(
                    key = key,
                    textEvent = textEvent,
                    focusEvent = focusEvent,
                )
            }
        }
    return clusters
}

private fun List<DemoTraceEvent>.selectAcrossWorkflowPackages(limit: Int): List<DemoTraceEvent> {
    if (limit <= 0 || isEmpty()) return emptyList()
    // Within the limit the list is returned in its input order. Only the round-robin path sorts by
    // time.
    if (size <= limit) return this
    // Groups follow the order in which each package first appears.
    val groups = map { it.packageName }
        .distinct()
        .map { packageName -> filter { it.packageName == packageName } }
    val selected = mutableListOf<DemoTraceEvent>()
    // Picks events round-robin across packages so every package stays represented.
    var round = 0
    // Example with limit 5, package A holding 4 events and package B holding 1: round 0 takes A0
    // and B0, then rounds 1 to 3 take A1 to A3.
    while (selected.size < limit) {
        var added = false
        groups.forEach { group ->
            group.getOrNull(round)?.let { event ->
                if (selected.size < limit) {
                    selected.add(event)
                }
                added = true
            }
        }
        // Stops once every group is exhausted, so fewer than limit events can be returned.
        if (!added) break
        round++
    }
    return selected.sortedBy { it.eventTime }
}

private fun DemoTraceSnapshot.toDemoCompactTransitionLines(): String {
    val transitions = events.selectPromptTransitionEvents(
        timeline = uiSnapshots,
        limit = 12,
    )
    if (transitions.isEmpty()) return ""
    return transitions.joinToString(separator = "\n") { event ->
        val label = event.label.orEmpty()
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(96)
            .ifBlank { event.className.substringAfterLast('.') }
        val point = event.point?.let { " pt=[${it.x},${it.y}]" }.orEmpty()
        val resourceId = event.resourceId?.takeIf { it.isNotBlank() }?.let { " resourceId=$it" }.orEmpty()
        // A blank recorded before-snapshot falls back to the nearest frame before the event.
        val before = event.beforeUiSnapshot.orEmpty().ifBlank {
            uiSnapshots.promptNearestFrameBefore(event.eventTime)?.uiSnapshot.orEmpty()
        }
        val after = event.bestAfterSnapshotForPrompt(uiSnapshots)
        // An empty change summary becomes null so no observed_change suffix is written.
        val change = promptSnapshotChangeSummary(before, after).takeIf { it.isNotBlank() }
        buildString {
            append("- ${offsetLabel(event.eventTime)} ${event.type.displayName}: ${label.quoteForPrompt()}$point$resourceId")
            if (change != null) append("; observed_change=$change")
        }
    }
}

private fun DemoTraceSnapshot.toDemoCompactTimelineLines(): String {
    val frames = uiSnapshots.selectPromptTimelineFrames(
        events = events,
        limit = 14,
    )
    if (frames.isEmpty()) return ""
    return frames.joinToString(separator = "\n") { frame ->
        val visibleLabels = frame.uiSnapshot.promptVisibleLabels().take(14)
        val candidates = frame.toTraceDigestCandidates(startedAt = startedAt)
            .takeLast(10)
            .joinToString(separator = "; ") { candidate ->
                "${candidate.label.quoteForPrompt()}${candidate.pointLabel()} source=${candidate.source}"
            }
        buildString {
            append("- ${offsetLabel(frame.eventTime)} ${frame.packageName} ${frame.className.substringAfterLast('.')}")
            if (visibleLabels.isNotEmpty()) {
                append("; labels=${visibleLabels.joinToString(", ", transform = String::quoteForPrompt)}")
            }
            if (candidates.isNotBlank()) append("; candidates=$candidates")
        }.take(1_200)
    }
}

private fun DemoTraceSnapshot.toDemoFinalExternalStateEvidence(): String {
    val frame = finalExternalState ?: return ""
    val labels = frame.uiSnapshot.promptVisibleLabels().take(18)
    val candidates = frame.toTraceDigestCandidates(startedAt)
        .takeLast(12)
        .joinToString(separator = "; ") { candidate ->
            "${candidate.label.quoteForPrompt()}${candidate.pointLabel()} source=${candidate.source}"
        }
    return buildString {
        appendLine("- role: final_external_state")
        appendLine("- observed: ${offsetLabel(frame.eventTime)} ${frame.packageName} ${frame.className.substringAfterLast('.')}")
        if (labels.isNotEmpty()) appendLine("- visible labels: ${labels.joinToString(", ", transform = String::quoteForPrompt)}")
        if (candidates.isNotBlank()) appendLine("- visible candidates: $candidates")
        append("- meaning: external app endpoint before returning to DalraVex; earlier post-action confirmations in the terminal window remain completion evidence")
    }
}

private fun DemoTraceSnapshot.toDemoActionEvidencePacketsLines(): String {
    val actions = events.selectDemoActionEvidenceEvents(uiSnapshots)
    if (actions.isEmpty()) return ""
    return actions.mapIndexed { index, event ->
        val before = event.beforeUiSnapshot.orEmpty().ifBlank {
            uiSnapshots.promptNearestFrameBefore(event.eventTime)?.uiSnapshot.orEmpty()
        }
        val after = event.bestAfterSnapshotForPrompt(uiSnapshots)
        val beforeCandidates = before.toDemoPacketCandidates(
            packageName = event.packageName,
            className = event.className,
            actionPoint = event.point,
        )
        // After-candidates are not tied to the action point because the tap location may no longer
        // apply on the new screen.
        val afterCandidates = after.toDemoPacketCandidates(
            packageName = event.packageName,
            className = event.className,
            actionPoint = null,
        )
        val change = promptSnapshotChangeSummary(before, after)
        val point = event.point?.let { " pt=[${it.x},${it.y}]" }.orEmpty()
        val resourceId = event.resourceId?.takeIf { it.isNotBlank() }?.let { "; resourceId=$it" }.orEmpty()
        // Whitespace runs collapse to one space and the label is capped at 96 characters. A blank
        // label falls back to the simple class name.
        val label = event.label.orEmpty()
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(96)
            .ifBlank { event.className.substringAfterLast('.') }
        // Keeps at most the two frames nearest the event that are in the same package, within
        // 1,200 ms and have local images.
        val nearbyFrames = uiSnapshots
            .filter { frame ->
                frame.packageName == event.packageName &&
                    kotlin.math.abs(frame.eventTime - event.eventTime) <= 1_200L &&
                    frame.uiSnapshot.localImagePaths().isNotEmpty()
            }
            .sortedBy { abs(it.eventTime - event.eventTime) }
            .take(2)
        val images = nearbyFrames
            .flatMap { it.uiSnapshot.localImagePaths() }
            .distinct()
            .joinToString(separator = ", ") { image -> File(image).name }
        buildString {
            appendLine("- packet_${index + 1}:")
            appendLine("  event: offset=${offsetLabel(event.eventTime)}; type=${event.type.displayName}; package=${event.packageName}; label=${label.quoteForPrompt()}; class=${event.className.substringAfterLast('.').quoteForPrompt()}$point$resourceId")
            // Scrolls are marked as user touches only when paired with a touch interaction.
            if (
                event.type == DemoTraceEventType.ViewScrolled &&
                event.hasPairedDemoTouchInteraction(events)
            ) {
                appendLine("  interaction_evidence: user_touch")
            }
            if (event.isUnpairedDemoTouchInteraction(events)) {
                appendLine("  interaction_evidence: user_touch_unpaired")
            }
            if (beforeCandidates.isNotEmpty()) {
                appendLine("  before_candidates:")
                beforeCandidates.forEach { appendLine("  - $it") }
            }
            if (change.isNotBlank()) appendLine("  observed_change: $change")
            if (afterCandidates.isNotEmpty()) {
                appendLine("  after_candidates:")
                afterCandidates.forEach { appendLine("  - $it") }
            }
            if (images.isNotBlank()) appendLine("  nearby_screenshot_frames: $images")
        }.trimEnd()
    }.joinToString(separator = "\n\n")
}
