package ai.dalravex.companion.ui

import ai.dalravex.companion.model.CompanionDestination
import ai.dalravex.companion.model.RuntimeConnectionStatus
import ai.dalravex.companion.runtime.HybridRuntimeClient
import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.RunStatusRecencyComparator
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RuntimeBackendScope
import ai.dalravex.companion.runtime.RuntimeCapability
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.RuntimeCommandResult
import ai.dalravex.companion.runtime.RuntimeHealth
import ai.dalravex.companion.runtime.RuntimeLogResult
import ai.dalravex.companion.runtime.ssh.JschSshMaintenanceClient
import ai.dalravex.companion.runtime.RuntimeHealthCheck
import ai.dalravex.companion.runtime.RuntimeHealthCheckState
import ai.dalravex.companion.runtime.isTerminal
import ai.dalravex.companion.runtime.RuntimeRunState
import ai.dalravex.companion.runtime.http.HttpRuntimeClient
import ai.dalravex.companion.runtime.local.LocalAppRuntimeClient
import ai.dalravex.companion.runtime.local.LocalMemoryStore
import ai.dalravex.companion.ui.screens.ContactsScreen
import ai.dalravex.companion.ui.screens.ConversationSessionSummary
import ai.dalravex.companion.ui.screens.CapabilitiesScreen
import ai.dalravex.companion.ui.screens.HomeBackendMode
import ai.dalravex.companion.ui.screens.HomeScreen
import ai.dalravex.companion.ui.screens.ManageScreen
import ai.dalravex.companion.ui.screens.SetupFormUiState
import ai.dalravex.companion.ui.screens.SetupRunUiState
import ai.dalravex.companion.ui.screens.SystemEntrancesScreen
import ai.dalravex.companion.ui.screens.SettingsScreen
import ai.dalravex.companion.ui.screens.SharePreviewScreen
import ai.dalravex.companion.ui.screens.SkillSummaryStore
import ai.dalravex.companion.ui.screens.SkillsScreen
import ai.dalravex.companion.ui.screens.TaskConsoleScreen
import ai.dalravex.companion.ui.screens.displayName
import ai.dalravex.companion.ui.screens.taskPollDelayMs
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import ai.dalravex.companion.runtime.visibleUserText
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch

/**
 * What the Home dashboard shows for one backend. RuntimeDashboardStore keeps one per backend key,
 * so each backend reopens with its last known health.
 */
data class RuntimeDashboardUiState(
    val status: RuntimeConnectionStatus = RuntimeConnectionStatus.Unknown,
    val message: String = defaultMessage(status),
    val stage: String? = null,
    val checks: List<RuntimeHealthCheck> = defaultRuntimeHealthChecks(status),
    val capabilities: List<RuntimeCapability> = emptyList(),
    val isChecking: Boolean = false,
)

/**
 * The single check shown before a backend has reported its own: the companion link, in the state
 * that the overall connection status implies.
 */
internal fun defaultRuntimeHealthChecks(status: RuntimeConnectionStatus): List<RuntimeHealthCheck> = listOf(
    RuntimeHealthCheck(
        id = "companion_http",
        label = "Companion",
        state = when (status) {
            RuntimeConnectionStatus.Connected -> RuntimeHealthCheckState.Online
            RuntimeConnectionStatus.Disconnected -> RuntimeHealthCheckState.Offline
            RuntimeConnectionStatus.Unknown -> RuntimeHealthCheckState.Unknown
        },
        detail = defaultMessage(status),
    ),
)

/**
 * The app root: owns the state that the screens and their handlers share and switches between
 * the destinations.
 */
@Composable
fun CompanionApp(incomingIntent: Intent? = null, onIntentHandled: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val destination: MutableState<CompanionDestination> = remember { mutableStateOf(CompanionDestination.Home) }
    val setupFormStore = remember { SetupFormStore(context) }
    val setupFormState = remember { mutableStateOf(setupFormStore.load()) }
    val companionPort = setupFormState.value.companionPort.trim().ifBlank { "8765" }
    // The shell runtime's companion server listens on this phone's loopback.
    val openClawRuntimeClient: RuntimeClient = remember(companionPort) { HttpRuntimeClient("http://127.0.0.1:$companionPort") }
    // The built-in runtime runs the agent in this app; it is the default backend.
    // The hybrid client serves it with the shell runtime as an optional extra; the shell runtime
    // alone is the other backend.
    val localRuntimeClient = remember { LocalAppRuntimeClient(context) }
    val runtimeClient = remember(openClawRuntimeClient) { HybridRuntimeClient(localRuntimeClient, openClawRuntimeClient) }
    val selectedBackend = remember { mutableStateOf(HomeBackendMode.AppLocal) }
    // Runtime Tools opens a section (and a log tab) when a screen asks for it; the count makes
    // each request new, so ManageScreen applies it once.
    val runtimeToolsRequest = remember { mutableStateOf(Triple("", 0, 0)) }
    val openRuntimeTools = { section: String, logTab: Int ->
        runtimeToolsRequest.value = Triple(section, logTab, runtimeToolsRequest.value.third + 1)
        destination.value = CompanionDestination.RuntimeTools
    }
    val advancedBackendSwitching = remember {
        mutableStateOf(context.getSharedPreferences(APP_SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ADVANCED_BACKEND_SWITCHING, false))
    }
    // The skills code keys the built-in runtime as "app-local".
    val activeBackendKey = if (selectedBackend.value == HomeBackendMode.AppLocal) "app-local" else "openclaw"
    val activeRuntimeClient: RuntimeClient = when (selectedBackend.value) {
        HomeBackendMode.AppLocal -> runtimeClient
        HomeBackendMode.OpenClaw -> runtimeClient.clientFor(RuntimeBackendScope.OpenClaw)
    }
    val taskCompletionNotifier = remember { TaskCompletionNotifier(context) }
    val chatReadStateStore = remember { ChatReadStateStore(context) }
    val chatReadState = remember { chatReadStateStore.load() }

    val activeSessionIdsByBackend = remember { mutableStateOf(mapOf<String, String>()) }
    val taskDraftsByBackend = remember { mutableStateOf(mapOf<String, String>()) }
    val taskInstructionPrefixesByBackend = remember { mutableStateOf(mapOf<String, String>()) }
    val taskAttachmentsByBackend = remember { mutableStateOf(mapOf<String, List<IntentAttachment>>()) }
    val showChatRecentListByBackend = remember { mutableStateOf(mapOf<String, Boolean>()) }
    val recentRunsByBackend = remember { mutableStateOf(mapOf<String, List<RunStatusResult>>()) }
    val recentRunMessagesByBackend = remember { mutableStateOf(mapOf<String, String>()) }
    val sessionEntries = remember { mutableStateOf(mapOf<String, List<TaskSessionEntry>>()) }
    val pinnedTaskSessionKeys = remember { mutableStateOf(listOf<String>()) }
    val lastSeenSessionActivityEntries = remember { mutableStateOf(chatReadState.seenEntries) }
    val hasInitializedChatReadState = remember { mutableStateOf(chatReadState.initialized) }
    val socialReadCutoffEntries = remember { mutableStateOf(chatReadState.socialReadEntries) }
    val pendingTaskNotificationRunIds = remember { mutableStateOf(listOf<String>()) }
    val notifiedTaskRunIds = remember { mutableStateOf(listOf<String>()) }
    val isLoadingRuns = remember { mutableStateOf(false) }
    val runtimeDashboardStore = remember { RuntimeDashboardStore(context) }
    val dashboardStatesByBackend = remember { mutableStateOf(mapOf<String, RuntimeDashboardUiState>()) }
    val skillSummaryStore = remember { SkillSummaryStore(context) }
    val skillCountsByBackend = remember { mutableStateOf(mapOf<String, Int>()) }
    val setupSshClient = remember { JschSshMaintenanceClient() }
    val setupLogFile = remember { File(context.filesDir, "setup.log") }
    val setupRunState = remember { mutableStateOf(SetupRunUiState()) }
    val isStartingRuntime = remember { mutableStateOf(false) }
    val isLoadingGatewayLog = remember { mutableStateOf(false) }
    val gatewayLog = remember { mutableStateOf<RuntimeLogResult?>(null) }
    val isTerminalShellBusy = remember { mutableStateOf(false) }
    val terminalShellDraft = remember { mutableStateOf("") }
    val terminalShellOutput = remember { mutableStateOf("") }
    val terminalShellCwd = remember { mutableStateOf<String?>(null) }
    val terminalShellStatus = remember { mutableStateOf<String?>(null) }
    val taskAutoSubmitText = remember { mutableStateOf<String?>(null) }
    val taskAutoSubmitDisplayText = remember { mutableStateOf<String?>(null) }
    val pendingShare = remember { mutableStateOf<IncomingShare?>(null) }
    val taskAutoSubmitToken = remember { mutableLongStateOf(0L) }

    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val isAppForeground = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    val activeSessionId = activeSessionIdsByBackend.value[activeBackendKey]
        ?: newTaskSessionId().also { activeSessionIdsByBackend.value = activeSessionIdsByBackend.value + (activeBackendKey to it) }
    val showChatRecentList = showChatRecentListByBackend.value[activeBackendKey] ?: false

    LaunchedEffect(lastSeenSessionActivityEntries.value, hasInitializedChatReadState.value, socialReadCutoffEntries.value) {
        chatReadStateStore.save(
            chatReadState.copy(
                initialized = hasInitializedChatReadState.value,
                seenEntries = lastSeenSessionActivityEntries.value,
                socialReadEntries = socialReadCutoffEntries.value,
            ),
        )
    }
    val refreshRuns = RefreshRecentRunsHandler(
        activeBackendKey, activeRuntimeClient, scope, isLoadingRuns, showChatRecentList, activeSessionId,
        recentRunsByBackend, recentRunMessagesByBackend, destination, sessionEntries,
        lastSeenSessionActivityEntries, hasInitializedChatReadState,
    )
    LaunchedEffect(incomingIntent) {
        val intent = incomingIntent ?: return@LaunchedEffect
        val uri = intent.data
        val share = withContext(Dispatchers.IO) { parseIncomingShare(context, intent) }
        val taskTarget = parseTaskNotificationTarget(intent)
        when {
            share != null -> {
                pendingShare.value = share
                destination.value = CompanionDestination.SharePreview
            }
            taskTarget != null -> openNotifiedRun(
                taskTarget, activeRuntimeClient, activeBackendKey, pendingTaskNotificationRunIds, activeSessionIdsByBackend,
                taskDraftsByBackend, taskAttachmentsByBackend, showChatRecentListByBackend, recentRunsByBackend,
                lastSeenSessionActivityEntries, hasInitializedChatReadState, sessionEntries, destination,
            )
            uri?.scheme == "dalravex" && uri.host == "setup" && applySetupPairing(uri, setupFormState, setupFormStore) ->
                destination.value = CompanionDestination.Settings
        }
        onIntentHandled()
    }
    val dashboardState = dashboardStatesByBackend.value[activeBackendKey] ?: remember(activeBackendKey) { runtimeDashboardStore.load(activeBackendKey) }
    val refreshStatus = { refreshRuntimeDashboard(scope, activeRuntimeClient, activeBackendKey, dashboardStatesByBackend, runtimeDashboardStore) }
    LaunchedEffect(activeBackendKey, activeRuntimeClient) {
        refreshRuns()
        refreshStatus()
    }
    val notifyTaskIfFinishedAway = NotifyTaskIfFinishedAwayHandler(
        taskCompletionNotifier, activeBackendKey, isAppForeground, showChatRecentList, activeSessionId,
        destination, sessionEntries, pendingTaskNotificationRunIds, notifiedTaskRunIds,
    )
    // TaskConsoleScreen polls only in the foreground; while the app is away, the runs still
    // pending are checked here, so one that ends then is announced.
    LaunchedEffect(isAppForeground, activeRuntimeClient) {
        var attempt = 0
        while (!isAppForeground && pendingTaskNotificationRunIds.value.isNotEmpty()) {
            delay(taskPollDelayMs(attempt++))
            pendingTaskNotificationRunIds.value.forEach { runId ->
                runCatching { activeRuntimeClient.getRunStatus(runId) }.getOrNull()?.let(notifyTaskIfFinishedAway)
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.safeDrawingPadding()) {
            ScrollableTabRow(selectedTabIndex = destination.value.ordinal, edgePadding = 8.dp) {
                CompanionDestination.entries.forEach { item ->
                    Tab(
                        selected = item == destination.value,
                        onClick = { destination.value = item },
                        text = { Text(item.title) },
                    )
                }
            }
            when (destination.value) {
                CompanionDestination.Tasks -> {
                    val recentRuns = recentRunsByBackend.value[activeBackendKey].orEmpty()
                    val sessions = recentRuns.filter { !it.sessionId.isNullOrBlank() }
                        .groupBy { it.sessionId.orEmpty() }
                        .map { (sessionId, runs) -> ConversationSessionSummary(sessionId, runs) }
                    TaskConsoleScreen(
                        runtimeClient = activeRuntimeClient,
                        backendLabel = selectedBackend.value.displayName(),
                        backendDetail = if (selectedBackend.value == HomeBackendMode.OpenClaw) "127.0.0.1:$companionPort" else "On this phone",
                        showBackendLabel = true,
                        initialText = taskDraftsByBackend.value[activeBackendKey].orEmpty(),
                        instructionPrefix = taskInstructionPrefixesByBackend.value[activeBackendKey].orEmpty(),
                        initialAttachments = taskAttachmentsByBackend.value[activeBackendKey].orEmpty(),
                        autoSubmitText = taskAutoSubmitText.value.orEmpty(),
                        autoSubmitDisplayText = taskAutoSubmitDisplayText.value.orEmpty(),
                        autoSubmitToken = taskAutoSubmitToken.longValue,
                        sessionId = activeSessionId,
                        // The recent list shows in place of the open session's transcript.
                        entries = if (showChatRecentList) emptyList() else sessionEntries.value[taskSessionKey(activeBackendKey, activeSessionId)].orEmpty(),
                        sessions = sessions,
                        recentSessionsMessage = recentRunMessagesByBackend.value[activeBackendKey].orEmpty(),
                        isLoadingSessions = isLoadingRuns.value,
                        showRecentList = showChatRecentList,
                        unreadSessionCounts = if (hasInitializedChatReadState.value) {
                            sessions.associate { summary ->
                                val seenAt = lastSeenSessionActivityEntries.value.seenAt(activeBackendKey, summary.sessionId)
                                summary.sessionId to summary.runs.count { (it.updatedAt ?: it.startedAt ?: 0L) > (seenAt ?: Long.MIN_VALUE) }
                            }
                        } else {
                            emptyMap()
                        },
                        pinnedSessionIds = pinnedTaskSessionKeys.value
                            .filter { it.startsWith("$activeBackendKey:") }
                            .map { it.removePrefix("$activeBackendKey:") }
                            .toSet(),
                        showTokenUsage = chatReadState.showTokenUsage,
                        isVisibleInForeground = isAppForeground,
                        contentPadding = PaddingValues(0.dp),
                        onDraftChanged = SetTaskDraftAction(activeBackendKey, taskDraftsByBackend, taskInstructionPrefixesByBackend),
                        onInstructionPrefixConsumed = {
                            taskInstructionPrefixesByBackend.value = taskInstructionPrefixesByBackend.value - activeBackendKey
                        },
                        onAttachmentsChanged = SetTaskAttachmentsAction(activeBackendKey, taskAttachmentsByBackend),
                        onEntriesChanged = { entries ->
                            sessionEntries.value = sessionEntries.value + (taskSessionKey(activeBackendKey, activeSessionId) to entries)
                            // A run still working may finish while the app is away; it is watched for that.
                            pendingTaskNotificationRunIds.value = pendingTaskNotificationRunIds.value.withPendingTaskNotifications(
                                entries.filter { it.state == RuntimeRunState.Running }.mapNotNull { it.runId },
                            )
                        },
                        onOpenSession = OpenSessionHandler(
                            activeBackendKey, activeSessionIdsByBackend, taskDraftsByBackend, taskAttachmentsByBackend,
                            showChatRecentListByBackend, recentRunsByBackend, lastSeenSessionActivityEntries,
                            hasInitializedChatReadState, sessionEntries, destination,
                        ),
                        onTogglePinnedSession = TogglePinnedTaskSessionHandler(activeBackendKey, pinnedTaskSessionKeys),
                        onDeleteSession = DeleteSessionHandler(
                            activeRuntimeClient, scope, activeSessionId, activeBackendKey, pinnedTaskSessionKeys, sessionEntries,
                            activeSessionIdsByBackend, taskDraftsByBackend, taskInstructionPrefixesByBackend, taskAttachmentsByBackend,
                            isLoadingRuns, showChatRecentList, recentRunsByBackend, recentRunMessagesByBackend, destination,
                            lastSeenSessionActivityEntries, hasInitializedChatReadState,
                        ),
                        onRefreshSessions = refreshRuns,
                        onRunStatusChanged = notifyTaskIfFinishedAway,
                        onNewSession = StartNewChatHandler(
                            activeBackendKey, activeSessionIdsByBackend, taskDraftsByBackend, taskInstructionPrefixesByBackend,
                            taskAttachmentsByBackend, showChatRecentListByBackend, destination, activeRuntimeClient, scope,
                            isLoadingRuns, showChatRecentList, activeSessionId, recentRunsByBackend, recentRunMessagesByBackend,
                            sessionEntries, lastSeenSessionActivityEntries, hasInitializedChatReadState,
                        ),
                        onShowRecent = ShowRecentChatsAction(
                            activeSessionId, recentRuns, activeBackendKey, sessionEntries, lastSeenSessionActivityEntries,
                            hasInitializedChatReadState, taskDraftsByBackend, taskInstructionPrefixesByBackend,
                            taskAttachmentsByBackend, showChatRecentListByBackend, destination, activeRuntimeClient, scope,
                            isLoadingRuns, showChatRecentList, recentRunsByBackend, recentRunMessagesByBackend,
                        ),
                        onComposerFocusChanged = {},
                        onStartRuntime = { scope.launch { activeRuntimeClient.startRuntime() } },
                        onOpenTerminal = { destination.value = CompanionDestination.RuntimeTools },
                        onOpenSetup = { destination.value = CompanionDestination.Settings },
                        onAutoSubmitConsumed = {
                            taskAutoSubmitText.value = null
                            taskAutoSubmitDisplayText.value = null
                        },
                    )
                }
                CompanionDestination.SharePreview -> pendingShare.value?.let { share ->
                    SharePreviewScreen(
                        share = share,
                        dashboardState = dashboardState,
                        selectedBackend = selectedBackend.value,
                        backendSwitchingEnabled = advancedBackendSwitching.value,
                        contentPadding = PaddingValues(0.dp),
                        onBack = {
                            pendingShare.value = null
                            destination.value = CompanionDestination.Home
                        },
                        onStartRuntime = { destination.value = CompanionDestination.Home },
                        onOpenSetup = { destination.value = CompanionDestination.Settings },
                        onCreateTask = StartSharedTaskAction(
                            activeBackendKey, activeSessionIdsByBackend, taskDraftsByBackend, taskInstructionPrefixesByBackend,
                            taskAttachmentsByBackend, taskAutoSubmitText, taskAutoSubmitDisplayText, taskAutoSubmitToken,
                            pendingShare, showChatRecentListByBackend, destination, activeRuntimeClient, scope, isLoadingRuns,
                            showChatRecentList, activeSessionId, recentRunsByBackend, recentRunMessagesByBackend, sessionEntries,
                            lastSeenSessionActivityEntries, hasInitializedChatReadState,
                        ),
                    )
                } ?: Box(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                    Text("Share text or files into DalraVex from another app to start a task here.")
                }
                CompanionDestination.Home -> HomeScreen(
                    dashboardState = dashboardState,
                    selectedBackend = selectedBackend.value,
                    backendSwitchingEnabled = advancedBackendSwitching.value,
                    skillCount = skillCountsByBackend.value[activeBackendKey] ?: skillSummaryStore.load(activeBackendKey).size,
                    shellSetupVerified = setupFormState.value.lastSshSuccessSignature.isNotBlank(),
                    isStartingRuntime = isStartingRuntime.value,
                    contentPadding = PaddingValues(0.dp),
                    onRefreshStatus = refreshStatus,
                    onStartRuntime = StartRuntimeAction(
                        scope, isStartingRuntime, dashboardStatesByBackend, activeBackendKey, runtimeDashboardStore,
                        isLoadingGatewayLog, gatewayLog, openClawRuntimeClient, setupSshClient, setupLogFile, setupRunState,
                        setupFormState, activeRuntimeClient, isLoadingRuns, showChatRecentList, activeSessionId,
                        recentRunsByBackend, recentRunMessagesByBackend, destination, sessionEntries,
                        lastSeenSessionActivityEntries, hasInitializedChatReadState, skillSummaryStore, skillCountsByBackend,
                    ),
                    onRecoverSetup = RecoverCompanionServerHandler(
                        scope, isStartingRuntime, setupSshClient, openClawRuntimeClient, dashboardStatesByBackend,
                        activeBackendKey, runtimeDashboardStore, setupLogFile, setupRunState, setupFormState,
                        activeRuntimeClient, isLoadingRuns, showChatRecentList, activeSessionId, recentRunsByBackend,
                        recentRunMessagesByBackend, destination, sessionEntries, lastSeenSessionActivityEntries,
                        hasInitializedChatReadState, skillSummaryStore, skillCountsByBackend, isLoadingGatewayLog, gatewayLog,
                    ),
                    onOpenRuntimeLog = {
                        refreshGatewayLog(scope, activeRuntimeClient, isLoadingGatewayLog, gatewayLog)
                        // The shell runtime's log is the first tab of its own log section.
                        openRuntimeTools(if (selectedBackend.value == HomeBackendMode.OpenClaw) "logs" else "runtime_log", 0)
                    },
                    onOpenSetup = { destination.value = CompanionDestination.Settings },
                    onSelectBackend = { selectedBackend.value = it },
                )
                CompanionDestination.Capabilities -> CapabilitiesScreen(
                    dashboardState = dashboardState,
                    selectedBackend = selectedBackend.value,
                    backendSwitchingEnabled = advancedBackendSwitching.value,
                    contentPadding = PaddingValues(0.dp),
                    onRefreshStatus = refreshStatus,
                    onOpenSystemEntrances = { destination.value = CompanionDestination.SystemEntrances },
                )
                CompanionDestination.SystemEntrances -> SystemEntrancesScreen(
                    dashboardState = dashboardState,
                    contentPadding = PaddingValues(0.dp),
                    onBack = { destination.value = CompanionDestination.Capabilities },
                    onOpenSetup = { destination.value = CompanionDestination.Settings },
                    onOpenRuntimeTools = { destination.value = CompanionDestination.RuntimeTools },
                )
                CompanionDestination.Agents -> ContactsScreen(
                    runtimeClient = activeRuntimeClient,
                    backendKey = activeBackendKey,
                    contentPadding = PaddingValues(0.dp),
                    socialReadCutoffEntries = socialReadCutoffEntries.value,
                    onConversationRead = MarkSocialConversationReadAction(socialReadCutoffEntries),
                    onOpenIdentitySettings = { destination.value = CompanionDestination.Settings },
                    onReviewSkillImports = { destination.value = CompanionDestination.Skills },
                )
                CompanionDestination.Skills -> SkillsScreen(
                    runtimeClient = activeRuntimeClient,
                    backendKey = activeBackendKey,
                    contentPadding = PaddingValues(0.dp),
                    onSkillCountChanged = { count -> skillCountsByBackend.value = skillCountsByBackend.value + (activeBackendKey to count) },
                    onUseSkillInChat = { draft, instructionPrefix ->
                        // The draft names the skill; the prefix carries its instructions into the next task.
                        taskDraftsByBackend.value = taskDraftsByBackend.value + (activeBackendKey to draft)
                        taskInstructionPrefixesByBackend.value = taskInstructionPrefixesByBackend.value + (activeBackendKey to instructionPrefix)
                        showChatRecentListByBackend.value = showChatRecentListByBackend.value + (activeBackendKey to false)
                        destination.value = CompanionDestination.Tasks
                    },
                    onSkillRunOpen = OpenSkillRunHandler(
                        activeBackendKey, pendingTaskNotificationRunIds, activeSessionIdsByBackend, taskDraftsByBackend,
                        taskAttachmentsByBackend, showChatRecentListByBackend, recentRunsByBackend, lastSeenSessionActivityEntries,
                        hasInitializedChatReadState, sessionEntries, destination,
                    ),
                )
                CompanionDestination.RuntimeTools -> ManageScreen(
                    runtimeClient = activeRuntimeClient,
                    selectedBackend = selectedBackend.value,
                    backendSwitchingEnabled = advancedBackendSwitching.value,
                    checks = dashboardState.checks,
                    gatewayLog = gatewayLog.value ?: RuntimeLogResult(success = false, message = "No log loaded yet."),
                    setupRunState = setupRunState.value,
                    initialLogTab = runtimeToolsRequest.value.second,
                    initialSection = runtimeToolsRequest.value.first,
                    navigationToken = runtimeToolsRequest.value.third,
                    shellOutput = terminalShellOutput.value,
                    shellDraft = terminalShellDraft.value,
                    shellCwd = terminalShellCwd.value,
                    shellStatus = terminalShellStatus.value.orEmpty(),
                    isShellBusy = isTerminalShellBusy.value,
                    contentPadding = PaddingValues(0.dp),
                    onRefreshGatewayLog = RefreshGatewayLogAction(scope, activeRuntimeClient, isLoadingGatewayLog, gatewayLog),
                    onShellDraftChanged = { terminalShellDraft.value = it },
                    onSendShellInput = SendTerminalInputAction(
                        activeRuntimeClient, scope, isTerminalShellBusy, terminalShellDraft, terminalShellOutput,
                        terminalShellCwd, terminalShellStatus,
                    ),
                    onResetShellSession = ResetTerminalShellAction(
                        activeRuntimeClient, scope, isTerminalShellBusy, terminalShellOutput, terminalShellCwd, terminalShellStatus,
                    ),
                    onShellFocusChanged = {},
                )
                CompanionDestination.Settings -> SettingsScreen(
                    setupFormState = setupFormState,
                    setupFormStore = setupFormStore,
                    memoryStore = remember { LocalMemoryStore(context) },
                    setupRunState = setupRunState,
                    setupSshClient = setupSshClient,
                    onRunSetupInstall = RunSetupInstallHandler(
                        scope, setupRunState, setupSshClient, openClawRuntimeClient, setupLogFile, activeBackendKey,
                        dashboardStatesByBackend, runtimeDashboardStore, isStartingRuntime, activeRuntimeClient, isLoadingRuns,
                        showChatRecentList, activeSessionId, recentRunsByBackend, recentRunMessagesByBackend, destination,
                        sessionEntries, lastSeenSessionActivityEntries, hasInitializedChatReadState, skillSummaryStore,
                        skillCountsByBackend,
                    ),
                    onViewSetupLog = { openRuntimeTools("logs", 1) },
                    onOpenRuntimeTools = { destination.value = CompanionDestination.RuntimeTools },
                    runtimeClient = activeRuntimeClient,
                    advancedBackendSwitching = advancedBackendSwitching.value,
                    onAdvancedBackendSwitchingChanged = SetAdvancedBackendSwitchingHandler(context.applicationContext, advancedBackendSwitching, selectedBackend),
                )
            }
        }
    }
}

/**
 * Keys a per-session value (entries, pins) by backend too, so the two backends' session ids never
 * share a slot.
 */
internal fun taskSessionKey(backendKey: String, sessionId: String): String = "$backendKey:$sessionId"

/**
 * The newest activity time of a session's runs; a run without times counts as 0.
 */
private fun List<RunStatusResult>.latestActivityAt(): Long =
    maxOfOrNull { it.updatedAt ?: it.startedAt ?: 0L } ?: 0L

/**
 * A seen entry reads "backend:session@time": the session was read up to that activity time.
 */
private fun seenEntry(backendKey: String, sessionId: String, at: Long): String =
    "${taskSessionKey(backendKey, sessionId)}@$at"

internal fun List<String>.seenAt(backendKey: String, sessionId: String): Long? {
    val prefix = "${taskSessionKey(backendKey, sessionId)}@"
    return lastOrNull { it.startsWith(prefix) }?.removePrefix(prefix)?.toLongOrNull()
}

/**
 * Replaces the session's seen entry with its latest activity time, so its runs so far read as
 * seen.
 */
private fun MutableState<List<String>>.markSessionSeen(backendKey: String, sessionId: String, runs: List<RunStatusResult>) {
    if (sessionId.isBlank()) return
    val prefix = "${taskSessionKey(backendKey, sessionId)}@"
    value = value.filterNot { it.startsWith(prefix) } + seenEntry(backendKey, sessionId, runs.latestActivityAt())
}

/**
 * Runs of a session, oldest first, as the transcript the Tasks screen shows: the user's text, then
 * the run's answer.
 */
internal fun List<RunStatusResult>.toSessionEntries(): List<TaskSessionEntry> =
    sortedBy { it.startedAt ?: it.updatedAt ?: 0L }.flatMap { run ->
        listOf(
            TaskSessionEntry(
                id = "${run.runId}-user",
                role = TaskSessionRole.User,
                text = run.visibleUserText().orEmpty(),
                createdAt = run.startedAt ?: run.updatedAt ?: 0L,
                runId = run.runId,
                attachments = run.attachments,
            ),
            TaskSessionEntry(
                id = "${run.runId}-assistant",
                role = TaskSessionRole.Assistant,
                text = run.result?.takeIf { it.isNotBlank() } ?: run.message,
                createdAt = run.updatedAt ?: run.startedAt ?: 0L,
                runId = run.runId,
                state = run.state,
                runtimeMs = run.runtimeMs,
                tokenUsage = run.tokenUsage,
                artifact = run.artifact,
            ),
        )
    }

internal fun setTaskDraft(
    activeBackendKey: String,
    taskDraftsByBackend: MutableState<Map<String, String>>,
    taskInstructionPrefixesByBackend: MutableState<Map<String, String>>,
    draft: String,
) {
    taskDraftsByBackend.value = taskDraftsByBackend.value + (activeBackendKey to draft)
    // An instruction prefix belongs to the draft it came with; clearing the draft drops it.
    if (draft.isBlank()) taskInstructionPrefixesByBackend.value = taskInstructionPrefixesByBackend.value - activeBackendKey
}

internal fun setTaskAttachments(
    activeBackendKey: String,
    taskAttachmentsByBackend: MutableState<Map<String, List<IntentAttachment>>>,
    attachments: List<IntentAttachment>,
) {
    taskAttachmentsByBackend.value = taskAttachmentsByBackend.value + (activeBackendKey to attachments)
}

internal fun togglePinnedTaskSession(
    activeBackendKey: String,
    pinnedTaskSessionKeys: MutableState<List<String>>,
    sessionKey: String,
) {
    val key = taskSessionKey(activeBackendKey, sessionKey)
    pinnedTaskSessionKeys.value =
        if (key in pinnedTaskSessionKeys.value) pinnedTaskSessionKeys.value - key else pinnedTaskSessionKeys.value + key
}

/**
 * Reloads the backend's runs. The first load ever marks every session as seen, so only later
 * activity counts as unread; the open session is marked seen while it is on screen.
 */
internal fun refreshRecentRuns(
    activeBackendKey: String,
    activeRuntimeClient: RuntimeClient,
    scope: CoroutineScope,
    isLoadingRuns: MutableState<Boolean>,
    showChatRecentList: Boolean,
    activeSessionId: String,
    recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    recentRunMessagesByBackend: MutableState<Map<String, String>>,
    destination: MutableState<CompanionDestination>,
    sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    lastSeenSessionActivityEntries: MutableState<List<String>>,
    hasInitializedChatReadState: MutableState<Boolean>,
) {
    isLoadingRuns.value = true
    scope.launch {
        val runs = runCatching { activeRuntimeClient.listRuns() }
        isLoadingRuns.value = false
        runs.onFailure { error ->
            if (error is CancellationException) throw error
            recentRunMessagesByBackend.value = recentRunMessagesByBackend.value +
                (activeBackendKey to (error.message ?: "Unable to load recent sessions."))
        }.onSuccess { list ->
            val sorted = list.sortedWith(RunStatusRecencyComparator())
            recentRunsByBackend.value = recentRunsByBackend.value + (activeBackendKey to sorted)
            recentRunMessagesByBackend.value = recentRunMessagesByBackend.value +
                (activeBackendKey to if (sorted.isEmpty()) "No sessions yet." else "")
            val bySession = sorted.filter { !it.sessionId.isNullOrBlank() }.groupBy { it.sessionId.orEmpty() }
            if (!hasInitializedChatReadState.value) {
                bySession.forEach { (sessionId, runs) -> lastSeenSessionActivityEntries.markSessionSeen(activeBackendKey, sessionId, runs) }
                hasInitializedChatReadState.value = true
            }
            val open = destination.value == CompanionDestination.Tasks && !showChatRecentList
            bySession[activeSessionId]?.let { runs ->
                // The open session's transcript follows the server's runs once they have answers.
                val key = taskSessionKey(activeBackendKey, activeSessionId)
                if (runs.none { !it.state.isTerminal() }) sessionEntries.value = sessionEntries.value + (key to runs.toSessionEntries())
                if (open) lastSeenSessionActivityEntries.markSessionSeen(activeBackendKey, activeSessionId, runs)
            }
        }
    }
}

internal fun openSession(
    activeBackendKey: String,
    activeSessionIdsByBackend: MutableState<Map<String, String>>,
    taskDraftsByBackend: MutableState<Map<String, String>>,
    taskAttachmentsByBackend: MutableState<Map<String, List<IntentAttachment>>>,
    showChatRecentListByBackend: MutableState<Map<String, Boolean>>,
    recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    lastSeenSessionActivityEntries: MutableState<List<String>>,
    hasInitializedChatReadState: MutableState<Boolean>,
    sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    destination: MutableState<CompanionDestination>,
    sessionId: String,
    runs: List<RunStatusResult>,
) {
    activeSessionIdsByBackend.value = activeSessionIdsByBackend.value + (activeBackendKey to sessionId)
    taskDraftsByBackend.value = taskDraftsByBackend.value + (activeBackendKey to "")
    taskAttachmentsByBackend.value = taskAttachmentsByBackend.value + (activeBackendKey to emptyList())
    showChatRecentListByBackend.value = showChatRecentListByBackend.value + (activeBackendKey to false)
    // The runs handed in are the freshest; the loaded list is the fallback.
    val sessionRuns = runs.ifEmpty { recentRunsByBackend.value[activeBackendKey].orEmpty().filter { it.sessionId == sessionId } }
    sessionEntries.value = sessionEntries.value + (taskSessionKey(activeBackendKey, sessionId) to sessionRuns.toSessionEntries())
    lastSeenSessionActivityEntries.markSessionSeen(activeBackendKey, sessionId, sessionRuns)
    hasInitializedChatReadState.value = true
    destination.value = CompanionDestination.Tasks
}

/** Empties the backend's composer: its draft, instruction prefix and attachments. */
private fun clearTaskComposer(
    activeBackendKey: String,
    taskDraftsByBackend: MutableState<Map<String, String>>,
    taskInstructionPrefixesByBackend: MutableState<Map<String, String>>,
    taskAttachmentsByBackend: MutableState<Map<String, List<IntentAttachment>>>,
) {
    taskDraftsByBackend.value = taskDraftsByBackend.value + (activeBackendKey to "")
    taskInstructionPrefixesByBackend.value = taskInstructionPrefixesByBackend.value - activeBackendKey
    taskAttachmentsByBackend.value = taskAttachmentsByBackend.value + (activeBackendKey to emptyList())
}

internal fun startNewChat(
    activeBackendKey: String,
    activeSessionIdsByBackend: MutableState<Map<String, String>>,
    taskDraftsByBackend: MutableState<Map<String, String>>,
    taskInstructionPrefixesByBackend: MutableState<Map<String, String>>,
    taskAttachmentsByBackend: MutableState<Map<String, List<IntentAttachment>>>,
    showChatRecentListByBackend: MutableState<Map<String, Boolean>>,
    destination: MutableState<CompanionDestination>,
    activeRuntimeClient: RuntimeClient,
    scope: CoroutineScope,
    isLoadingRuns: MutableState<Boolean>,
    showChatRecentList: Boolean,
    activeSessionId: String,
    recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    recentRunMessagesByBackend: MutableState<Map<String, String>>,
    sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    lastSeenSessionActivityEntries: MutableState<List<String>>,
    hasInitializedChatReadState: MutableState<Boolean>,
) {
    // The chat being left is read up to now.
    recentRunsByBackend.value[activeBackendKey].orEmpty().filter { it.sessionId == activeSessionId }.takeIf { it.isNotEmpty() }
        ?.let { lastSeenSessionActivityEntries.markSessionSeen(activeBackendKey, activeSessionId, it) }
    activeSessionIdsByBackend.value = activeSessionIdsByBackend.value + (activeBackendKey to newTaskSessionId())
    clearTaskComposer(activeBackendKey, taskDraftsByBackend, taskInstructionPrefixesByBackend, taskAttachmentsByBackend)
    showChatRecentListByBackend.value = showChatRecentListByBackend.value + (activeBackendKey to false)
    destination.value = CompanionDestination.Tasks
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
}

internal fun showRecentChats(
    activeSessionId: String,
    visibleRecentRuns: List<RunStatusResult>,
    activeBackendKey: String,
    sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    lastSeenSessionActivityEntries: MutableState<List<String>>,
    hasInitializedChatReadState: MutableState<Boolean>,
    taskDraftsByBackend: MutableState<Map<String, String>>,
    taskInstructionPrefixesByBackend: MutableState<Map<String, String>>,
    taskAttachmentsByBackend: MutableState<Map<String, List<IntentAttachment>>>,
    showChatRecentListByBackend: MutableState<Map<String, Boolean>>,
    destination: MutableState<CompanionDestination>,
    activeRuntimeClient: RuntimeClient,
    scope: CoroutineScope,
    isLoadingRuns: MutableState<Boolean>,
    showChatRecentList: Boolean,
    recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    recentRunMessagesByBackend: MutableState<Map<String, String>>,
) {
    visibleRecentRuns.filter { it.sessionId == activeSessionId }.takeIf { it.isNotEmpty() }
        ?.let { lastSeenSessionActivityEntries.markSessionSeen(activeBackendKey, activeSessionId, it) }
    clearTaskComposer(activeBackendKey, taskDraftsByBackend, taskInstructionPrefixesByBackend, taskAttachmentsByBackend)
    showChatRecentListByBackend.value = showChatRecentListByBackend.value + (activeBackendKey to true)
    destination.value = CompanionDestination.Tasks
    refreshRecentRuns(
        activeBackendKey = activeBackendKey,
        activeRuntimeClient = activeRuntimeClient,
        scope = scope,
        isLoadingRuns = isLoadingRuns,
        showChatRecentList = true,
        activeSessionId = activeSessionId,
        recentRunsByBackend = recentRunsByBackend,
        recentRunMessagesByBackend = recentRunMessagesByBackend,
        destination = destination,
        sessionEntries = sessionEntries,
        lastSeenSessionActivityEntries = lastSeenSessionActivityEntries,
        hasInitializedChatReadState = hasInitializedChatReadState,
    )
}

internal fun deleteSession(
    activeRuntimeClient: RuntimeClient,
    scope: CoroutineScope,
    activeSessionId: String,
    activeBackendKey: String,
    pinnedTaskSessionKeys: MutableState<List<String>>,
    sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    activeSessionIdsByBackend: MutableState<Map<String, String>>,
    taskDraftsByBackend: MutableState<Map<String, String>>,
    taskInstructionPrefixesByBackend: MutableState<Map<String, String>>,
    taskAttachmentsByBackend: MutableState<Map<String, List<IntentAttachment>>>,
    isLoadingRuns: MutableState<Boolean>,
    showChatRecentList: Boolean,
    recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    recentRunMessagesByBackend: MutableState<Map<String, String>>,
    destination: MutableState<CompanionDestination>,
    lastSeenSessionActivityEntries: MutableState<List<String>>,
    hasInitializedChatReadState: MutableState<Boolean>,
    sessionKey: String,
) {
    val key = taskSessionKey(activeBackendKey, sessionKey)
    pinnedTaskSessionKeys.value = pinnedTaskSessionKeys.value - key
    sessionEntries.value = sessionEntries.value - key
    lastSeenSessionActivityEntries.value = lastSeenSessionActivityEntries.value.filterNot { it.startsWith("$key@") }
    // The removed session's runs leave the list at once; the server's answer follows on refresh.
    recentRunsByBackend.value = recentRunsByBackend.value +
        (activeBackendKey to recentRunsByBackend.value[activeBackendKey].orEmpty().filterNot { it.sessionId == sessionKey })
    var nextSessionId = activeSessionId
    if (sessionKey == activeSessionId) {
        nextSessionId = newTaskSessionId()
        activeSessionIdsByBackend.value = activeSessionIdsByBackend.value + (activeBackendKey to nextSessionId)
        clearTaskComposer(activeBackendKey, taskDraftsByBackend, taskInstructionPrefixesByBackend, taskAttachmentsByBackend)
    }
    scope.launch {
        val result = runCatching { activeRuntimeClient.deleteSession(sessionKey) }
            .getOrElse { error ->
                if (error is CancellationException) throw error
                RuntimeCommandResult(false, error.message ?: "Unable to delete the session.")
            }
        if (!result.success) {
            recentRunMessagesByBackend.value = recentRunMessagesByBackend.value + (activeBackendKey to result.message)
        }
        refreshRecentRuns(
            activeBackendKey = activeBackendKey,
            activeRuntimeClient = activeRuntimeClient,
            scope = scope,
            isLoadingRuns = isLoadingRuns,
            showChatRecentList = showChatRecentList,
            activeSessionId = nextSessionId,
            recentRunsByBackend = recentRunsByBackend,
            recentRunMessagesByBackend = recentRunMessagesByBackend,
            destination = destination,
            sessionEntries = sessionEntries,
            lastSeenSessionActivityEntries = lastSeenSessionActivityEntries,
            hasInitializedChatReadState = hasInitializedChatReadState,
        )
    }
}

/**
 * A finished run is announced only when the user can't see it: the app is away, or another
 * screen, the recent list or another session is showing.
 */
internal fun notifyTaskIfFinishedAway(
    taskCompletionNotifier: TaskCompletionNotifier,
    activeBackendKey: String,
    isAppForeground: Boolean,
    showChatRecentList: Boolean,
    activeSessionId: String,
    destination: MutableState<CompanionDestination>,
    sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    pendingTaskNotificationRunIds: MutableState<List<String>>,
    notifiedTaskRunIds: MutableState<List<String>>,
    run: RunStatusResult,
) {
    val isRunVisible = isAppForeground && !showChatRecentList &&
        destination.value == CompanionDestination.Tasks &&
        run.sessionId == activeSessionId &&
        sessionEntries.value[taskSessionKey(activeBackendKey, activeSessionId)].orEmpty().any { it.runId == run.runId }
    if (shouldNotifyTaskCompletion(run, notifiedTaskRunIds.value, pendingTaskNotificationRunIds.value, isRunVisible)) {
        taskCompletionNotifier.notifyTaskComplete(
            runId = run.runId,
            backendKey = activeBackendKey,
            title = run.taskCompletionNotificationTitle(),
            message = run.taskCompletionNotificationMessage(),
        )
        notifiedTaskRunIds.value = notifiedTaskRunIds.value.withTaskNotificationSent(run.runId)
    }
    if (run.state.isTerminal()) {
        pendingTaskNotificationRunIds.value = pendingTaskNotificationRunIds.value.withoutPendingTaskNotification(run.runId)
    }
}

/**
 * Termux's pairing command opens dalravex://setup?host&port&username&nonce once sshd is ready. Only
 * a link carrying the nonce this app issued fills the SSH fields, so another app can't point the
 * setup at its own host.
 */
internal fun applySetupPairing(
    uri: Uri,
    setupFormState: MutableState<SetupFormUiState>,
    setupFormStore: SetupFormStore,
): Boolean {
    val form = setupFormState.value
    val nonce = uri.getQueryParameter("nonce")?.trim().orEmpty()
    if (nonce.isBlank() || nonce != form.setupCallbackNonce.trim()) return false
    val paired = form.copy(
        host = uri.getQueryParameter("host")?.takeIf { it.isNotBlank() } ?: form.host,
        port = uri.getQueryParameter("port")?.takeIf { it.isNotBlank() } ?: form.port,
        username = uri.getQueryParameter("username")?.takeIf { it.isNotBlank() } ?: form.username,
    )
    setupFormState.value = paired
    setupFormStore.save(paired)
    return true
}

/**
 * The task notification opens its run: the run's session is looked up on the backend and opened
 * as a user tapping it in the recent list would.
 */
private suspend fun openNotifiedRun(
    target: TaskNotificationTarget,
    runtimeClient: RuntimeClient,
    activeBackendKey: String,
    pendingTaskNotificationRunIds: MutableState<List<String>>,
    activeSessionIdsByBackend: MutableState<Map<String, String>>,
    taskDraftsByBackend: MutableState<Map<String, String>>,
    taskAttachmentsByBackend: MutableState<Map<String, List<IntentAttachment>>>,
    showChatRecentListByBackend: MutableState<Map<String, Boolean>>,
    recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    lastSeenSessionActivityEntries: MutableState<List<String>>,
    hasInitializedChatReadState: MutableState<Boolean>,
    sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    destination: MutableState<CompanionDestination>,
) {
    pendingTaskNotificationRunIds.value = pendingTaskNotificationRunIds.value.withoutPendingTaskNotification(target.runId)
    val run = runCatching { runtimeClient.getRunStatus(target.runId) }.getOrNull()
    val sessionId = run?.sessionId
    if (sessionId.isNullOrBlank()) {
        destination.value = CompanionDestination.Tasks
        return
    }
    val sessionRuns = runCatching { runtimeClient.listRuns() }.getOrDefault(emptyList()).filter { it.sessionId == sessionId }
    openSession(
        activeBackendKey = activeBackendKey,
        activeSessionIdsByBackend = activeSessionIdsByBackend,
        taskDraftsByBackend = taskDraftsByBackend,
        taskAttachmentsByBackend = taskAttachmentsByBackend,
        showChatRecentListByBackend = showChatRecentListByBackend,
        recentRunsByBackend = recentRunsByBackend,
        lastSeenSessionActivityEntries = lastSeenSessionActivityEntries,
        hasInitializedChatReadState = hasInitializedChatReadState,
        sessionEntries = sessionEntries,
        destination = destination,
        sessionId = sessionId,
        runs = sessionRuns.ifEmpty { listOf(run) },
    )
}

internal fun newTaskSessionId(): String = "session-${UUID.randomUUID()}"

/**
 * Asks the backend for its health and keeps the answer as that backend's dashboard, in memory and
 * in RuntimeDashboardStore, so the next start shows it before the next check.
 */
internal fun refreshRuntimeDashboard(
    scope: CoroutineScope,
    runtimeClient: RuntimeClient,
    backendKey: String,
    dashboardStatesByBackend: MutableState<Map<String, RuntimeDashboardUiState>>,
    runtimeDashboardStore: RuntimeDashboardStore,
) {
    val previous = dashboardStatesByBackend.value[backendKey] ?: runtimeDashboardStore.load(backendKey)
    dashboardStatesByBackend.value = dashboardStatesByBackend.value + (backendKey to previous.copy(isChecking = true))
    scope.launch {
        val health = runCatching { runtimeClient.checkHealth() }.getOrElse { error ->
            if (error is CancellationException) throw error
            RuntimeHealth(RuntimeConnectionStatus.Disconnected, error.message ?: "Runtime health check failed.")
        }
        val state = RuntimeDashboardUiState(
            status = health.status,
            message = health.message,
            stage = health.stage,
            checks = health.checks.ifEmpty { defaultRuntimeHealthChecks(health.status) },
            capabilities = health.capabilities,
        )
        dashboardStatesByBackend.value = dashboardStatesByBackend.value + (backendKey to state)
        runtimeDashboardStore.save(state, backendKey)
    }
}
