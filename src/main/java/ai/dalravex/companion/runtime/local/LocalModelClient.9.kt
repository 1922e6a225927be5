package ai.dalravex.companion.runtime.local

import java.util.Locale
import kotlin.math.roundToInt

private fun <T> List<T>.selectEvenly(limit: Int): List<T> {
    if (limit <= 0 || isEmpty()) return emptyList()
    if (size <= limit) return this
    // Handled separately because the position formula divides by limit - 1.
    if (limit == 1) return listOf(first())
    return (0 until limit)
        .map { index ->
            val position = ((size - 1) * index).toDouble() / (limit - 1)
            position.roundToInt().coerceIn(0, lastIndex)
        }
        .distinct()
        .map { get(it) }
}

private fun <T> List<T>.selectHeadAndTail(limit: Int): List<T> {
    if (limit <= 0 || isEmpty()) return emptyList()
    if (size <= limit) return this
    // An odd limit gives the extra slot to the tail; limit 5 keeps 2 from the head and 3 from the
    // tail.
    val head = limit / 2
    return take(head) + takeLast(limit - head)
}

private fun DemoTraceSnapshot.durableDemoVisionFrames(): List<DemoVisionFrame> {
    return uiSnapshots
        .mapNotNull { it.toDemoVisionFrame(startedAt) }
        .distinctBy { Triple(it.offsetMs, it.path, it.postActionEventId) }
}

private fun DemoUiSnapshot.toDemoVisionFrame(startedAt: Long?): DemoVisionFrame? {
    // Snapshots without a local image produce no frame.
    val imagePath = uiSnapshot.localImagePaths().firstOrNull() ?: return null
    // Offset relative to the trace start; dropped when the frame predates it.
    val offsetMs = startedAt?.let { eventTime - it }?.takeIf { it >= 0L }
    return DemoVisionFrame(
        offsetMs,
        packageName,
        className,
        uiSnapshot.lineSequence()
            .firstOrNull { it.startsWith("method:") }
            ?.substringAfter("method:")
            ?.trim()
            ?.ifBlank { "screenshot" }
            ?: "screenshot",
        uiSnapshot.promptVisualFingerprint(),
        imagePath,
        stageEligible,
        postActionEventId.orEmpty(),
    )
}

private fun DemoTraceEventType.isPromptKeyFrameEvent(): Boolean {
    return when (this) {
        DemoTraceEventType.ViewClicked,
        DemoTraceEventType.ViewLongClicked,
        DemoTraceEventType.ViewSelected,
        DemoTraceEventType.ViewTextChanged,
        DemoTraceEventType.ViewScrolled,
        DemoTraceEventType.WindowChanged,
        DemoTraceEventType.WindowContentChanged,
        DemoTraceEventType.TouchInteractionStart,
        DemoTraceEventType.TouchInteractionEnd,
        -> true
        else -> false
    }
}

private fun String.isPromptUiNoiseLabel(): Boolean {
    val clean = replace(Regex("\\s+"), " ").trim()
    if (clean.isBlank()) return true
    if (clean.length > 80) return true
    // Clock-like labels such as "9:41" and percentages such as "85%" are treated as noise.
    if (clean.matches(Regex("\\d{1,2}:\\d{2}"))) return true
    if (clean.matches(Regex("\\d+%"))) return true

    // A fixed locale keeps the lowercase matching independent of the device language.
    val lowercase = clean.lowercase(Locale.US)
    if (listOf(
            "status_bar",
            "navigation_bar",
            "cutout_space",
            "system_ui",
            "systemui",
            "launch_animation_container",
        ).any { lowercase.contains(it) }
    ) return true
    // These labels match only exactly, unlike the substring list above.
    return setOf(
        "android system",
        "navigation bar",
        "status bar",
        "keyboard",
        "gboard",
        "container",
        "frame layout",
        "framelayout",
        "view",
        "viewgroup",
    ).contains(lowercase)
}

private fun List<DemoTraceEvent>.toDemoRefinementLines(): String {
    return joinToString("\n") { event ->
        val label = event.label.ifBlank { event.className.substringAfterLast('.') }
        val point = event.point?.let { "; pt=[${it.x},${it.y}]" }.orEmpty()
        val resourceId = event.resourceId.takeIf { it.isNotBlank() }?.let { "; resourceId=$it" }.orEmpty()
        "- ${event.type.displayName}: package=${event.packageName}; class=${event.className.substringAfterLast('.')}; label=${label.take(120)}$point$resourceId"
    }
}

private fun DemoTraceSnapshot.toDemoUiTransitionLines(): String {
    val eventsWithUi = events
        .filter { event ->
            event.beforeUiSnapshot.isNotBlank() ||
                event.afterSnapshotsForPrompt(uiSnapshots).isNotEmpty() ||
                uiSnapshots.promptNearestFrameBefore(event.eventTime) != null
        }
    return eventsWithUi
        .selectPromptTransitionEvents(
            timeline = uiSnapshots,
            limit = 10,
        )
        .joinToString("\n\n") { event ->
            val label = event.label.ifBlank { event.className.substringAfterLast('.') }.take(96)
            val point = event.point?.let { " pt=[${it.x},${it.y}]" }.orEmpty()
            val resourceId = event.resourceId.takeIf { it.isNotBlank() }?.let { " resourceId=$it" }.orEmpty()
            // Without a captured before snapshot, the nearest earlier frame is used instead.
            val before = event.beforeUiSnapshot.ifBlank {
                uiSnapshots.promptNearestFrameBefore(event.eventTime)?.uiSnapshot.orEmpty()
            }
            val after = event.bestAfterSnapshotForPrompt(uiSnapshots)
            buildString {
                appendLine("- action: ${event.type.displayName} \"$label\"$point$resourceId")
                val changeSummary = promptSnapshotChangeSummary(before = before, after = after)
                if (changeSummary.isNotBlank()) {
                    appendLine("  observed_change: $changeSummary")
                }
                if (before.isNotBlank()) {
                    appendLine("  before:")
                    // The cap is applied after indenting, so indent characters count toward the
                    // 1,600.
                    appendLine(before.indentLines("    ").take(1_600))
                }
                event.afterSnapshotsForPrompt(uiSnapshots).forEach { after ->
                    appendLine("  ${after.title}")
                    appendLine(after.uiSnapshot.indentLines("    ").take(1_600))
                }
            }.trimEnd()
        }
}

private fun List<DemoTraceEvent>.selectPromptTransitionEvents(
    timeline: List<DemoUiSnapshot>,
    limit: Int,
): List<DemoTraceEvent> {
    if (limit <= 0 || isEmpty()) return emptyList()
    if (size <= limit) return this

    // First/last events, package switches and each package's entry/exit are always kept.
    val mustKeep = linkedSetOf<DemoTraceEvent>()
    firstOrNull()?.let(mustKeep::add)
    lastOrNull()?.let(mustKeep::add)
    zipWithNext().forEach { (previous, next) ->
        if (previous.packageName != next.packageName) {
            mustKeep += previous
            mustKeep += next
        }
    }
    // Blank package names get no entry or exit events.
    map { it.packageName }
        .filter { it.isNotBlank() }
        .distinct()
        .forEach { packageName ->
            firstOrNull { it.packageName == packageName && it.type == DemoTraceEventType.WindowChanged }
                ?.let(mustKeep::add)
            lastOrNull { it.packageName == packageName }?.let(mustKeep::add)
        }

    // Direct interactions or visible UI changes, together with a focus event right before them.
    val strongChanges = linkedSetOf<DemoTraceEvent>()
    forEachIndexed { index, event ->
        val before = event.beforeUiSnapshot.ifBlank {
            timeline.promptNearestFrameBefore(event.eventTime)?.uiSnapshot.orEmpty()
        }
        val after = event.bestAfterSnapshotForPrompt(timeline)
        val hasStrongEvent = event.type == DemoTraceEventType.ViewClicked ||
            event.type == DemoTraceEventType.ViewLongClicked ||
            event.type == DemoTraceEventType.ViewSelected ||
            event.type == DemoTraceEventType.ViewTextChanged ||
            event.type == DemoTraceEventType.ViewScrolled
        if (hasStrongEvent || promptSnapshotChangeSummary(before, after).isNotBlank()) {
            // A focus event directly before a strong change in the same package is kept with it.
            getOrNull(index - 1)
                ?.takeIf { it.type == DemoTraceEventType.ViewFocused && it.packageName == event.packageName }
                ?.let(strongChanges::add)
            strongChanges += event
        }
    }

    // Linked sets drop events that qualify under more than one rule.
    val selected = linkedSetOf<DemoTraceEvent>()
    // When the must-keep events alone reach the limit, they are thinned evenly in time order and
    // strong changes are dropped.
    if (mustKeep.size >= limit) {
        return mustKeep.sortedBy { it.eventTime }.selectEvenly(limit)
    }
    selected += mustKeep
    // Strong changes fill only the slots left after must-keep, spread evenly across their
    // insertion order.
    selected += strongChanges
        .filterNot(selected::contains)
        .selectEvenly(limit - selected.size)
    if (selected.size < limit) {
        // Any remaining slots are filled evenly from events not yet chosen.
        selected += filterNot(selected::contains)
            .selectEvenly(limit - selected.size)
    }
    // Output is chronological, whatever order the sets were filled in.
    return selected.sortedBy { it.eventTime }
}
