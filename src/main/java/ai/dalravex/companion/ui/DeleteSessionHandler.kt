/*
 * Packages the inputs of deleteSession into an object that can be passed anywhere a (String) ->
 * Unit is expected. The constructor captures the runtime client, the coroutine scope, the current
 * session id, the backend key and the shared MutableState holders. invoke adds the session key and
 * forwards everything to deleteSession by name.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.model.CompanionDestination
import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RuntimeClient

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * The String and Boolean parameters are copied when the handler is built, so an instance kept
 * across recompositions keeps passing the old activeSessionId, activeBackendKey and
 * showChatRecentList; build a new instance when these change. The MutableState parameters are
 * shared holders, so anything deleteSession writes through them is seen by every reader of the
 * same state.
 */
internal class DeleteSessionHandler(
    private val activeRuntimeClient: RuntimeClient,
    private val scope: CoroutineScope,
    private val activeSessionId: String,
    private val activeBackendKey: String,
    private val pinnedTaskSessionKeys: MutableState<List<String>>,
    private val sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    private val activeSessionIdsByBackend: MutableState<Map<String, String>>,
    private val taskDraftsByBackend: MutableState<Map<String, String>>,
    private val taskInstructionPrefixesByBackend: MutableState<Map<String, String>>,
    private val taskAttachmentsByBackend: MutableState<Map<String, List<IntentAttachment>>>,
    private val isLoadingRuns: MutableState<Boolean>,
    private val showChatRecentList: Boolean,
    private val recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    private val recentRunMessagesByBackend: MutableState<Map<String, String>>,
    private val destination: MutableState<CompanionDestination>,
    private val lastSeenSessionActivityEntries: MutableState<List<String>>,
    private val hasInitializedChatReadState: MutableState<Boolean>
) : (String) -> Unit {
    /**
     * Each call forwards at once with the same captured values, and only sessionKey differs
     * between calls.
     */
    override fun invoke(sessionKey: String) {
        deleteSession(
            activeRuntimeClient = activeRuntimeClient,
            scope = scope,
            activeSessionId = activeSessionId,
            activeBackendKey = activeBackendKey,
            pinnedTaskSessionKeys = pinnedTaskSessionKeys,
            sessionEntries = sessionEntries,
            activeSessionIdsByBackend = activeSessionIdsByBackend,
            taskDraftsByBackend = taskDraftsByBackend,
            taskInstructionPrefixesByBackend = taskInstructionPrefixesByBackend,
            taskAttachmentsByBackend = taskAttachmentsByBackend,
            isLoadingRuns = isLoadingRuns,
            showChatRecentList = showChatRecentList,
            recentRunsByBackend = recentRunsByBackend,
            recentRunMessagesByBackend = recentRunMessagesByBackend,
            destination = destination,
            lastSeenSessionActivityEntries = lastSeenSessionActivityEntries,
            hasInitializedChatReadState = hasInitializedChatReadState,
            sessionKey = sessionKey
        )
    }
}
