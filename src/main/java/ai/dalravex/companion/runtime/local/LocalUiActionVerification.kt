/*
 * Compares before and after UI snapshots, given either as rendered text or as LocalUiState, by
 * reducing each to named, normalized channels and checking only the channels present on both
 * sides. The result carries an outcome and evidence text whose first line is a post_action_ui:
 * marker, which postActionUiOutcomeOrNull can later parse back out of tool output. The
 * completion-reason functions turn that outcome into a message that blocks completion, or null.
 * Normalization drops blank lines, lines that mark an unavailable source and timestamp lines, and
 * it masks status-bar clock times, so none of these count as a change.
 */
package ai.dalravex.companion.runtime.local

import java.util.Locale

data class LocalUiActionVerification(
    val outcome: LocalPostActionUiOutcome,
    val evidence: String,
    val observedState: String,
    val observedUiState: LocalUiState? = null
)

/**
 * Text overload: a null afterState becomes an empty observedState, and no LocalUiState is
 * attached.
 */
internal fun compareUiActionStates(
    beforeState: String?,
    afterState: String?,
): LocalUiActionVerification {
    return compareNormalizedUiActionChannels(
        before = normalizedUiActionChannels(beforeState),
        after = normalizedUiActionChannels(afterState),
        observedState = afterState.orEmpty(),
    )
}

/**
 * Structured overload: channels come from the package and window class, the accessibility text and
 * the OCR text, and observedState is afterState rendered as text.
 */
internal fun compareUiActionStates(
    beforeState: LocalUiState?,
    afterState: LocalUiState?,
): LocalUiActionVerification {
    return compareNormalizedUiActionChannels(
        before = normalizedUiActionChannels(beforeState),
        after = normalizedUiActionChannels(afterState),
        observedState = afterState?.render().orEmpty(),
        observedUiState = afterState,
    )
}

private fun compareNormalizedUiActionChannels(
    before: Map<String, String>,
    after: Map<String, String>,
    observedState: String,
    observedUiState: LocalUiState? = null,
): LocalUiActionVerification {
    // Only channels that are non-empty after normalization on both sides are compared. For
    // example, before {app, ocr} and after {app} compares only app, so a channel that merely
    // disappears is never a change.
    val comparableChannels = before.keys.intersect(after.keys)
    val outcome = when {
        // A null, blank or entirely unavailable snapshot on either side leaves nothing shared,
        // which gives Unavailable rather than Unchanged.
        comparableChannels.isEmpty() -> LocalPostActionUiOutcome.Unavailable
        comparableChannels.any { before[it] != after[it] } -> LocalPostActionUiOutcome.Changed
        else -> LocalPostActionUiOutcome.Unchanged
    }
    val instruction = when (outcome) {
        LocalPostActionUiOutcome.Changed ->
            "Visible UI state changed after the action. Verify the task's stable " +
                "postcondition before finishing."
        LocalPostActionUiOutcome.Unchanged ->
            "No meaningful visible UI state change was observed. The action is " +
                "unconfirmed; retry with a current ref or a different click backend, " +
                "then verify a stable postcondition."
        LocalPostActionUiOutcome.Unavailable ->
            "The before/after UI state could not be compared. Do not treat action " +
                "dispatch as completion; inspect the current UI and verify a stable " +
                "postcondition."
    }
    return LocalUiActionVerification(
        outcome = outcome,
        evidence = "$POST_ACTION_UI_PREFIX ${outcome.wireValue}\nPost-action check: $instruction",
        observedState = observedState,
        observedUiState = observedUiState,
    )
}

internal fun String.postActionUiOutcomeOrNull(): LocalPostActionUiOutcome? {
    // Only the last matching line counts, and its prefix is matched case-insensitively. The value
    // is the lowercased text after the first colon, so "POST_ACTION_UI: X" yields "x", and a value
    // that matches no wireValue gives null.
    val value = lineSequence()
        .map { it.trim() }
        .filter { it.startsWith(POST_ACTION_UI_PREFIX, ignoreCase = true) }
        .map { it.substringAfter(':').trim().lowercase(Locale.US) }
        .lastOrNull()
        ?: return null
    return LocalPostActionUiOutcome.entries.firstOrNull { it.wireValue == value }
}

internal fun unconfirmedUiActionCompletionReason(
    toolId: String,
    outcome: LocalPostActionUiOutcome,
): String? {
    return when (outcome) {
        LocalPostActionUiOutcome.Changed -> null
        LocalPostActionUiOutcome.Unchanged ->
            "Completion is blocked because the last UI action from `$toolId` produced " +
                "no meaningful visible state change. Retry with a current ref or a " +
                "different click backend, then verify a stable postcondition before " +
                "reporting success."
        LocalPostActionUiOutcome.Unavailable ->
            "Completion is blocked because the last UI action from `$toolId` could not " +
                "be verified against the visible screen. Inspect the current UI, retry " +
                "when needed, and verify a stable postcondition before reporting success."
    }
}

internal fun resolvedUiActionCompletionReason(
    toolId: String,
    currentReason: String?,
    postActionUiOutcome: LocalPostActionUiOutcome?,
    stableUiVerificationPassed: Boolean,
    newerUiActionDispatched: Boolean = false,
): String? = when {
    // The order matters here. A passed stable check clears everything, and a known outcome always
    // recomputes the reason. A newer dispatch clears the stored reason only when there is no
    // outcome, and otherwise currentReason is kept.
    stableUiVerificationPassed -> null
    postActionUiOutcome != null -> unconfirmedUiActionCompletionReason(
        toolId = toolId,
        outcome = postActionUiOutcome,
    )
    // A newer UI action supersedes a reason left over from an earlier one.
    newerUiActionDispatched -> null
    else -> currentReason
}

private const val POST_ACTION_UI_PREFIX = "post_action_ui:"

/**
 * If any line is exactly a channel header, the lines under each header are grouped into that
 * channel, a repeated header merges its lines, and lines before the first header are dropped.
 * Otherwise the whole text becomes one "state" channel, so headed and unheaded texts share no key
 * and compare as Unavailable.
 */
private fun normalizedUiActionChannels(text: String?): Map<String, String> {
    val raw = text?.trim().orEmpty()
    if (raw.isBlank()) return emptyMap()
    val lines = raw.lineSequence().map(String::trim).toList()
    val firstHeader = lines.firstOrNull { line ->
        line.lowercase(Locale.US) in UI_STATE_CHANNEL_HEADERS
    }
    if (firstHeader != null) {
        val grouped = linkedMapOf<String, MutableList<String>>()
        var currentKey: String? = null
        lines.forEach { line ->
            val normalizedHeader = line.lowercase(Locale.US)
            if (normalizedHeader in UI_STATE_CHANNEL_HEADERS) {
                currentKey = normalizedHeader.removeSuffix(":")
                // The channel is registered even when no lines follow it, but the mapNotNull below
                // drops it if it normalizes to nothing.
                grouped.getOrPut(requireNotNull(currentKey)) { mutableListOf() }
            } else {
                currentKey?.let { grouped.getOrPut(it) { mutableListOf() }.add(line) }
            }
        }
        return grouped.mapNotNull { (channel, channelLines) ->
            normalizedUiActionChannel(channelLines)?.let { channel to it }
        }.toMap()
    }
    return normalizedUiActionChannel(lines)
        ?.let { mapOf("state" to it) }
        .orEmpty()
}

/**
 * A null state yields no channels. Each field becomes a channel only when something survives
 * normalization.
 */
private fun normalizedUiActionChannels(state: LocalUiState?): Map<String, String> {
    state ?: return emptyMap()
    return buildMap {
        normalizedUiActionChannel(
            listOfNotNull(
                state.packageName?.let { "Package: $it" },
                state.windowClass?.let { "Window class: $it" },
            ),
        )?.let { put("app", it) }
        normalizedUiActionChannel(state.accessibilityState.lineSequence().toList())
            ?.let { put("accessibility", it) }
        normalizedUiActionChannel(state.ocrState.lineSequence().toList())
            ?.let { put("ocr", it) }
    }
}

/**
 * Lines are trimmed, filtered and clock-masked, then joined, with whitespace runs collapsed to
 * single spaces and the text lowercased, so layout and case differences never count. The result is
 * null when nothing remains.
 */
private fun normalizedUiActionChannel(lines: List<String>): String? {
    return lines.asSequence()
        .map(String::trim)
        .filter { it.isNotBlank() }
        .filterNot { line ->
            UNAVAILABLE_STATE_MARKERS.any { marker ->
                line.lowercase(Locale.US).contains(marker)
            }
        }
        .filterNot { line -> VOLATILE_STATE_PREFIXES.any { line.startsWith(it, true) } }
        .map(::maskVolatileSystemClock)
        .joinToString("\n")
        .replace(Regex("\\s+"), " ")
        .trim()
        .lowercase(Locale.US)
        .takeIf { it.isNotBlank() }
}

/**
 * Lines that start with these prefixes, in any case, are dropped because their values differ on
 * every capture.
 */
private val VOLATILE_STATE_PREFIXES = listOf(
    "event time:",
    "captured at:",
    "timestamp:",
)

/**
 * A line that contains any of these phrases, compared in lowercase, is dropped, so a missing
 * source produces no channel instead of a comparable value.
 */
private val UNAVAILABLE_STATE_MARKERS = listOf(
    "accessibility is not connected",
    "accessibility is not available",
    "no readable window is available",
    "current screen ocr is not configured",
    "live screenshot capture is not configured",
)

private val UI_STATE_CHANNEL_HEADERS = setOf("app:", "accessibility:", "ocr:")

/**
 * Only status-bar-like lines are masked. For example, "Status bar 9:41" becomes "Status bar
 * <time>", while "9:41" on any other line is kept and can register as a change.
 */
private fun maskVolatileSystemClock(line: String): String {
    val lower = line.lowercase(Locale.US)
    return if (
        lower.startsWith("status ") ||
        lower.contains("status_bar") ||
        lower.contains("status bar") ||
        lower.contains("pkg=com.android.systemui")
    ) {
        line.replace(VISIBLE_CLOCK_PATTERN, "<time>")
    } else {
        line
    }
}

/**
 * Matches H:MM or HH:MM times from 0:00 to 23:59 between word boundaries.
 */
private val VISIBLE_CLOCK_PATTERN = Regex("""\b(?:[01]?\d|2[0-3]):[0-5]\d\b""")
