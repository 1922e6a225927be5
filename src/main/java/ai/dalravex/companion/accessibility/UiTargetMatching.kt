/*
 * Decides whether an accessibility node or OCR match fits a target query, role and screen
 * position. A whole-phrase hit in the node's own text scores 100 and one in nearby text scores 90.
 * Otherwise the score is the share of meaningful tokens found, and uiQueryMatches compares it with
 * a threshold chosen by token count. Anchor helpers measure distance from a preferred point in
 * ratio coordinates. Role helpers normalize free-form role strings before checking them against
 * fixed sets.
 */
package ai.dalravex.companion.accessibility

import java.util.Locale
import kotlin.math.sqrt

/**
 * Largest distance from the anchor, in the same ratio units as the coordinates, allowed for a
 * candidate whose text is not an exact match.
 */
private const val UI_PARTIAL_MATCH_MAX_ANCHOR_DISTANCE = 0.34f

fun uiQueryMatches(query: String, directHaystack: String, nearbyContext: String): Boolean {
    if (query.isBlank()) return true
    val tokenCount = query.uiSearchTokens().size
    // With one token, a hit only in nearby text scores 42 and fails. With no tokens, only a
    // whole-phrase hit in the direct text reaches 100.
    val threshold = when {
        tokenCount == 0 -> 100
        tokenCount == 1 -> 50
        tokenCount == 2 -> 75
        else -> 55
    }
    return uiQueryMatchScore(query, directHaystack, nearbyContext) >= threshold
}

fun uiQueryMatchScore(query: String, directHaystack: String, nearbyContext: String): Int {
    val normalizedQuery = query.lowercase(Locale.US).trim()
    val direct = directHaystack.lowercase(Locale.US)
    val nearby = nearbyContext.lowercase(Locale.US)
    if (normalizedQuery.isNotBlank() && direct.contains(normalizedQuery)) return 100
    if (normalizedQuery.isNotBlank() && nearby.contains(normalizedQuery)) return 90

    val tokens = query.uiSearchTokens()
    if (tokens.isEmpty()) return 0
    val directHits = tokens.count { direct.contains(it) }
    val nearbyHits = tokens.count { nearby.contains(it) }
    // Integer division floors. Example: tokens wifi and settings, with wifi in the direct text and
    // both in the nearby text, give max(50, (70+84)/2 = 77) = 77.
    val directScore = directHits * 100 / tokens.size
    val contextScore = ((directHits * 70) + (nearbyHits * 42)) / tokens.size
    return maxOf(directScore, contextScore)
}

/**
 * Splits on runs of characters that are not letters or digits. It drops tokens under two
 * characters and the listed filler words, then removes duplicates. Example: "Tap the Wi-Fi button"
 * becomes wi and fi.
 */
fun String.uiSearchTokens(): List<String> {
    return lowercase(Locale.US)
        .split(Regex("[^\\p{L}\\p{Nd}]+"))
        .map { it.trim() }
        .filter { it.length >= 2 }
        .filterNot {
            it in setOf("the", "and", "for", "with", "click", "tap", "press", "open", "select", "find", "target", "visible", "screen", "field", "button")
        }
        .distinct()
}

fun String?.isDisplayTextUiRole(): Boolean = normalizedUiRole() in setOf("text", "label", "text_view", "textview")

fun String?.prefersEditableUiTarget(): Boolean =
    normalizedUiRole() in setOf("input", "field", "text_field", "edit_text", "editable")

/**
 * An explicit role wins once trimmed. A blank or null role becomes "text" only when the query
 * equals an editable value.
 */
fun resolvedVisibleQueryRole(requestedRole: String?, queryMatchesEditableValue: Boolean): String? =
    requestedRole?.trim()?.takeIf { it.isNotEmpty() }
        ?: if (queryMatchesEditableValue) "text" else null

/**
 * Case and whitespace runs are ignored. Two values that are empty after normalizing never count as
 * equal.
 */
fun uiTextValuesEqual(first: String, second: String): Boolean {
    val normalizedFirst = first.normalizedUiTextValue()
    return normalizedFirst.isNotEmpty() && normalizedFirst == second.normalizedUiTextValue()
}

fun uiTargetAnchorDistance(
    candidateXRatio: Float,
    candidateYRatio: Float,
    preferredXRatio: Float,
    preferredYRatio: Float,
): Float {
    val dx = candidateXRatio - preferredXRatio
    val dy = candidateYRatio - preferredYRatio
    return sqrt((dx * dx) + (dy * dy))
}

fun uiTargetWithinAnchorDistance(
    candidateXRatio: Float,
    candidateYRatio: Float,
    preferredXRatio: Float?,
    preferredYRatio: Float?,
): Boolean {
    // Without both preferred coordinates, every position passes.
    if (preferredXRatio == null || preferredYRatio == null) return true
    return uiTargetAnchorDistance(candidateXRatio, candidateYRatio, preferredXRatio, preferredYRatio) <=
        UI_PARTIAL_MATCH_MAX_ANCHOR_DISTANCE
}

fun uiTextTargetCompatibleWithAnchor(
    query: String,
    candidateText: String,
    candidateXRatio: Float,
    candidateYRatio: Float,
    preferredXRatio: Float?,
    preferredYRatio: Float?,
): Boolean {
    // An exact text match is accepted anywhere on screen, so only partial matches are held near
    // the anchor.
    if (uiTextValuesEqual(query, candidateText)) return true
    return uiTargetWithinAnchorDistance(candidateXRatio, candidateYRatio, preferredXRatio, preferredYRatio)
}

/**
 * Obscured password values or hint-only fields should not be exposed as actual text.
 */
fun actualEditableTextValue(
    text: String,
    showingHint: Boolean,
    password: Boolean,
): String = if (password || showingHint) "" else text

fun shouldSkipAccessibilitySearchQueryEcho(
    queryMatchesEditableValue: Boolean,
    role: String?,
    inputMethodVisible: Boolean,
): Boolean = queryMatchesEditableValue && role.isDisplayTextUiRole() && inputMethodVisible

/**
 * A null or unknown axis accepts any bounds, while square bounds fail both known axes.
 */
fun uiBoundsMatchScrollAxis(axis: String?, width: Int, height: Int): Boolean =
    when (axis.normalizedUiRole()) {
        "vertical", "column", "y" -> height > width
        "horizontal", "row", "x" -> width > height
        else -> true
    }

fun ocrMatchConflictsWithUiRole(
    role: String?,
    editableAtMatch: Boolean,
    inputMethodAtMatch: Boolean = false,
): Boolean {
    // An editable-preferring role conflicts with a non-editable spot. Other roles conflict with an
    // editable one. With any nonblank role, an input method at the match always conflicts.
    if (role.isNullOrBlank()) return false
    return if (role.prefersEditableUiTarget()) {
        !editableAtMatch || inputMethodAtMatch
    } else {
        editableAtMatch || inputMethodAtMatch
    }
}

/**
 * Keeps list order and returns null when the list is empty or every candidate conflicts.
 */
fun <T> firstOcrCandidateCompatibleWithUiRole(
    candidates: List<T>,
    role: String?,
    isEditableAtCandidate: (T) -> Boolean,
    isInputMethodAtCandidate: (T) -> Boolean = { false },
): T? =
    candidates.firstOrNull { candidate ->
        !ocrMatchConflictsWithUiRole(
            role = role,
            editableAtMatch = isEditableAtCandidate(candidate),
            inputMethodAtMatch = isInputMethodAtCandidate(candidate),
        )
    }

/**
 * Example: "Text View" becomes text_view, and null becomes an empty string.
 */
private fun String?.normalizedUiRole(): String =
    (this ?: "")
        .lowercase(Locale.US)
        .replace(Regex("[^a-z0-9]+"), "_")
        .trim('_')

private fun String.normalizedUiTextValue(): String =
    lowercase(Locale.US)
        .replace(Regex("\\s+"), " ")
        .trim()
