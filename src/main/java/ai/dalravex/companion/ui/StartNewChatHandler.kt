/*
 * Binds every input that startNewChat needs into a () -> Unit, so a new-chat action can be passed
 * around as a plain callback. Its parameters cover the per-backend session, draft,
 * instruction-prefix and attachment maps. They also include every parameter that
 * RefreshRecentRunsHandler takes: the runtime client, the scope, the loading flag, the recent runs
 * and messages, and the read-state holders.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.model.CompanionDestination
import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RuntimeClient

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * showChatRecentList arrives both as a captured Boolean and inside showChatRecentListByBackend.
 * The Boolean keeps its value from construction, while the map is shared state that can change
 * afterwards.
 */
internal class StartNewChatHandler(
    private val activeBackendKey: String,
    private val activeSessionIdsByBackend: MutableState<Map<String, String>>,
    private val taskDraftsByBackend: MutableState<Map<String, String>>,
    private val taskInstructionPrefixesByBackend: MutableState<Map<String, String>>,
    private val taskAttachmentsByBackend: MutableState<Map<String, List<IntentAttachment>>>,
    private val showChatRecentListByBackend: MutableState<Map<String, Boolean>>,
    private val destination: MutableState<CompanionDestination>,
    private val activeRuntimeClient: RuntimeClient,
    private val scope: CoroutineScope,
    private val isLoadingRuns: MutableState<Boolean>,
    private val showChatRecentList: Boolean,
    private val activeSessionId: String,
    private val recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    private val recentRunMessagesByBackend: MutableState<Map<String, String>>,
    private val sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    private val lastSeenSessionActivityEntries: MutableState<List<String>>,
    private val hasInitializedChatReadState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Arguments are passed by name, so reordering the parameter list of startNewChat cannot
     * silently swap the several maps here that share the same type.
     */
    override fun invoke() {
        startNewChat(
            activeBackendKey = activeBackendKey,
            activeSessionIdsByBackend = activeSessionIdsByBackend,
            taskDraftsByBackend = taskDraftsByBackend,
            taskInstructionPrefixesByBackend = taskInstructionPrefixesByBackend,
            taskAttachmentsByBackend = taskAttachmentsByBackend,
            showChatRecentListByBackend = showChatRecentListByBackend,
            destination = destination,
            activeRuntimeClient = activeRuntimeClient,
            scope = scope,
            isLoadingRuns = isLoadingRuns,
            showChatRecentList = showChatRecentList,
            activeSessionId = activeSessionId,
            recentRunsByBackend = recentRunsByBackend,
            recentRunMessagesByBackend = recentRunMessagesByBackend,
            sessionEntries = sessionEntries,
            lastSeenSessionActivityEntries = lastSeenSessionActivityEntries,
            hasInitializedChatReadState = hasInitializedChatReadState
        )
    }
}
