/*
 * Bundles the inputs of startRuntime into a no-argument function value. The constructor gathers
 * state from several areas so that one call can reach all of them: dashboard, gateway log, setup
 * run and form, recent runs, destination, chat read state and skill counts. The shared
 * MutableState holders carry writes back to the UI. By contrast, activeBackendKey, activeSessionId
 * and showChatRecentList are plain values fixed at construction, so the action has to be rebuilt
 * when they change.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.model.CompanionDestination
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.RuntimeLogResult
import ai.dalravex.companion.runtime.ssh.JschSshMaintenanceClient
import ai.dalravex.companion.ui.screens.SetupFormUiState
import ai.dalravex.companion.ui.screens.SetupRunUiState
import ai.dalravex.companion.ui.screens.SkillSummaryStore
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class StartRuntimeAction(
    private val scope: CoroutineScope,
    private val isStartingRuntime: MutableState<Boolean>,
    private val dashboardStatesByBackend: MutableState<Map<String, RuntimeDashboardUiState>>,
    private val activeBackendKey: String,
    private val runtimeDashboardStore: RuntimeDashboardStore,
    private val isLoadingGatewayLog: MutableState<Boolean>,
    private val gatewayLog: MutableState<RuntimeLogResult?>,
    private val openClawRuntimeClient: RuntimeClient,
    private val setupSshClient: JschSshMaintenanceClient,
    private val setupLogFile: File,
    private val setupRunState: MutableState<SetupRunUiState>,
    private val setupFormState: MutableState<SetupFormUiState>,
    private val activeRuntimeClient: RuntimeClient,
    private val isLoadingRuns: MutableState<Boolean>,
    private val showChatRecentList: Boolean,
    private val activeSessionId: String,
    private val recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    private val recentRunMessagesByBackend: MutableState<Map<String, String>>,
    private val destination: MutableState<CompanionDestination>,
    private val sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    private val lastSeenSessionActivityEntries: MutableState<List<String>>,
    private val hasInitializedChatReadState: MutableState<Boolean>,
    private val skillSummaryStore: SkillSummaryStore,
    private val skillCountsByBackend: MutableState<Map<String, Int>>,
) : () -> Unit {
    // All twenty-four constructor values are forwarded by name. A new parameter on startRuntime
    // therefore needs a matching field here, or it falls back to its default if it has one and
    // fails to compile otherwise.
    override fun invoke() {
        // The trailing flag of startRuntime is left at its default.
        startRuntime(
            scope = scope,
            isStartingRuntime = isStartingRuntime,
            dashboardStatesByBackend = dashboardStatesByBackend,
            activeBackendKey = activeBackendKey,
            runtimeDashboardStore = runtimeDashboardStore,
            isLoadingGatewayLog = isLoadingGatewayLog,
            gatewayLog = gatewayLog,
            openClawRuntimeClient = openClawRuntimeClient,
            setupSshClient = setupSshClient,
            setupLogFile = setupLogFile,
            setupRunState = setupRunState,
            setupFormState = setupFormState,
            activeRuntimeClient = activeRuntimeClient,
            isLoadingRuns = isLoadingRuns,
            showChatRecentList = showChatRecentList,
            activeSessionId = activeSessionId,
            recentRunsByBackend = recentRunsByBackend,
            recentRunMessagesByBackend = recentRunMessagesByBackend,
            destination = destination,
            sessionEntries = sessionEntries,
            lastSeenSessionActivityEntries = lastSeenSessionActivityEntries,
            hasInitializedChatReadState = hasInitializedChatReadState,
            skillSummaryStore = skillSummaryStore,
            skillCountsByBackend = skillCountsByBackend,
        )
    }
}
