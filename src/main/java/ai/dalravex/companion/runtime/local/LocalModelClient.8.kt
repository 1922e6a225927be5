package ai.dalravex.companion.runtime.local

import java.util.Locale
import kotlin.math.roundToInt

private const val MAX_TRACE_CANDIDATE_LABEL = 80

private const val MAX_DEMO_PACKET_CANDIDATES = 10

private const val MAX_DEMO_PACKET_LABEL = 80

private fun List<DemoTraceEvent>.selectDemoActionEvidenceEvents(
    timeline: List<DemoUiSnapshot>
): List<DemoTraceEvent> {
    if (isEmpty()) return emptyList()

    // An insertion-ordered set, so an event picked by several rules below appears once.
    val selected = linkedSetOf<DemoTraceEvent>()
    val recordedActions = filter { it.type.isRecordedDemoAction() }
    val unpairedTouchInteractions = filter { it.isUnpairedDemoTouchInteraction(this) }
    val recordedOrTouchInteractions = (recordedActions + unpairedTouchInteractions)
        .sortedBy { it.eventTime }
    selected += recordedOrTouchInteractions

    // Pair each text change with the latest focus event in the same package within the preceding 5 seconds.
    recordedOrTouchInteractions.filter { it.type == DemoTraceEventType.ViewTextChanged }.forEach { textChange ->
        asReversed().firstOrNull { focus ->
            focus.type == DemoTraceEventType.ViewFocused &&
                focus.packageName == textChange.packageName &&
                focus.eventTime <= textChange.eventTime &&
                textChange.eventTime - focus.eventTime <= 5_000L
        }?.let { selected += it }
    }

    // Both sides of every package switch are kept, so each app transition shows where it left and
    // where it arrived.
    zipWithNext().forEach { (before, after) ->
        if (before.packageName != after.packageName) {
            selected += before
            selected += after
        }
    }

    // Only the first window change for each package, class and label combination is kept.
    filter { it.type == DemoTraceEventType.WindowChanged }
        .distinctBy { listOf(it.packageName, it.className, it.label).joinToString(separator = "|") }
        .forEach { selected += it }

    firstOrNull()?.let { selected += it }
    lastOrNull()?.let { selected += it }
    // The prompt-derived transitions are used only when no action or unpaired touch was found.
    if (recordedOrTouchInteractions.isEmpty()) {
        selected += selectPromptTransitionEvents(timeline, limit = 16)
    }

    // The sort is stable, so events with equal times keep the order in which they were added.
    return selected.sortedBy { it.eventTime }
}

private fun DemoTraceEventType.isRecordedDemoAction(): Boolean {
    return this == DemoTraceEventType.ViewClicked ||
        this == DemoTraceEventType.ViewLongClicked ||
        this == DemoTraceEventType.ViewSelected ||
        this == DemoTraceEventType.ViewTextChanged ||
        this == DemoTraceEventType.ViewScrolled
}

private fun String.toDemoPacketCandidates(
    packageName: String?,
    className: String?,
    actionPoint: DemoTracePoint?
): List<String> {
    val candidates = (
        promptPointCandidates("actionables", source = "actionable", offsetMs = null, packageName = packageName, className = className) +
            promptPointCandidates("inputs", source = "input", offsetMs = null, packageName = packageName, className = className) +
            promptOcrBlockCandidates(offsetMs = null, packageName = packageName, className = className)
        )
        .filterNot { candidate -> candidate.label.isPromptUiNoiseLabel() }
        .distinctBy { it.digestCandidateKey() }
        .let { boundedCandidates ->
            if (actionPoint == null) {
                boundedCandidates.selectEvenly(MAX_DEMO_PACKET_CANDIDATES)
            } else {
                // Prefer the candidates closest to the recorded action point.
                boundedCandidates
                    .sortedBy { candidate -> candidate.squaredDistanceFrom(actionPoint) }
                    .take(MAX_DEMO_PACKET_CANDIDATES)
            }
        }
    return candidates.map { candidate ->
        "label=${candidate.label.quoteForPrompt()}${candidate.pointLabel()}; source=${candidate.source}"
    }
}

private fun DemoTraceDigestCandidate.squaredDistanceFrom(point: DemoTracePoint): Long {
    // A candidate without a point gets the largest distance, so it sorts after every located
    // candidate.
    val candidateX = x ?: return Long.MAX_VALUE
    val candidateY = y ?: return Long.MAX_VALUE
    // Coordinates are widened to Long before subtracting, so the difference is not computed in
    // Int.
    val dx = candidateX.toLong() - point.x.toLong()
    val dy = candidateY.toLong() - point.y.toLong()
    return dx * dx + dy * dy
}

private fun DemoTraceSnapshot.offsetLabel(eventTime: Long): String {
    // A missing start or an event before the start gives "unknown". For example, a start of 1000
    // and an event at 1250 give "+250ms".
    val offsetMs = startedAt?.let { eventTime - it }?.takeIf { it >= 0L } ?: return "unknown"
    return "+${offsetMs}ms"
}

private fun DemoUiSnapshot.toTraceDigestCandidates(startedAt: Long?): List<DemoTraceDigestCandidate> {
    // A negative offset becomes null instead of being reported.
    val offsetMs = startedAt?.let { eventTime - it }?.takeIf { it >= 0L }
    return (
        uiSnapshot.promptPointCandidates("actionables", source = "accessibility_action", offsetMs = offsetMs, packageName = packageName, className = className) +
            uiSnapshot.promptPointCandidates("inputs", source = "input", offsetMs = offsetMs, packageName = packageName, className = className) +
            uiSnapshot.promptOcrBlockCandidates(offsetMs = offsetMs, packageName = packageName, className = className)
        )
        .filterNot { candidate -> candidate.label.isPromptUiNoiseLabel() }
        .distinctBy { it.digestCandidateKey() }
}

private fun String.promptPointCandidates(
    section: String,
    source: String,
    offsetMs: Long?,
    packageName: String?,
    className: String?
): List<DemoTraceDigestCandidate> {
    return promptSnapshotSectionLines(section).mapNotNull { line ->
        val label = Regex("\"([^\"]+)\"")
            .find(line)
            ?.groupValues
            ?.getOrNull(1)
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?.take(MAX_TRACE_CANDIDATE_LABEL)
            ?: return@mapNotNull null
        // The point is optional. A line with a quoted label but no pt=[x,y] is kept with null
        // coordinates.
        val point = Regex("pt=\\[(\\d+),(\\d+)]").find(line)?.groupValues
        DemoTraceDigestCandidate(
            label = label,
            x = point?.getOrNull(1)?.toIntOrNull(),
            y = point?.getOrNull(2)?.toIntOrNull(),
            source = source,
            offsetMs = offsetMs,
            packageName = packageName,
            className = className
        )
    }
}

private fun String.promptOcrBlockCandidates(
    offsetMs: Long?,
    packageName: String?,
    className: String?
): List<DemoTraceDigestCandidate> {
    val lines = lineSequence().toList()
    // Only lines after the first "Blocks:" line are parsed. Lines that do not match the block
    // pattern are skipped.
    val blocksStart = lines.indexOfFirst { it.trim() == "Blocks:" }
    if (blocksStart < 0) return emptyList()
    // Block lines look like "- label [left top right bottom]".
    val lineRegex = Regex("^\\s*-\\s+(.+?)\\s+\\[(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)]\\s*$")

    return lines.drop(blocksStart + 1).mapNotNull { line ->
        val match = lineRegex.find(line) ?: return@mapNotNull null
        val label = match.groupValues[1].replace(Regex("\\s+"), " ").trim()
        if (label.isBlank()) return@mapNotNull null
        // Numbers too large for Int drop the whole block.
        val left = match.groupValues[2].toIntOrNull() ?: return@mapNotNull null
        val top = match.groupValues[3].toIntOrNull() ?: return@mapNotNull null
        val right = match.groupValues[4].toIntOrNull() ?: return@mapNotNull null
        val bottom = match.groupValues[5].toIntOrNull() ?: return@mapNotNull null
        DemoTraceDigestCandidate(
            label = label.take(MAX_TRACE_CANDIDATE_LABEL),
            x = ((left + right) / 2.0).roundToInt(),
            y = ((top + bottom) / 2.0).roundToInt(),
            source = "ocr_block",
            offsetMs = offsetMs,
            packageName = packageName,
            className = className
        )
    }
}

private fun String.promptSnapshotSectionLines(section: String): List<String> {
    return demoSnapshotSectionLines(this, section)
}

private fun String.promptVisibleLabels(): List<String> {
    return (
        promptSnapshotLabels("inputs") +
            promptSnapshotLabels("actionables") +
            promptSnapshotLabels("text") +
            promptOcrBlockCandidates(null, "", "").map { it.label }
        )
        .map { it.replace(Regex("\\s+"), " ").trim().take(MAX_DEMO_PACKET_LABEL) }
        .filter { it.isNotBlank() && !it.isPromptUiNoiseLabel() }
        .distinctBy { it.lowercase(Locale.US) }
}

// Points are bucketed into 24px cells so near-identical candidates share a key.
private fun DemoTraceDigestCandidate.digestCandidateKey(): String {
    // Integer division sets the cell. For example, x=50 and x=71 both give 2, so candidates with
    // the same label and source collide. A missing coordinate is joined as "null".
    val roundedX = x?.div(24)
    val roundedY = y?.div(24)
    return listOf(label.lowercase(Locale.US), roundedX, roundedY, source).joinToString(separator = "|")
}

private fun DemoTraceDigestCandidate.pointLabel(): String {
    return if (x != null && y != null) " pt=[$x,$y]" else ""
}

private fun String.quoteForPrompt(): String {
    // Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled.
    // For example, a"b becomes "a\"b".
    return "\"" + replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
