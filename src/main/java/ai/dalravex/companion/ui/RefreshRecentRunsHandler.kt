/*
 * Turns refreshRecentRuns into a no-argument () -> Unit, so a refresh can be triggered from a
 * button or an effect without the caller knowing its inputs. All inputs, including the runtime
 * client and the scope, are bound at construction and passed on unchanged on each call.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.model.CompanionDestination
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RuntimeClient

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * activeSessionId and showChatRecentList are plain values copied here. The recent-run maps, the
 * loading flag and the read-state holders are shared MutableState, so results written through them
 * reach every holder of the same state.
 */
internal class RefreshRecentRunsHandler(
    private val activeBackendKey: String,
    private val activeRuntimeClient: RuntimeClient,
    private val scope: CoroutineScope,
    private val isLoadingRuns: MutableState<Boolean>,
    private val showChatRecentList: Boolean,
    private val activeSessionId: String,
    private val recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    private val recentRunMessagesByBackend: MutableState<Map<String, String>>,
    private val destination: MutableState<CompanionDestination>,
    private val sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    private val lastSeenSessionActivityEntries: MutableState<List<String>>,
    private val hasInitializedChatReadState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        refreshRecentRuns(
            activeBackendKey = activeBackendKey,
            activeRuntimeClient = activeRuntimeClient,
            scope = scope,
            isLoadingRuns = isLoadingRuns,
            showChatRecentList = showChatRecentList,
            activeSessionId = activeSessionId,
            recentRunsByBackend = recentRunsByBackend,
            recentRunMessagesByBackend = recentRunMessagesByBackend,
            destination = destination,
            sessionEntries = sessionEntries,
            lastSeenSessionActivityEntries = lastSeenSessionActivityEntries,
            hasInitializedChatReadState = hasInitializedChatReadState
        )
    }
}
