/*
 * Groups one session's runs into a summary holding a title and a one-line subtitle for the latest
 * run.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.visibleUserText

/**
 * runs must be non-empty: first() throws on an empty list, and its first element is taken as the
 * latest run.
 */
data class ConversationSessionSummary(
    val sessionId: String,
    val runs: List<RunStatusResult>,
) {
    val latest: RunStatusResult = runs.first()
    // Earliest run with user text wins, then the latest run's text, result and message.
    val title: String = runs
        .sortedBy { it.startedAt ?: it.updatedAt ?: 0L }
        .firstNotNullOfOrNull { run ->
            run.visibleUserText()?.toSessionTitle()?.takeIf(String::isNotBlank)
        }
        ?: latest.visibleUserText()?.toSessionTitle()?.takeIf(String::isNotBlank)
        ?: latest.result?.toSessionTitle()?.takeIf { it.isNotBlank() }
        ?: latest.message.toSessionTitle()
    /**
     * Three runs give the state label, then " · 3 turns"; the duration part is added only when
     * runtimeMs is non-null and above zero.
     */
    val subtitle: String = buildString {
        append(latest.state.label())
        append(" · ")
        append(runs.size)
        append(if (runs.size == 1) " turn" else " turns")
        latest.runtimeMs?.takeIf { it > 0L }?.let {
            append(" · ")
            append(formatDuration(it))
        }
    }
}
