package ai.dalravex.companion.runtime.local

private fun DemoTraceEvent.afterSnapshotsForPrompt(timeline: List<DemoUiSnapshot>): List<DemoPromptSnapshot> {
    val sampled = afterUiSamples
        .distinctBy { it.uiSnapshot }
        .map { sample -> DemoPromptSnapshot("after_${sample.offsetMs}ms:", sample.uiSnapshot) }
    val timelineAfter = timeline.promptFramesAfter(eventTime)
        .distinctBy { it.uiSnapshot }
        .map { frame -> DemoPromptSnapshot("timeline_after_${frame.eventTime - eventTime}ms:", frame.uiSnapshot) }
    // Sampled and timeline frames can repeat the same screen, so they are deduplicated again after
    // merging and capped at four. The stored afterUiSnapshot is used only when nothing else is
    // available.
    return (sampled + timelineAfter)
        .distinctBy { it.uiSnapshot }
        .take(4)
        .ifEmpty {
            if (afterUiSnapshot.isNotBlank()) {
                listOf(DemoPromptSnapshot("after:", afterUiSnapshot))
            } else {
                emptyList()
            }
        }
}

private fun DemoTraceEvent.bestAfterSnapshotForPrompt(timeline: List<DemoUiSnapshot>): String {
    // Prefers the latest timeline frame in the window, then the latest sample. The result may
    // still be blank.
    return timeline.promptFramesAfter(eventTime).lastOrNull()?.uiSnapshot
        ?: afterUiSamples.lastOrNull()?.uiSnapshot
        ?: afterUiSnapshot
}

private fun List<DemoUiSnapshot>.promptNearestFrameBefore(eventTime: Long): DemoUiSnapshot? {
    return filter { it.eventTime <= eventTime }
        .maxByOrNull { it.eventTime }
}

private fun List<DemoUiSnapshot>.promptFramesAfter(eventTime: Long): List<DemoUiSnapshot> {
    // Frames are taken strictly after the event and at most 1800 ms later. A frame at exactly
    // eventTime counts as "before" in promptNearestFrameBefore instead.
    return filter { it.eventTime > eventTime && it.eventTime - eventTime <= 1_800L }
        .sortedBy { it.eventTime }
        .take(4)
}

private fun promptSnapshotChangeSummary(before: String, after: String): String {
    if (before.isBlank() || after.isBlank() || before == after) {
        return ""
    }
    val beforePackage = before.promptSnapshotPackage()
    val afterPackage = after.promptSnapshotPackage()
    val beforeInputs = before.promptSnapshotLabels("inputs")
    val afterInputs = after.promptSnapshotLabels("inputs")
    val beforeAction = before.promptSnapshotLabels("actionables")
    val afterAction = after.promptSnapshotLabels("actionables")
    val beforeText = before.promptSnapshotLabels("text")
    val afterText = after.promptSnapshotLabels("text")
    val parts = buildList {
        if (beforePackage.isNotBlank() && afterPackage.isNotBlank() && beforePackage != afterPackage) {
            add("package $beforePackage -> $afterPackage")
        }
        // Set difference reports only labels that appeared; labels that disappeared are not
        // mentioned.
        val newInputs = (afterInputs - beforeInputs).take(4)
        if (newInputs.isNotEmpty()) {
            add("new inputs ${newInputs.joinToString(", ")}")
        }
        val newActions = (afterAction - beforeAction).take(5)
        if (newActions.isNotEmpty()) {
            add("new actions ${newActions.joinToString(", ")}")
        }
        val newText = (afterText - beforeText).take(5)
        if (newText.isNotEmpty()) {
            add("new text ${newText.joinToString(", ")}")
        }
    }
    return parts.joinToString("; ").replace(Regex("""\s+"""), " ").take(260)
}

private fun String.promptSnapshotPackage(): String {
    return Regex("""\bpkg=([^\s]+)""")
        .find(this)
        ?.groupValues
        ?.getOrNull(1)
        .orEmpty()
}

private fun String.promptSnapshotLabels(section: String): Set<String> {
    return demoSnapshotLabels(this, section)
}

private fun String.promptVisualFingerprint(): String {
    return buildString {
        append(promptSnapshotLabels("inputs").sorted().joinToString(","))
        append('|')
        append(promptSnapshotLabels("actionables").sorted().joinToString(","))
        append('|')
        // The first 12 labels in the set's own order are kept before sorting, so which 12 survive
        // depends on that order.
        append(promptSnapshotLabels("text").take(12).sorted().joinToString(","))
        append('|')
        append(promptOcrTextFingerprint())
    }.take(2_000)
}

private fun String.promptOcrTextFingerprint(): String {
    val lines = lineSequence().toList()
    // Collects the lines between "Text:" and "Blocks:", or up to the end if "Blocks:" is absent.
    val start = lines.indexOfFirst { it.trim() == "Text:" }
    if (start < 0) {
        return ""
    }
    return lines
        .drop(start + 1)
        .takeWhile { it.trim() != "Blocks:" }
        .joinToString(" ") { it.trim() }
        .replace(Regex("""\s+"""), " ")
        .take(500)
}

private fun DemoTraceSnapshot.toDemoSnapshotTimelineLines(): String {
    return uiSnapshots.selectPromptTimelineFrames(
        events = events,
        limit = 20
    ).joinToString("\n\n") { frame ->
        val relative = startedAt?.let { started -> (frame.eventTime - started).takeIf { it >= 0L } }
        val relativeText = relative?.let { " +${it}ms" }.orEmpty()
        buildString {
            appendLine("- screen$relativeText: ${frame.packageName} ${frame.className.substringAfterLast('.')}")
            appendLine(frame.uiSnapshot.indentLines("  ").take(1_600))
        }.trimEnd()
    }
}

private fun List<DemoUiSnapshot>.selectPromptTimelineFrames(
    events: List<DemoTraceEvent>,
    limit: Int
): List<DemoUiSnapshot> {
    if (limit <= 0) {
        return emptyList()
    }
    // Deduplicates on time and content together, so the same screen seen at two different times
    // stays as two frames.
    val sorted = distinctBy { it.eventTime to it.uiSnapshot }.sortedBy { it.eventTime }
    if (sorted.size <= limit) {
        return sorted
    }
    val selected = linkedSetOf<DemoUiSnapshot>()
    sorted.firstOrNull()?.let(selected::add)
    sorted.lastOrNull()?.let(selected::add)
    sorted.zipWithNext().forEach { (left, right) ->
        if (left.packageName != right.packageName) {
            selected.add(left)
            selected.add(right)
        }
    }
    if (selected.size >= limit) {
        // When the protected frames alone reach the limit, they are thinned evenly across time.
        return selected.sortedBy { it.eventTime }.selectEvenly(limit)
    }

    val eventAligned = linkedSetOf<DemoUiSnapshot>().apply {
        addAll(selected)
        events.forEach { event ->
            sorted.promptNearestFrameBefore(event.eventTime)?.let(::add)
            sorted.promptFramesAfter(event.eventTime).take(2).forEach(::add)
        }
        sorted.promptChangeBoundaryFrames().forEach(::add)
    }
    if (eventAligned.size > limit) {
        val protected = selected
        val candidates = eventAligned.filterNot { it in protected }
        // Only reached when selected.size < limit, so the count asked of selectEvenly is positive.
        // The first, last and package-switch frames are always kept, and the rest is filled from
        // the event-aligned extras.
        return (protected + candidates.selectEvenly(limit - protected.size))
            .sortedBy { it.eventTime }
    }
    // Pads from the remaining frames so the result reaches the limit where possible.
    if (eventAligned.size < limit) {
        sorted.filterNot { it in eventAligned }
            .selectEvenly(limit - eventAligned.size)
            .forEach(eventAligned::add)
    }
    return eventAligned.sortedBy { it.eventTime }
}

private fun List<DemoUiSnapshot>.promptChangeBoundaryFrames(): List<DemoUiSnapshot> {
    if (size < 2) {
        return emptyList()
    }
    val changed = linkedSetOf<DemoUiSnapshot>()
    zipWithNext().forEach { (left, right) ->
        if (left.promptTimelineFingerprint() != right.promptTimelineFingerprint()) {
            changed.add(left)
            changed.add(right)
        }
    }
    return changed.toList()
}

private fun DemoUiSnapshot.promptTimelineFingerprint(): String {
    return "$packageName|${className.substringAfterLast('.')}|${uiSnapshot.promptVisualFingerprint()}"
}
