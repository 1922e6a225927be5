package ai.dalravex.companion.ui

import ai.dalravex.companion.model.CompanionDestination
import ai.dalravex.companion.model.RuntimeConnectionStatus
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.RuntimeCommandResult
import ai.dalravex.companion.runtime.RuntimeHealthCheck
import ai.dalravex.companion.runtime.RuntimeHealthCheckState
import ai.dalravex.companion.runtime.RuntimeLogResult
import ai.dalravex.companion.runtime.TerminalSessionResult
import ai.dalravex.companion.runtime.ssh.DalraVexInstallConfig
import ai.dalravex.companion.runtime.ssh.JschSshMaintenanceClient
import ai.dalravex.companion.runtime.ssh.SshConnectionConfig
import ai.dalravex.companion.ui.screens.HomeBackendMode
import ai.dalravex.companion.ui.screens.SetupFormUiState
import ai.dalravex.companion.ui.screens.SetupRunUiState
import ai.dalravex.companion.ui.screens.SkillSummaryStore
import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** CompanionApp keys the shell runtime's per-backend state under this name. */
private const val SHELL_RUNTIME_BACKEND_KEY = "openclaw"

/** Where the advanced backend switching choice is kept, for whoever loads it at start. */
internal const val APP_SETTINGS_PREFS = "app_settings"
internal const val KEY_ADVANCED_BACKEND_SWITCHING = "advanced_backend_switching"

/**
 * Asks the active runtime to start, then reloads its health, runtime log, runs and skill count.
 * The shell runtime starts through its companion server; when that start fails, the server is
 * recovered over SSH once (recoverCompanionServer), which comes back here with
 * recoverCompanionServerOnFailure off.
 */
internal fun startRuntime(
    scope: CoroutineScope,
    isStartingRuntime: MutableState<Boolean>,
    dashboardStatesByBackend: MutableState<Map<String, RuntimeDashboardUiState>>,
    activeBackendKey: String,
    runtimeDashboardStore: RuntimeDashboardStore,
    isLoadingGatewayLog: MutableState<Boolean>,
    gatewayLog: MutableState<RuntimeLogResult?>,
    openClawRuntimeClient: RuntimeClient,
    setupSshClient: JschSshMaintenanceClient,
    setupLogFile: File,
    setupRunState: MutableState<SetupRunUiState>,
    setupFormState: MutableState<SetupFormUiState>,
    activeRuntimeClient: RuntimeClient,
    isLoadingRuns: MutableState<Boolean>,
    showChatRecentList: Boolean,
    activeSessionId: String,
    recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    recentRunMessagesByBackend: MutableState<Map<String, String>>,
    destination: MutableState<CompanionDestination>,
    sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    lastSeenSessionActivityEntries: MutableState<List<String>>,
    hasInitializedChatReadState: MutableState<Boolean>,
    skillSummaryStore: SkillSummaryStore,
    skillCountsByBackend: MutableState<Map<String, Int>>,
    recoverCompanionServerOnFailure: Boolean = true,
) {
    val isShellRuntime = activeBackendKey == SHELL_RUNTIME_BACKEND_KEY
    isStartingRuntime.value = true
    scope.launch {
        val result = (if (isShellRuntime) openClawRuntimeClient else activeRuntimeClient).startRuntimeOrFailure()
        if (!result.success && isShellRuntime && recoverCompanionServerOnFailure) {
            recoverCompanionServer(
                scope, isStartingRuntime, setupSshClient, openClawRuntimeClient, dashboardStatesByBackend,
                activeBackendKey, runtimeDashboardStore, setupLogFile, setupRunState, setupFormState,
                activeRuntimeClient, isLoadingRuns, showChatRecentList, activeSessionId, recentRunsByBackend,
                recentRunMessagesByBackend, destination, sessionEntries, lastSeenSessionActivityEntries,
                hasInitializedChatReadState, skillSummaryStore, skillCountsByBackend, isLoadingGatewayLog, gatewayLog,
            )
            return@launch
        }
        isStartingRuntime.value = false
        refreshGatewayLog(scope, activeRuntimeClient, isLoadingGatewayLog, gatewayLog)
        if (!result.success) {
            setSetupStatus(setupRunState, result.message)
            // Home shows why the start failed, as this backend's runtime check; its next refresh checks again.
            val previous = dashboardStatesByBackend.value[activeBackendKey] ?: runtimeDashboardStore.load(activeBackendKey)
            val reason = RuntimeHealthCheck(if (isShellRuntime) "openclaw_gateway" else "agent_core", "Runtime", RuntimeHealthCheckState.Offline, result.message)
            val failed = previous.copy(
                status = RuntimeConnectionStatus.Disconnected,
                message = result.message,
                checks = listOf(reason) + previous.checks.filterNot { it.id == reason.id },
                isChecking = false,
            )
            dashboardStatesByBackend.value = dashboardStatesByBackend.value + (activeBackendKey to failed)
            runtimeDashboardStore.save(failed, activeBackendKey)
            return@launch
        }
        refreshRuntimeViews(
            scope, activeRuntimeClient, activeBackendKey, dashboardStatesByBackend, runtimeDashboardStore,
            isLoadingRuns, showChatRecentList, activeSessionId, recentRunsByBackend, recentRunMessagesByBackend,
            destination, sessionEntries, lastSeenSessionActivityEntries, hasInitializedChatReadState,
            skillSummaryStore, skillCountsByBackend,
        )
    }
}

/**
 * Starts the companion server again over SSH with the setup form's connection, its output going
 * to the setup log, then starts the runtime through it (without another recovery).
 */
internal fun recoverCompanionServer(
    scope: CoroutineScope,
    isStartingRuntime: MutableState<Boolean>,
    setupSshClient: JschSshMaintenanceClient,
    openClawRuntimeClient: RuntimeClient,
    dashboardStatesByBackend: MutableState<Map<String, RuntimeDashboardUiState>>,
    activeBackendKey: String,
    runtimeDashboardStore: RuntimeDashboardStore,
    setupLogFile: File,
    setupRunState: MutableState<SetupRunUiState>,
    setupFormState: MutableState<SetupFormUiState>,
    activeRuntimeClient: RuntimeClient,
    isLoadingRuns: MutableState<Boolean>,
    showChatRecentList: Boolean,
    activeSessionId: String,
    recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    recentRunMessagesByBackend: MutableState<Map<String, String>>,
    destination: MutableState<CompanionDestination>,
    sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    lastSeenSessionActivityEntries: MutableState<List<String>>,
    hasInitializedChatReadState: MutableState<Boolean>,
    skillSummaryStore: SkillSummaryStore,
    skillCountsByBackend: MutableState<Map<String, Int>>,
    isLoadingGatewayLog: MutableState<Boolean>,
    gatewayLog: MutableState<RuntimeLogResult?>,
) {
    val form = setupFormState.value
    isStartingRuntime.value = true
    setupRunState.value = setupRunState.value.copy(isBusy = true)
    setSetupStatus(setupRunState, "Starting the companion server over SSH...")
    scope.launch {
        val result = setupSshClient.startCompanionServer(
            config = form.toSshConnectionConfig(),
            installDir = form.installDir,
            companionPort = form.companionPort.trim().toIntOrNull() ?: 8765,
            onOutput = { chunk -> appendSetupLog(setupLogFile, setupRunState, chunk) },
        )
        setupRunState.value = setupRunState.value.copy(isBusy = false)
        setSetupStatus(setupRunState, result.message)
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
            recoverCompanionServerOnFailure = false,
        )
    }
}

/**
 * Installs the shell runtime over SSH. A new run starts a fresh setup log, which the file and the
 * screen both follow; an install that starts the companion server then asks it to start the
 * runtime.
 */
internal fun runSetupInstall(
    scope: CoroutineScope,
    setupRunState: MutableState<SetupRunUiState>,
    setupSshClient: JschSshMaintenanceClient,
    openClawRuntimeClient: RuntimeClient,
    setupLogFile: File,
    activeBackendKey: String,
    dashboardStatesByBackend: MutableState<Map<String, RuntimeDashboardUiState>>,
    runtimeDashboardStore: RuntimeDashboardStore,
    isStartingRuntime: MutableState<Boolean>,
    activeRuntimeClient: RuntimeClient,
    isLoadingRuns: MutableState<Boolean>,
    showChatRecentList: Boolean,
    activeSessionId: String,
    recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    recentRunMessagesByBackend: MutableState<Map<String, String>>,
    destination: MutableState<CompanionDestination>,
    sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    lastSeenSessionActivityEntries: MutableState<List<String>>,
    hasInitializedChatReadState: MutableState<Boolean>,
    skillSummaryStore: SkillSummaryStore,
    skillCountsByBackend: MutableState<Map<String, Int>>,
    config: SshConnectionConfig,
    installConfig: DalraVexInstallConfig,
) {
    isStartingRuntime.value = true
    runCatching { setupLogFile.writeText("") }
    setupRunState.value = SetupRunUiState(
        statusText = "Running setup over SSH...",
        isBusy = true,
        updatedAt = System.currentTimeMillis(),
    )
    scope.launch {
        val result = setupSshClient.runInstall(config, installConfig) { chunk ->
            appendSetupLog(setupLogFile, setupRunState, chunk)
        }
        val started = if (result.success && installConfig.startRuntime) openClawRuntimeClient.startRuntimeOrFailure() else null
        setupRunState.value = setupRunState.value.copy(isBusy = false)
        setSetupStatus(
            setupRunState,
            when {
                !result.success -> "Setup failed: ${result.message}"
                started?.success == false -> "Setup completed, but the runtime did not start: ${started.message}"
                else -> "Setup completed."
            },
        )
        isStartingRuntime.value = false
        refreshRuntimeViews(
            scope, activeRuntimeClient, activeBackendKey, dashboardStatesByBackend, runtimeDashboardStore,
            isLoadingRuns, showChatRecentList, activeSessionId, recentRunsByBackend, recentRunMessagesByBackend,
            destination, sessionEntries, lastSeenSessionActivityEntries, hasInitializedChatReadState,
            skillSummaryStore, skillCountsByBackend,
        )
    }
}

/**
 * Adds a chunk of setup output to the log file and to the output on screen. SSH output arrives on
 * two threads (stdout and stderr), so the read-and-append is done under one lock; a failed file
 * write only loses the file's copy.
 */
internal fun appendSetupLog(
    setupLogFile: File,
    setupRunState: MutableState<SetupRunUiState>,
    chunk: String,
) {
    synchronized(setupRunState) {
        runCatching { setupLogFile.appendText(chunk) }
        setupRunState.value = setupRunState.value.copy(
            commandOutput = setupRunState.value.commandOutput + chunk,
            updatedAt = System.currentTimeMillis(),
        )
    }
}

internal fun setSetupStatus(setupRunState: MutableState<SetupRunUiState>, status: String) {
    setupRunState.value = setupRunState.value.copy(statusText = status, updatedAt = System.currentTimeMillis())
}

internal fun refreshGatewayLog(
    scope: CoroutineScope,
    activeRuntimeClient: RuntimeClient,
    isLoadingGatewayLog: MutableState<Boolean>,
    gatewayLog: MutableState<RuntimeLogResult?>,
) {
    isLoadingGatewayLog.value = true
    scope.launch {
        val result = runCatching { activeRuntimeClient.getRuntimeLog() }
        isLoadingGatewayLog.value = false
        gatewayLog.value = result.getOrElse { error ->
            if (error is CancellationException) throw error
            RuntimeLogResult(false, error.message ?: "Unable to load the runtime log.")
        }
    }
}

/**
 * Sends one command line to the shell session and clears the draft it came from. The server adds
 * no line ending of its own (the client sends appendNewline false), so the line's is added here.
 */
internal fun sendTerminalInput(
    activeRuntimeClient: RuntimeClient,
    scope: CoroutineScope,
    isTerminalShellBusy: MutableState<Boolean>,
    terminalShellDraft: MutableState<String>,
    terminalShellOutput: MutableState<String>,
    terminalShellCwd: MutableState<String?>,
    terminalShellStatus: MutableState<String?>,
    input: String,
) {
    isTerminalShellBusy.value = true
    terminalShellDraft.value = ""
    scope.launch {
        val result = runCatching { activeRuntimeClient.sendTerminalInput("$input\n") }
        showTerminalSession(result, "Unable to send shell input.", isTerminalShellBusy, terminalShellOutput, terminalShellCwd, terminalShellStatus)
    }
}

internal fun resetTerminalShell(
    activeRuntimeClient: RuntimeClient,
    scope: CoroutineScope,
    isTerminalShellBusy: MutableState<Boolean>,
    terminalShellOutput: MutableState<String>,
    terminalShellCwd: MutableState<String?>,
    terminalShellStatus: MutableState<String?>,
) {
    isTerminalShellBusy.value = true
    scope.launch {
        val result = runCatching { activeRuntimeClient.resetTerminalSession() }
        showTerminalSession(result, "Unable to restart the shell.", isTerminalShellBusy, terminalShellOutput, terminalShellCwd, terminalShellStatus)
    }
}

/**
 * Stores the choice; turning it off also leaves the shell runtime for the built-in one, since
 * without switching the built-in runtime is the only backend offered.
 */
internal fun setAdvancedBackendSwitching(
    appContext: Context,
    advancedBackendSwitching: MutableState<Boolean>,
    selectedBackend: MutableState<HomeBackendMode>,
    enabled: Boolean,
) {
    appContext.getSharedPreferences(APP_SETTINGS_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_ADVANCED_BACKEND_SWITCHING, enabled)
        .apply()
    advancedBackendSwitching.value = enabled
    if (!enabled) selectedBackend.value = HomeBackendMode.AppLocal
}

/**
 * After a start or an install: the backend's health (kept per backend through
 * RuntimeDashboardStore), its recent runs and its skill count are loaded again.
 */
private fun refreshRuntimeViews(
    scope: CoroutineScope,
    activeRuntimeClient: RuntimeClient,
    activeBackendKey: String,
    dashboardStatesByBackend: MutableState<Map<String, RuntimeDashboardUiState>>,
    runtimeDashboardStore: RuntimeDashboardStore,
    isLoadingRuns: MutableState<Boolean>,
    showChatRecentList: Boolean,
    activeSessionId: String,
    recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    recentRunMessagesByBackend: MutableState<Map<String, String>>,
    destination: MutableState<CompanionDestination>,
    sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    lastSeenSessionActivityEntries: MutableState<List<String>>,
    hasInitializedChatReadState: MutableState<Boolean>,
    skillSummaryStore: SkillSummaryStore,
    skillCountsByBackend: MutableState<Map<String, Int>>,
) {
    refreshRuntimeDashboard(scope, activeRuntimeClient, activeBackendKey, dashboardStatesByBackend, runtimeDashboardStore)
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
        hasInitializedChatReadState = hasInitializedChatReadState,
    )
    scope.launch {
        runCatching { activeRuntimeClient.listSkills() }
            .onSuccess { skills ->
                val saved = skillSummaryStore.save(skills, activeBackendKey)
                skillCountsByBackend.value = skillCountsByBackend.value + (activeBackendKey to saved.size)
            }
            .onFailure { error -> if (error is CancellationException) throw error }
    }
}

private suspend fun RuntimeClient.startRuntimeOrFailure(): RuntimeCommandResult =
    runCatching { startRuntime() }.getOrElse { error ->
        if (error is CancellationException) throw error
        RuntimeCommandResult(false, error.message ?: "Unable to start the runtime.")
    }

/**
 * A failed call keeps the shell's last output and directory on screen and shows only why.
 */
private fun showTerminalSession(
    result: Result<TerminalSessionResult>,
    fallbackMessage: String,
    isTerminalShellBusy: MutableState<Boolean>,
    terminalShellOutput: MutableState<String>,
    terminalShellCwd: MutableState<String?>,
    terminalShellStatus: MutableState<String?>,
) {
    isTerminalShellBusy.value = false
    val session = result.getOrElse { error ->
        if (error is CancellationException) throw error
        TerminalSessionResult(false, error.message ?: fallbackMessage)
    }
    if (session.success) {
        terminalShellOutput.value = session.output
        terminalShellCwd.value = session.cwd
    }
    terminalShellStatus.value = session.message
}

/** The setup form keeps the port as typed; one that isn't a number fails SSH's own port check. */
internal fun SetupFormUiState.toSshConnectionConfig(): SshConnectionConfig = SshConnectionConfig(
    host = host.trim(),
    port = port.trim().toIntOrNull() ?: 0,
    username = username.trim(),
    password = password,
    privateKeyPem = sshPrivateKeyPem,
)
