/*
 * Packages runSetupInstall as a two-argument callable: the scope, SSH maintenance client, runtime
 * clients, stores, log file and Compose state holders are bound at construction, while the SSH
 * connection settings and install settings arrive with each call.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.model.CompanionDestination
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.ssh.DalraVexInstallConfig
import ai.dalravex.companion.runtime.ssh.JschSshMaintenanceClient
import ai.dalravex.companion.runtime.ssh.SshConnectionConfig
import ai.dalravex.companion.ui.screens.SetupRunUiState
import ai.dalravex.companion.ui.screens.SkillSummaryStore
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike RecoverCompanionServerHandler it takes no setupFormState or gateway log holders; as
 * there, activeBackendKey, showChatRecentList and activeSessionId are fixed values, so an instance
 * built earlier keeps the old backend and session.
 */
internal class RunSetupInstallHandler(
  private val scope: CoroutineScope,
  private val setupRunState: MutableState<SetupRunUiState>,
  private val setupSshClient: JschSshMaintenanceClient,
  private val openClawRuntimeClient: RuntimeClient,
  private val setupLogFile: File,
  private val activeBackendKey: String,
  private val dashboardStatesByBackend: MutableState<Map<String, RuntimeDashboardUiState>>,
  private val runtimeDashboardStore: RuntimeDashboardStore,
  private val isStartingRuntime: MutableState<Boolean>,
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
) : (SshConnectionConfig, DalraVexInstallConfig) -> Unit {
  /**
   * The per-call config and installConfig follow all twenty-one bound fields, in the order
   * runSetupInstall is invoked with here.
   */
  override fun invoke(config: SshConnectionConfig, installConfig: DalraVexInstallConfig) = runSetupInstall(scope, setupRunState, setupSshClient, openClawRuntimeClient, setupLogFile, activeBackendKey, dashboardStatesByBackend, runtimeDashboardStore, isStartingRuntime, activeRuntimeClient, isLoadingRuns, showChatRecentList, activeSessionId, recentRunsByBackend, recentRunMessagesByBackend, destination, sessionEntries, lastSeenSessionActivityEntries, hasInitializedChatReadState, skillSummaryStore, skillCountsByBackend, config, installConfig)
}
