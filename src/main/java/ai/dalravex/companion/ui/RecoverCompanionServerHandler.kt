/*
 * Packages recoverCompanionServer as a zero-argument callable that keeps all twenty-four of its
 * inputs in fields, so UI code can start recovery with a bare call. The coroutine scope, SSH
 * maintenance client, both runtime clients, the stores, the log file and the per-backend Compose
 * state maps are forwarded unchanged on each invocation.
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
 * activeBackendKey, showChatRecentList and activeSessionId are plain values frozen at
 * construction, unlike the MutableState fields, whose current contents are seen at call time; a
 * handler built before the user switches backend or session keeps passing the old values.
 */
internal class RecoverCompanionServerHandler(
  private val scope: CoroutineScope,
  private val isStartingRuntime: MutableState<Boolean>,
  private val setupSshClient: JschSshMaintenanceClient,
  private val openClawRuntimeClient: RuntimeClient,
  private val dashboardStatesByBackend: MutableState<Map<String, RuntimeDashboardUiState>>,
  private val activeBackendKey: String,
  private val runtimeDashboardStore: RuntimeDashboardStore,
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
  private val isLoadingGatewayLog: MutableState<Boolean>,
  private val gatewayLog: MutableState<RuntimeLogResult?>,
) : () -> Unit {
  /**
   * Arguments go out in the same order the constructor declares them, so adding or removing a
   * field means changing both lists together.
   */
  override fun invoke() = recoverCompanionServer(scope, isStartingRuntime, setupSshClient, openClawRuntimeClient, dashboardStatesByBackend, activeBackendKey, runtimeDashboardStore, setupLogFile, setupRunState, setupFormState, activeRuntimeClient, isLoadingRuns, showChatRecentList, activeSessionId, recentRunsByBackend, recentRunMessagesByBackend, destination, sessionEntries, lastSeenSessionActivityEntries, hasInitializedChatReadState, skillSummaryStore, skillCountsByBackend, isLoadingGatewayLog, gatewayLog)
}
