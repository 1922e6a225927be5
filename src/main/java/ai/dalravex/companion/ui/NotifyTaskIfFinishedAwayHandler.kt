/*
 * Adapts notifyTaskIfFinishedAway into a (RunStatusResult) -> Unit so that callers can hand it one
 * run at a time. Construction fixes the notifier, the backend key, the foreground flag and the
 * session values, while the two run-id lists and the other MutableState holders stay shared with
 * the caller.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.model.CompanionDestination
import ai.dalravex.companion.runtime.RunStatusResult

import androidx.compose.runtime.MutableState

internal class NotifyTaskIfFinishedAwayHandler(
    private val taskCompletionNotifier: TaskCompletionNotifier,
    private val activeBackendKey: String,
    private val isAppForeground: Boolean,
    private val showChatRecentList: Boolean,
    private val activeSessionId: String,
    private val destination: MutableState<CompanionDestination>,
    private val sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    private val pendingTaskNotificationRunIds: MutableState<List<String>>,
    private val notifiedTaskRunIds: MutableState<List<String>>
) : (RunStatusResult) -> Unit {
    /**
     * isAppForeground comes from the constructor, not from the moment of the call, so the value
     * passed on is whatever held when this instance was created.
     */
    override fun invoke(run: RunStatusResult) {
        notifyTaskIfFinishedAway(
            taskCompletionNotifier = taskCompletionNotifier,
            activeBackendKey = activeBackendKey,
            isAppForeground = isAppForeground,
            showChatRecentList = showChatRecentList,
            activeSessionId = activeSessionId,
            destination = destination,
            sessionEntries = sessionEntries,
            pendingTaskNotificationRunIds = pendingTaskNotificationRunIds,
            notifiedTaskRunIds = notifiedTaskRunIds,
            run = run
        )
    }
}
