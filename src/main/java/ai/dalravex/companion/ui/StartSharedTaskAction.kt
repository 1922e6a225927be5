/*
 * Turns a ShareTaskRequest into a call to startSharedTask, so a share screen can hand over a
 * request through a plain (ShareTaskRequest) -> Unit callback. The request is the only per-call
 * input. Everything else comes from fields captured at construction: the per-backend session ids,
 * drafts, prefixes and attachments, the auto-submit text, display text and token, the pending
 * share, navigation, and run-list state. The MutableState and MutableLongState holders are the
 * same objects the UI reads. activeBackendKey, showChatRecentList and activeSessionId are frozen
 * values, so a backend or session change needs a new instance.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.model.CompanionDestination
import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.ui.screens.ShareTaskRequest

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Four fields have the type MutableState<Map<String, String>>, and two are MutableState<String?>.
 * Because of this, the forwarding call names every argument instead of relying on position.
 */
internal class StartSharedTaskAction(
    private val activeBackendKey: String,
    private val activeSessionIdsByBackend: MutableState<Map<String, String>>,
    private val taskDraftsByBackend: MutableState<Map<String, String>>,
    private val taskInstructionPrefixesByBackend: MutableState<Map<String, String>>,
    private val taskAttachmentsByBackend: MutableState<Map<String, List<IntentAttachment>>>,
    private val taskAutoSubmitText: MutableState<String?>,
    private val taskAutoSubmitDisplayText: MutableState<String?>,
    private val taskAutoSubmitToken: MutableLongState,
    private val pendingShare: MutableState<IncomingShare?>,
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
) : (ShareTaskRequest) -> Unit {
    /**
     * The request is passed last, but since every argument is named, its position has no effect on
     * which startSharedTask parameter receives it.
     */
    override fun invoke(request: ShareTaskRequest) = startSharedTask(
        activeBackendKey = activeBackendKey,
        activeSessionIdsByBackend = activeSessionIdsByBackend,
        taskDraftsByBackend = taskDraftsByBackend,
        taskInstructionPrefixesByBackend = taskInstructionPrefixesByBackend,
        taskAttachmentsByBackend = taskAttachmentsByBackend,
        taskAutoSubmitText = taskAutoSubmitText,
        taskAutoSubmitDisplayText = taskAutoSubmitDisplayText,
        taskAutoSubmitToken = taskAutoSubmitToken,
        pendingShare = pendingShare,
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
        hasInitializedChatReadState = hasInitializedChatReadState,
        request = request
    )
}
