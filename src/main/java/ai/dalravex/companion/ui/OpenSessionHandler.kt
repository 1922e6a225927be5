/*
 * Wraps openSession as a (String, List<RunStatusResult>) -> Unit. The per-backend maps, the
 * read-state holders, the session entries and the destination are bound once, and each call
 * supplies the session id and the runs to open it with.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.model.CompanionDestination
import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.RunStatusResult

import androidx.compose.runtime.MutableState

/**
 * This class receives showChatRecentListByBackend as a shared map rather than a captured Boolean.
 * It takes no runtime client or coroutine scope, unlike the delete, refresh and new-chat handlers.
 */
internal class OpenSessionHandler(
    private val activeBackendKey: String,
    private val activeSessionIdsByBackend: MutableState<Map<String, String>>,
    private val taskDraftsByBackend: MutableState<Map<String, String>>,
    private val taskAttachmentsByBackend: MutableState<Map<String, List<IntentAttachment>>>,
    private val showChatRecentListByBackend: MutableState<Map<String, Boolean>>,
    private val recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    private val lastSeenSessionActivityEntries: MutableState<List<String>>,
    private val hasInitializedChatReadState: MutableState<Boolean>,
    private val sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    private val destination: MutableState<CompanionDestination>
) : (String, List<RunStatusResult>) -> Unit {
    /**
     * activeBackendKey stays fixed for the life of this instance and is passed on with every call.
     */
    override fun invoke(sessionId: String, runs: List<RunStatusResult>) {
        openSession(
            activeBackendKey = activeBackendKey,
            activeSessionIdsByBackend = activeSessionIdsByBackend,
            taskDraftsByBackend = taskDraftsByBackend,
            taskAttachmentsByBackend = taskAttachmentsByBackend,
            showChatRecentListByBackend = showChatRecentListByBackend,
            recentRunsByBackend = recentRunsByBackend,
            lastSeenSessionActivityEntries = lastSeenSessionActivityEntries,
            hasInitializedChatReadState = hasInitializedChatReadState,
            sessionEntries = sessionEntries,
            destination = destination,
            sessionId = sessionId,
            runs = runs
        )
    }
}
