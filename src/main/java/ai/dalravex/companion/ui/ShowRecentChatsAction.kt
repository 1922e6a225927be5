/*
 * Captures everything showRecentChats needs and exposes it as a no-argument function value for a
 * UI callback. The constructor mixes two kinds of input. MutableState holders stay shared, so
 * writes made through them by showRecentChats reach whatever reads them. Plain values such as
 * activeSessionId, visibleRecentRuns, activeBackendKey and showChatRecentList are fixed when the
 * instance is built. An instance kept past a change to those values still forwards the old ones,
 * so a new action is needed once any of them change.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.model.CompanionDestination
import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RuntimeClient
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ShowRecentChatsAction(
    private val activeSessionId: String,
    private val visibleRecentRuns: List<RunStatusResult>,
    private val activeBackendKey: String,
    private val sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    private val lastSeenSessionActivityEntries: MutableState<List<String>>,
    private val hasInitializedChatReadState: MutableState<Boolean>,
    private val taskDraftsByBackend: MutableState<Map<String, String>>,
    private val taskInstructionPrefixesByBackend: MutableState<Map<String, String>>,
    private val taskAttachmentsByBackend: MutableState<Map<String, List<IntentAttachment>>>,
    private val showChatRecentListByBackend: MutableState<Map<String, Boolean>>,
    private val destination: MutableState<CompanionDestination>,
    private val activeRuntimeClient: RuntimeClient,
    private val scope: CoroutineScope,
    private val isLoadingRuns: MutableState<Boolean>,
    private val showChatRecentList: Boolean,
    private val recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    private val recentRunMessagesByBackend: MutableState<Map<String, String>>,
) : () -> Unit {
    /**
     * Passes all seventeen constructor values by name, so reordering parameters in showRecentChats
     * cannot silently swap two arguments of the same type.
     */
    override fun invoke() {
        showRecentChats(
            activeSessionId = activeSessionId,
            visibleRecentRuns = visibleRecentRuns,
            activeBackendKey = activeBackendKey,
            sessionEntries = sessionEntries,
            lastSeenSessionActivityEntries = lastSeenSessionActivityEntries,
            hasInitializedChatReadState = hasInitializedChatReadState,
            taskDraftsByBackend = taskDraftsByBackend,
            taskInstructionPrefixesByBackend = taskInstructionPrefixesByBackend,
            taskAttachmentsByBackend = taskAttachmentsByBackend,
            showChatRecentListByBackend = showChatRecentListByBackend,
            destination = destination,
            activeRuntimeClient = activeRuntimeClient,
            scope = scope,
            isLoadingRuns = isLoadingRuns,
            showChatRecentList = showChatRecentList,
            recentRunsByBackend = recentRunsByBackend,
            recentRunMessagesByBackend = recentRunMessagesByBackend,
        )
    }
}
