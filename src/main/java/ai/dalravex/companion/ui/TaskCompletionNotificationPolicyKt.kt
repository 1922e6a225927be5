/*
 * Keeps bounded lists of run ids for task completion notifications and decides when to post one:
 * the run must be pending, not yet notified, finished and not on screen.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RuntimeRunState
import ai.dalravex.companion.runtime.isTerminal

private const val MAX_TRACKED_TASK_NOTIFICATION_RUNS = 200

/**
 * Trims ids, drops blanks and removes duplicates while keeping each id's first position, then
 * keeps the newest 200. Re-adding an existing id does not move it: [a, b] plus [a, c] gives [a, b,
 * c].
 */
internal fun List<String>.withPendingTaskNotifications(runIds: List<String>): List<String> {
    return (this + runIds)
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .takeLast(MAX_TRACKED_TASK_NOTIFICATION_RUNS)
}

/**
 * Matches exactly, without the trimming done on insert.
 */
internal fun List<String>.withoutPendingTaskNotification(runId: String): List<String> {
    return filterNot { it == runId }
}

internal fun List<String>.withoutPendingTaskNotifications(runIds: List<String>): List<String> {
    val removeIds = runIds.toSet()
    return if (removeIds.isEmpty()) this else filterNot { it in removeIds }
}

/**
 * Notified ids get the same normalisation and 200-entry cap as pending ones.
 */
internal fun List<String>.withTaskNotificationSent(runId: String): List<String> {
    return withPendingTaskNotifications(listOf(runId))
}

internal fun shouldNotifyTaskCompletion(
    status: RunStatusResult,
    notifiedRunIds: List<String>,
    pendingRunIds: List<String>,
    isRunVisible: Boolean,
): Boolean {
    return status.state.isTerminal() &&
        status.runId !in notifiedRunIds &&
        !isRunVisible &&
        status.runId in pendingRunIds
}

internal fun RunStatusResult.taskCompletionNotificationTitle(): String {
    return if (state == RuntimeRunState.Failed) "Task failed" else "Task finished"
}

internal fun RunStatusResult.taskCompletionNotificationMessage(): String {
    return result?.takeIf { it.isNotBlank() }
        ?: message.takeIf { it.isNotBlank() }
        ?: if (state == RuntimeRunState.Failed) "Task failed." else "Your task is ready."
}
