/*
 * Helpers for session history: grouping runs into sessions by recency, run-state labels, duration
 * text and short titles cut from free text.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RuntimeRunState

/**
 * Runs with a null or blank session id are dropped; runs within a session and the sessions
 * themselves sort newest first by updatedAt, then startedAt, then 0.
 */
internal fun buildConversationSessions(runs: List<RunStatusResult>): List<ConversationSessionSummary> =
  runs
    .filter { !it.sessionId.isNullOrBlank() }
    .groupBy { it.sessionId.orEmpty() }
    .map { (sessionKey, grouped) ->
      ConversationSessionSummary(
        sessionId = sessionKey,
        runs = grouped.sortedByDescending { it.updatedAt ?: it.startedAt ?: 0L },
      )
    }
    .sortedByDescending { it.latest.updatedAt ?: it.latest.startedAt ?: 0L }

internal fun RuntimeRunState.label(): String =
  when (this) {
    RuntimeRunState.Running -> "Running"
    RuntimeRunState.Done -> "Done"
    RuntimeRunState.Failed -> "Failed"
    RuntimeRunState.Unknown -> "Unknown"
  }

/**
 * Under one second shows whole milliseconds, e.g. 999 gives 999ms; otherwise one-decimal seconds,
 * e.g. 1500 gives 1.5s.
 */
internal fun formatDuration(ms: Long): String =
  if (ms < 1000) {
    "${ms}ms"
  } else {
    "${String.format("%.1fs", ms / 1000.0)}"
  }

internal fun String.toSessionTitle(maxLength: Int = 46): String {
  val singleLine = replace("\\s+".toRegex(), " ")
  val withoutLeadingPunctuation = singleLine.replace("^[\\p{Punct}\\s]+".toRegex(), "").trim()
  if (withoutLeadingPunctuation.length <= maxLength) return withoutLeadingPunctuation

  // Prefer cutting at a word or sentence boundary in the second half of the limit.
  val prefix = withoutLeadingPunctuation.take(maxLength + 1)
  // Only boundaries at or past half the limit count: with 46, a space at index 30 keeps 30
  // characters, while one at index 10 alone falls back to a hard cut at 46.
  val lastSafeBoundary =
    listOf(
      prefix.lastIndexOf(' '),
      prefix.lastIndexOf('，'),
      prefix.lastIndexOf('。'),
      prefix.lastIndexOf(','),
      prefix.lastIndexOf('.'),
      prefix.lastIndexOf('?'),
      prefix.lastIndexOf('？'),
    ).filter { it >= maxLength / 2 }.maxOrNull()
  val base = lastSafeBoundary?.let { prefix.take(it) } ?: withoutLeadingPunctuation.take(maxLength)
  // Trailing separators are stripped so the ellipsis doesn't follow a comma or period.
  return base.trimEnd(' ', ',', '.', '，', '。', '?', '？').trim() + "..."
}
