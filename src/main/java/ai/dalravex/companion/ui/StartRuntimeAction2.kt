/*
 * Takes the same twenty-four fields as StartRuntimeAction1 and turns them into the same
 * no-argument startRuntime call, so either class can be passed wherever a () -> Unit is expected.
 * State holders such as dashboardStatesByBackend, gatewayLog and skillCountsByBackend are passed
 * by reference, so startRuntime updates reach the screens that read them. The key, session id and
 * recent-list flag are captured by value, so each instance is tied to the backend and session that
 * were active when it was built. Calling invoke twice simply calls startRuntime twice with
 * identical arguments.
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

/**
 * Every constructor parameter is private and read-only, so the set of holders an instance forwards
 * cannot change after construction. Only the contents of the MutableState objects can change.
 * Named arguments in invoke pair each field with the startRuntime parameter of the same name. This
 * matters because isStartingRuntime, isLoadingGatewayLog, isLoadingRuns and
 * hasInitializedChatReadState share one type, as do recentRunMessagesByBackend and the other
 * string maps. A nullable openClawRuntimeClient goes through unchanged.
 */
internal class StartRuntimeAction2(
    private val scope: CoroutineScope,
    private val isStartingRuntime: MutableState<Boolean>,
    private val dashboardStatesByBackend: MutableState<Map<String, RuntimeDashboardUiState>>,
    private val activeBackendKey: String,
    private val runtimeDashboardStore: RuntimeDashboardStore,
    private val isLoadingGatewayLog: MutableState<Boolean>,
    private val gatewayLog: MutableState<RuntimeLogResult?>,
    private val openClawRuntimeClient: RuntimeClient?,
    private val setupSshClient: JschSshMaintenanceClient,
    private val setupLogFile: File,
    private val setupRunState: MutableState<SetupRunUiState?>,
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
    private val skillCountsByBackend: MutableState<Map<String, Int>>
) : () -> Unit {
    // The trailing flag of startRuntime keeps its default value.
    override fun invoke() = startRuntime(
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
        skillCountsByBackend = skillCountsByBackend
    )
}
