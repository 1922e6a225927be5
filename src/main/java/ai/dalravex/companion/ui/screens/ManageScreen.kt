/*
 * Renders the management area: a landing list of tool sections that depends on the backend mode,
 * and the screen each section opens, either a tabbed log, setup and shell view or a diagnostics
 * list. ManageScreen holds which section is open and applies navigation requests from outside.
 * Each request is marked by a positive navigationToken, applied only once, and carries a section
 * id string and a log tab. LogsScreen keeps its own selected tab and applies the same token once
 * more to pick its starting tab. All data comes in as parameters and every action goes back out
 * through callbacks, so these composables keep only which section and tab are shown.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.RuntimeHealthCheck
import ai.dalravex.companion.runtime.RuntimeHealthCheckState
import ai.dalravex.companion.runtime.RuntimeLogResult
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Caps only the setup output shown in the log view. takeLast keeps the newest characters, so a
 * 70,000-character output loses its first 6,000.
 */
private const val MAX_TERMINAL_LOG_CHARS = 64_000

/**
 * Lists the sections offered on the landing screen for each backend. ManageScreen also checks an
 * open section against this list, so it can close a section the current backend does not offer.
 */
private fun manageSectionsFor(backendMode: HomeBackendMode): List<ManageSection> =
    when (backendMode) {
        HomeBackendMode.AppLocal -> listOf(
            ManageSection.RuntimeLog,
            ManageSection.Diagnostics,
        )
        HomeBackendMode.OpenClaw -> listOf(
            ManageSection.ShellLogs,
            ManageSection.Diagnostics,
        )
    }

/**
 * Maps a section id from a navigation request to a section for the given backend, or to null. Null
 * shows the landing list, so an unknown id opens the list rather than failing.
 */
private fun resolveManageSection(id: String, backendMode: HomeBackendMode): ManageSection? =
    when (backendMode) {
        HomeBackendMode.AppLocal -> when (id) {
            "logs", ManageSection.RuntimeLog.id -> ManageSection.RuntimeLog
            ManageSection.Diagnostics.id -> ManageSection.Diagnostics
            else -> null
        }
        // Any section whose id matches is returned first. Only when no entry matches is the
        // runtime log id sent to the shell logs section.
        HomeBackendMode.OpenClaw -> ManageSection.entries.firstOrNull { it.id == id }
            ?: if (id == ManageSection.RuntimeLog.id) ManageSection.ShellLogs else null
    }

@Composable
fun ManageScreen(
    runtimeClient: RuntimeClient,
    selectedBackend: HomeBackendMode,
    backendSwitchingEnabled: Boolean,
    checks: List<RuntimeHealthCheck>,
    gatewayLog: RuntimeLogResult,
    setupRunState: SetupRunUiState,
    initialLogTab: Int,
    initialSection: String,
    navigationToken: Int,
    shellOutput: String,
    shellDraft: String,
    shellCwd: String?,
    shellStatus: String,
    isShellBusy: Boolean,
    contentPadding: PaddingValues,
    onRefreshGatewayLog: () -> Unit,
    onShellDraftChanged: (String) -> Unit,
    onSendShellInput: (String) -> Unit,
    onResetShellSession: () -> Unit,
    onShellFocusChanged: (Boolean) -> Unit,
) {
    // Null means the landing list is shown. The value is saveable, so the open section survives
    // configuration changes.
    var selectedSection by rememberSaveable { mutableStateOf<ManageSection?>(null) }
    // Records the last navigation token applied, so each request takes effect once. Without it, a
    // recreated screen or a rerun effect would replay the request and undo the user's own
    // navigation.
    var lastAppliedNavigationToken by rememberSaveable { mutableIntStateOf(0) }
    // The log tab that the last request asked for; a section opened from the list starts at 0.
    var requestedLogTab by rememberSaveable { mutableIntStateOf(0) }
    val sections = manageSectionsFor(selectedBackend)
    // Backend names appear in titles when the user can switch backends or when OpenClaw is active.
    // App-local mode with switching off uses the generic wording.
    val showBackendLabels = backendSwitchingEnabled || selectedBackend == HomeBackendMode.OpenClaw

    // Token 0 means no request. Example: when the token goes from 2 to 3, the request is applied
    // and 3 is stored. A later backend change with the token still at 3 changes nothing here.
    LaunchedEffect(navigationToken, selectedBackend) {
        if (navigationToken > 0 && navigationToken != lastAppliedNavigationToken) {
            lastAppliedNavigationToken = navigationToken
            selectedSection = resolveManageSection(initialSection, selectedBackend)
            requestedLogTab = initialLogTab
        }
    }
    // If the backend changes and the open section is not offered by the new one, the view goes
    // back to the list. It also tells the parent that the shell field no longer has focus.
    LaunchedEffect(selectedBackend) {
        if (selectedSection != null && selectedSection !in sections) {
            selectedSection = null
            onShellFocusChanged(false)
        }
    }

    // Back is caught only while a section is open. On the landing list it passes to outer
    // handlers.
    BackHandler(enabled = selectedSection != null) {
        selectedSection = null
        onShellFocusChanged(false)
    }

    when (selectedSection) {
        // Opening a section from the list drops any tab left from an earlier request. For the two
        // log sections it also refreshes the log, so they open on current output rather than an
        // old result.
        null -> ManageLandingScreen(
            mode = selectedBackend,
            showBackendLabels = showBackendLabels,
            sections = sections,
            contentPadding = contentPadding,
            onOpenSection = {
                selectedSection = it
                requestedLogTab = 0
                if (it == ManageSection.RuntimeLog || it == ManageSection.ShellLogs) onRefreshGatewayLog()
            },
        )
        // The built-in runtime log opens with a single tab, and the setup and shell tools are left
        // out, unless a request asks for the setup output, which shows whichever backend is active.
        ManageSection.RuntimeLog -> LogsScreen(
            gatewayLog = gatewayLog,
            setupRunState = setupRunState,
            initialTab = requestedLogTab,
            navigationToken = navigationToken,
            shellOutput = shellOutput,
            shellDraft = shellDraft,
            shellCwd = shellCwd,
            shellStatus = shellStatus,
            isShellBusy = isShellBusy,
            includeShellTools = requestedLogTab > 0,
            contentPadding = contentPadding,
            onRefreshGatewayLog = onRefreshGatewayLog,
            onShellDraftChanged = onShellDraftChanged,
            onSendShellInput = onSendShellInput,
            onResetShellSession = onResetShellSession,
            onShellFocusChanged = onShellFocusChanged,
            onBack = {
                selectedSection = null
                onShellFocusChanged(false)
            },
        )
        // Unlike RuntimeLog, this section passes the latest request's initialLogTab. It keeps the
        // default full tab set of runtime log, setup and shell.
        ManageSection.ShellLogs -> LogsScreen(
            gatewayLog = gatewayLog,
            setupRunState = setupRunState,
            initialTab = initialLogTab,
            navigationToken = navigationToken,
            shellOutput = shellOutput,
            shellDraft = shellDraft,
            shellCwd = shellCwd,
            shellStatus = shellStatus,
            isShellBusy = isShellBusy,
            contentPadding = contentPadding,
            onRefreshGatewayLog = onRefreshGatewayLog,
            onShellDraftChanged = onShellDraftChanged,
            onSendShellInput = onSendShellInput,
            onResetShellSession = onResetShellSession,
            onShellFocusChanged = onShellFocusChanged,
            onBack = {
                selectedSection = null
                onShellFocusChanged(false)
            },
        )
        // Going back from diagnostics only clears the section, because this screen has no shell
        // field.
        ManageSection.Diagnostics -> DiagnosticsScreen(
            checks = checks,
            mode = selectedBackend,
            showBackendLabels = showBackendLabels,
            contentPadding = contentPadding,
            onBack = { selectedSection = null },
        )
    }
}

/**
 * Shows a header whose title and subtitle depend on the backend and on labelling, then one card
 * per section in list order.
 */
@Composable
private fun ManageLandingScreen(
    mode: HomeBackendMode,
    showBackendLabels: Boolean,
    sections: List<ManageSection>,
    contentPadding: PaddingValues,
    onOpenSection: (ManageSection) -> Unit,
) {
    // contentPadding is applied outside verticalScroll so the scroll area stays clear of insets.
    // The inner 16/14 dp padding sits inside the scroll and moves with the cards.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenHeader(
            when {
                !showBackendLabels -> "Runtime Tools"
                // Reached only for OpenClaw, because labels are always on in that mode. AppLocal
                // with labels falls through to the built-in title.
                mode == HomeBackendMode.OpenClaw -> "Shell Runtime Tools"
                else -> "Built-in Runtime Tools"
            },
            when (mode) {
                HomeBackendMode.AppLocal -> "Runtime log and diagnostics for DalraVex."
                HomeBackendMode.OpenClaw -> "OpenClaw logs, setup output, Termux shell, and diagnostics."
            },
        )
        for (section in sections) {
            ManageEntryCard(section = section, onOpen = { onOpenSection(section) })
        }
    }
}

@Composable
private fun ManageEntryCard(
    section: ManageSection,
    onOpen: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the text whatever width the Open button leaves. Long subtitles then
            // wrap instead of pushing the button off the card.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(section.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    section.subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Button(onClick = onOpen) {
                Text("Open")
            }
        }
    }
}

/**
 * Shows a back link, a header, then one card per health check in the given order. An empty list
 * shows a hint card instead.
 */
@Composable
private fun DiagnosticsScreen(
    checks: List<RuntimeHealthCheck>,
    mode: HomeBackendMode,
    showBackendLabels: Boolean,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TextButton(onClick = onBack) {
            Text("< Manage")
        }
        ScreenHeader(
            "Diagnostics",
            when (mode) {
                HomeBackendMode.AppLocal ->
                    if (showBackendLabels) {
                        "App runtime status, permissions, and optional capability layers."
                    } else {
                        "Runtime status, permissions, and optional capability layers."
                    }
                HomeBackendMode.OpenClaw -> "Shell runtime, ADB, and Termux status details."
            },
        )
        // An empty list means no checks have run yet, so the hint tells the user where to refresh
        // status.
        if (checks.isEmpty()) {
            ManageInfoCard(
                "No health checks yet",
                "Open Home and refresh runtime status.",
            )
        } else {
            checks.forEach { check ->
                DiagnosticCheckCard(check)
            }
        }
    }
}

/**
 * Shows one check as a colored dot, its label, the raw name of its state and, if present, its
 * detail text.
 */
@Composable
private fun DiagnosticCheckCard(check: RuntimeHealthCheck) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HealthDot(check.state)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(check.label, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                // The state's enum name is shown as is, for example Online or Degraded.
                Text(
                    check.state.name,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A detail that is null, empty or only whitespace adds no line.
                check.detail?.takeIf { it.isNotBlank() }?.let { detail ->
                    Text(
                        detail,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Maps a check state to a small round dot. Online and Degraded use fixed colors, while Offline and
 * Unknown take theme colors and so follow the theme.
 */
@Composable
private fun HealthDot(state: RuntimeHealthCheckState) {
    val color = when (state) {
        RuntimeHealthCheckState.Online -> Color(0xFF1F7A5C)
        RuntimeHealthCheckState.Degraded -> Color(0xFFB7791F)
        RuntimeHealthCheckState.Offline -> MaterialTheme.colorScheme.error
        RuntimeHealthCheckState.Unknown -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The row aligns its children to the top, so the 4 dp top padding lowers the dot next to the
    // label's first line.
    Box(
        modifier = Modifier
            .padding(top = 4.dp)
            .size(10.dp)
            .clip(CircleShape)
            .background(color),
    )
}

/**
 * Shows the runtime log, the setup output and an interactive shell as tabs, or only the runtime
 * log when includeShellTools is false. The subtitle, footer and body text are all worked out from
 * the current tab on each recomposition.
 */
@Composable
fun LogsScreen(
    gatewayLog: RuntimeLogResult,
    setupRunState: SetupRunUiState,
    initialTab: Int,
    navigationToken: Int,
    shellOutput: String,
    shellDraft: String,
    shellCwd: String?,
    shellStatus: String,
    isShellBusy: Boolean,
    includeShellTools: Boolean = true,
    contentPadding: PaddingValues,
    onRefreshGatewayLog: () -> Unit,
    onShellDraftChanged: (String) -> Unit,
    onSendShellInput: (String) -> Unit,
    onResetShellSession: () -> Unit,
    onShellFocusChanged: (Boolean) -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // Holds the user's tab choice. It can point past the tab list once includeShellTools turns
    // false, so reads go through safeTab.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // Kept apart from ManageScreen's record. This state starts at 0 each time LogsScreen enters
    // composition, so on entry a positive token applies initialTab here once. For RuntimeLog
    // opened from the list, that tab is 0.
    var lastAppliedNavigationToken by rememberSaveable { mutableIntStateOf(0) }
    val tabs = if (includeShellTools) {
        listOf(TAB_RUNTIME_LOG, TAB_SETUP, TAB_SHELL)
    } else {
        listOf(TAB_RUNTIME_LOG)
    }

    // The request tab is clamped to the tabs that exist. Example: initialTab 5 with three tabs
    // becomes 2, the shell tab, and with a single tab any value becomes 0.
    LaunchedEffect(navigationToken, includeShellTools) {
        if (navigationToken > 0 && navigationToken != lastAppliedNavigationToken) {
            lastAppliedNavigationToken = navigationToken
            selectedTab = initialTab.coerceIn(tabs.indices)
        }
    }

    // Clamped again when read. Example: selectedTab 2 with only one tab gives 0, so tabs[safeTab]
    // never goes out of range.
    val safeTab = selectedTab.coerceIn(tabs.indices)
    val currentTab = tabs[safeTab]
    val tabSubtitle = when (currentTab) {
        // When the log does not exist, its message takes the subtitle's place.
        TAB_RUNTIME_LOG -> if (gatewayLog.exists) {
            if (gatewayLog.truncated) "Latest runtime output, trimmed for display" else "Latest runtime output"
        } else {
            gatewayLog.message
        }
        TAB_SETUP -> "Setup output and install progress"
        else -> "Termux command terminal"
    }
    val statusFooter = when (currentTab) {
        // Each footer has a fallback: the runtime log shows a fixed label with no time, setup
        // shows whether it is running, and the shell shows the working directory or, if that is
        // null, the shell status.
        TAB_RUNTIME_LOG -> gatewayLog.updatedAt?.let { "Updated ${formatClockTime(it)}" } ?: "Runtime output"
        TAB_SETUP -> setupRunState.updatedAt?.let { "Updated ${formatClockTime(it)}" }
            ?: if (setupRunState.isBusy) "Setup is running" else "Setup output"
        else -> shellCwd ?: shellStatus
    }
    val rawTerminalText = when (currentTab) {
        // Blank log text falls back to the log's message, so the panel never shows nothing.
        TAB_RUNTIME_LOG -> gatewayLog.text.ifBlank { gatewayLog.message }
        // The placeholder is picked before trimming. Only setup output is trimmed; the runtime log
        // and shell output are shown whole.
        TAB_SETUP -> setupRunState.commandOutput.ifBlank { "Setup has not produced terminal output yet." }
            .takeLast(MAX_TERMINAL_LOG_CHARS)
        else -> shellOutput.ifBlank { "No shell commands yet." }
    }
    val density = LocalDensity.current
    val imeBottom = WindowInsets.ime.getBottom(density)
    val navigationBottom = WindowInsets.navigationBars.getBottom(density)
    // Lifts the content above the keyboard. The navigation bar height is taken off and negative
    // values are clamped, so only the part of the keyboard above the bar is added. Example:
    // keyboard 900 px and bar 120 px gives 780 px, and a hidden keyboard gives 0 − 120, clamped to
    // 0.
    val keyboardInset = (imeBottom - navigationBottom)
        .coerceAtLeast(0)
        .let { with(density) { it.toDp() } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(contentPadding)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .padding(bottom = keyboardInset),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The back link shows only when a caller passes onBack. System back is handled by
        // ManageScreen.
        onBack?.let { handleBack ->
            TextButton(onClick = handleBack) {
                Text("< Manage")
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            PageTitle(currentTab)
            PageSubtitle(
                text = tabSubtitle,
                modifier = Modifier.fillMaxWidth(),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = statusFooter,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // With only the runtime log tab there is nothing to switch between, so the tab row is left
        // out.
        if (tabs.size > 1) {
            PrimaryTabRow(selectedTabIndex = safeTab) {
                tabs.forEachIndexed { index, title ->
                    Tab(
                        selected = safeTab == index,
                        onClick = {
                            selectedTab = index
                            if (title == TAB_RUNTIME_LOG) {
                                // Choosing the runtime log tab fetches fresh output. The other
                                // tabs show state that was already passed in.
                                onRefreshGatewayLog()
                            }
                        },
                        text = { Text(title) },
                    )
                }
            }
        }

        if (currentTab == TAB_SETUP) {
            SetupRunBanner(setupRunState)
        }
        // The shell tab gets an interactive terminal, while the other tabs show read-only text.
        // Either way the body takes the remaining height through weight.
        if (currentTab == TAB_SHELL) {
            ShellTerminal(
                output = rawTerminalText,
                draft = shellDraft,
                status = shellStatus,
                isBusy = isShellBusy,
                onDraftChanged = onShellDraftChanged,
                onSend = onSendShellInput,
                onReset = onResetShellSession,
                onFocusChanged = onShellFocusChanged,
                modifier = Modifier.weight(1f),
            )
        } else {
            TerminalLogPanel(currentTab, rawTerminalText, null, true, Modifier.weight(1f))
        }
    }
}

/**
 * Picks the banner's colors and title from case-insensitive words in the status text. "not
 * reachable" also contains "reachable", so it sets both flags, and because hasError is checked
 * first that status gets error colors.
 */
@Composable
private fun SetupRunBanner(state: SetupRunUiState) {
    val status = state.statusText
    val hasError = status.containsAny("failed", "not reachable", "unable")
    // Completion counts only while setup is not running.
    val completed = !state.isBusy && status.containsAny("completed", "ready", "reachable")
    val container = when {
        hasError -> MaterialTheme.colorScheme.errorContainer
        completed -> MaterialTheme.colorScheme.primaryContainer
        // A running setup gets fixed colors rather than theme colors.
        state.isBusy -> Color(0xFFFFF2D2)
        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.48f)
    }
    val content = when {
        hasError -> MaterialTheme.colorScheme.onErrorContainer
        completed -> MaterialTheme.colorScheme.onPrimaryContainer
        state.isBusy -> Color(0xFF5A3700)
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = container),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Busy is checked first here, so a running setup keeps the running title even when its
            // status contains an error word, while the colors above already show the error.
            Text(
                text = when {
                    state.isBusy -> "Setup is running"
                    hasError -> "Setup needs attention"
                    completed -> "Setup finished"
                    else -> "Setup output"
                },
                style = MaterialTheme.typography.titleSmall,
                color = content,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = status,
                style = MaterialTheme.typography.bodyMedium,
                color = content,
            )
            // The progress bar and the advice text appear only while setup is running.
            if (state.isBusy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(
                    text = "Setup can take a long time on slower networks. If it appears stuck, close and reopen DalraVex; as a last resort, clear app data and run setup again.",
                    style = MaterialTheme.typography.bodySmall,
                    color = content,
                )
            }
        }
    }
}

/**
 * Builds the shell input row under the output: a text field that reports focus to the parent, plus
 * Reset and Send. A blank draft or a running command blocks sending in two places, the disabled
 * button and the guard in sendDraft for keyboard actions.
 */
@Composable
private fun ShellTerminal(
    output: String,
    draft: String,
    status: String,
    isBusy: Boolean,
    onDraftChanged: (String) -> Unit,
    onSend: (String) -> Unit,
    onReset: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TerminalLogPanel("Shell", output, null, true, Modifier.weight(1f))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clears focus, hides the keyboard and tells the parent focus is gone before the draft
            // is handed to onSend.
            val sendDraft = {
                if (draft.isNotBlank() && !isBusy) {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                    onFocusChanged(false)
                    onSend(draft)
                }
            }

            OutlinedTextField(
                value = draft,
                onValueChange = onDraftChanged,
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { onFocusChanged(it.isFocused) },
                label = { Text("Command") },
                placeholder = { Text(status) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(
                    onSend = { sendDraft() },
                    onDone = { sendDraft() },
                ),
            )

            // Reset is blocked only while a command runs; a blank draft does not affect it.
            OutlinedButton(
                onClick = onReset,
                enabled = !isBusy,
            ) {
                Text("Reset")
            }

            Button(
                onClick = sendDraft,
                enabled = draft.isNotBlank() && !isBusy,
            ) {
                // While a command runs the icon becomes a spinner. The button is disabled then, so
                // the spinner only shows progress.
                if (isBusy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                } else {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                }
                Text("Send", modifier = Modifier.padding(start = 6.dp))
            }
        }
    }
}

/**
 * Tab titles also serve as tab identities. The screen compares these strings to choose content,
 * and PageTitle shows the same string.
 */
private const val TAB_RUNTIME_LOG = "Runtime Log"
private const val TAB_SETUP = "Setup"
private const val TAB_SHELL = "Shell"

/**
 * Returns true if any needle appears in the string, ignoring case. With no needles it returns
 * false.
 */
private fun String.containsAny(vararg needles: String): Boolean =
    needles.any { needle -> contains(needle, ignoreCase = true) }
