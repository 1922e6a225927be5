/*
 * Renders a chat-style task console and drives runs through RuntimeClient: a prompt is submitted,
 * a user entry and a "Working..." assistant placeholder are appended, and the run's status is
 * polled with a growing delay until its state is terminal. The caller owns the transcript; every
 * change goes out through onEntriesChanged and comes back as entries. A second effect resumes
 * polling for assistant entries still marked Running while the screen is in the foreground. Both
 * paths share isSubmitting and isPolling, so one loop runs at a time and sending is blocked while
 * either flag is set. Private helpers pick display text, compute delays and rewrite single
 * entries.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.IntentSubmitResult
import ai.dalravex.companion.runtime.RunArtifact
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RunTokenUsage
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.RuntimeRunState
import ai.dalravex.companion.runtime.TaskInstructionDirective
import ai.dalravex.companion.runtime.isTerminal
import ai.dalravex.companion.ui.TaskSessionEntry
import ai.dalravex.companion.ui.TaskSessionRole
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry point of the console. Local state holds only the draft, attachments and the two busy
 * flags; the transcript is read from entries and every edit is reported through callbacks, so the
 * list shown depends on the caller passing the new list back.
 */
@Composable
fun TaskConsoleScreen(
    runtimeClient: RuntimeClient,
    backendLabel: String,
    backendDetail: String,
    showBackendLabel: Boolean,
    initialText: String,
    instructionPrefix: String,
    initialAttachments: List<IntentAttachment>,
    autoSubmitText: String,
    autoSubmitDisplayText: String,
    autoSubmitToken: Long,
    sessionId: String,
    entries: List<TaskSessionEntry>,
    sessions: List<ConversationSessionSummary>,
    recentSessionsMessage: String,
    isLoadingSessions: Boolean,
    showRecentList: Boolean,
    unreadSessionCounts: Map<String, Int>,
    pinnedSessionIds: Set<String>,
    showTokenUsage: Boolean,
    isVisibleInForeground: Boolean,
    contentPadding: PaddingValues,
    onDraftChanged: (String) -> Unit,
    onInstructionPrefixConsumed: () -> Unit,
    onAttachmentsChanged: (List<IntentAttachment>) -> Unit,
    onEntriesChanged: (List<TaskSessionEntry>) -> Unit,
    onOpenSession: (String, List<RunStatusResult>) -> Unit,
    onTogglePinnedSession: (String) -> Unit,
    onDeleteSession: (String) -> Unit,
    onRefreshSessions: () -> Unit,
    onRunStatusChanged: (RunStatusResult) -> Unit,
    onNewSession: () -> Unit,
    onShowRecent: () -> Unit,
    onComposerFocusChanged: (Boolean) -> Unit,
    onStartRuntime: () -> Unit,
    onOpenTerminal: () -> Unit,
    onOpenSetup: () -> Unit,
    onAutoSubmitConsumed: () -> Unit
) {
    // Seeded once from initialText; later changes to initialText are copied in by the effect keyed
    // on it further down.
    var draft by remember { mutableStateOf(initialText) }
    var attachments by remember { mutableStateOf(initialAttachments) }
    // Set only while submitIntent is in flight; isPolling covers the status loop that follows.
    // Together they gate sendPrompt, auto-submit, retry and the resume effect.
    var isSubmitting by remember { mutableStateOf(false) }
    var isPolling by remember { mutableStateOf(false) }
    // Keyed on sessionId, so switching sessions resets it and the first scroll into the new
    // transcript jumps instead of animating.
    var hasPositionedInitialScroll by remember(sessionId) { mutableStateOf(false) }

    // Read directly, not remembered, so the loops below start from the list of the composition
    // that launched them and then carry their own workingEntries copy.
    val currentEntries = entries
    // The rememberUpdatedState wrappers let long-running coroutines call the newest callbacks and
    // read the newest foreground flag without restarting when the caller passes new lambdas.
    val currentOnEntriesChanged by rememberUpdatedState(onEntriesChanged)
    val currentOnRefreshSessions by rememberUpdatedState(onRefreshSessions)
    val currentOnRunStatusChanged by rememberUpdatedState(onRunStatusChanged)
    val currentIsVisibleInForeground by rememberUpdatedState(isVisibleInForeground)
    val currentInstructionPrefix by rememberUpdatedState(instructionPrefix)
    val currentOnInstructionPrefixConsumed by rememberUpdatedState(onInstructionPrefixConsumed)
    // An empty transcript has lastIndex -1, so the start index is clamped to 0; otherwise the list
    // opens at its last entry.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = currentEntries.lastIndex.coerceAtLeast(0))
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Bottom padding for the keyboard: the navigation bar height is subtracted and negatives
    // clamped, e.g. an IME inset of 900 px over a 48 px bar gives 852 px, converted to dp; with
    // the keyboard closed this is 0.
    val imeBottomDp = with(density) {
        val imeBottom = WindowInsets.ime.getBottom(this)
        val navigationBottom = WindowInsets.navigationBars.getBottom(this)
        (imeBottom - navigationBottom).coerceAtLeast(0).toDp()
    }
    // Title comes from the matching session summary, else the first user entry's text, else an
    // empty string.
    val activeTitle = sessions.firstOrNull { it.sessionId == sessionId }?.title
        ?: entries.firstOrNull { it.role == TaskSessionRole.User }?.text
        ?: ""

    // Appends the user entry, submits, then polls the run until it is terminal, the screen leaves
    // the foreground, or the coroutine is cancelled. displayText is what the transcript shows,
    // which can differ from the text sent to the runtime.
    fun submitPrompt(
        submitText: String,
        submitAttachments: List<IntentAttachment> = emptyList(),
        displayText: String = submitText
    ) {
        // A blank text with attachments is replaced by a fixed request so an image-only send still
        // has text; blank with no attachments stays blank and is rejected next.
        val actionText = submitText.ifBlank {
            if (submitAttachments.isNotEmpty()) "Please inspect the attached image." else ""
        }
        // Rejects the call while either loop is active, so a second prompt never starts polling
        // alongside the first.
        if (actionText.isBlank() || isSubmitting || isPolling) return

        val trimmed = actionText
        val visibleUserText = displayText.ifBlank { trimmed }
        focusManager.clearFocus()
        keyboardController?.hide()
        // Both the user entry and the assistant placeholder derive their ids from this one
        // timestamp, giving "local-<ms>-user" and "local-<ms>-assistant"; the placeholder id is
        // what later status updates target.
        val userEntryId = "local-${System.currentTimeMillis()}"
        val sentEntries = currentEntries + TaskSessionEntry(
            id = "$userEntryId-user",
            role = TaskSessionRole.User,
            text = visibleUserText,
            createdAt = System.currentTimeMillis(),
            attachments = submitAttachments
        )
        var workingEntries = sentEntries
        // The user entry is published before the network call, so it appears even if submission
        // fails.
        currentOnEntriesChanged(workingEntries)

        scope.launch {
            isSubmitting = true
            // Any failure other than cancellation becomes a failed result carrying the error
            // message; cancellation is rethrown so the coroutine still stops.
            val direct = runCatching {
                runtimeClient.submitIntent(
                    text = trimmed,
                    sessionId = sessionId,
                    attachments = submitAttachments
                )
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                IntentSubmitResult(
                    success = false,
                    message = error.message ?: "Unable to submit intent."
                )
            }
            isSubmitting = false

            // A success flag without a run id is handled like a failure: an assistant entry in the
            // Failed state is appended, which gives that reply a retry action in the list below.
            if (!direct.success || direct.runId.isNullOrBlank()) {
                workingEntries = workingEntries + TaskSessionEntry(
                    id = "error-${System.currentTimeMillis()}",
                    role = TaskSessionRole.Assistant,
                    text = direct.message,
                    createdAt = System.currentTimeMillis(),
                    state = RuntimeRunState.Failed
                )
                currentOnEntriesChanged(workingEntries)
                currentOnRefreshSessions()
                return@launch
            }

            val runId = direct.runId
            val assistantPlaceholderId = "$userEntryId-assistant"
            // Stamp used to drop statuses older than this submission, which can still describe an
            // earlier run state.
            val startedAtMs = System.currentTimeMillis()
            workingEntries = workingEntries + TaskSessionEntry(
                id = assistantPlaceholderId,
                role = TaskSessionRole.Assistant,
                text = "Working...",
                createdAt = startedAtMs,
                runId = runId,
                state = RuntimeRunState.Running
            )
            currentOnEntriesChanged(workingEntries)

            // isPolling is set before the loop and cleared in the finally block, so a cancelled or
            // failed poll never leaves sending disabled.
            isPolling = true
            // Counts consecutive polls without a status; any status resets it to 0.
            var missingStatus = 0
            try {
                var pollAttempt = 0
                while (true) {
                    // Leaving the foreground ends this loop with the placeholder still Running, so
                    // the resume effect below takes over once the screen is visible again.
                    if (!currentIsVisibleInForeground) break
                    if (pollAttempt > 0) {
                        // Attempt 0 polls at once; after that the delay grows, e.g. attempts 1 to
                        // 9 wait 750 ms, 10 to 119 wait 1 s, from 120 on 2.5 s.
                        delay(taskPollDelayMs(pollAttempt))
                    }
                    // A thrown error counts as no status, like a null result.
                    val status = runCatching { runtimeClient.getRunStatus(runId) }.getOrNull()
                    if (status == null) {
                        missingStatus += 1
                        // After 12 consecutive misses the placeholder shows the delay notice but
                        // stays Running and polling goes on; the count is not reset, so each
                        // further miss rewrites the same notice.
                        if (missingStatus >= TASK_POLL_MISSING_STATUS_LIMIT) {
                            workingEntries = replaceAssistantEntry(
                                list = workingEntries,
                                entryId = assistantPlaceholderId,
                                text = TASK_STATUS_UNAVAILABLE_TEXT,
                                state = RuntimeRunState.Running,
                                runtimeMs = null,
                                tokenUsage = null,
                                artifact = null
                            )
                            currentOnEntriesChanged(workingEntries)
                        }
                        pollAttempt += 1
                        continue
                    }
                    missingStatus = 0
                    // A status from before this submission belongs to an earlier run state.
                    if (status.isOlderThan(startedAtMs)) {
                        // The stale status is not shown; the placeholder keeps its waiting text
                        // and switches to the long-running note once 120 attempts are reached.
                        workingEntries = replaceAssistantEntry(
                            list = workingEntries,
                            entryId = assistantPlaceholderId,
                            text = if (pollAttempt >= TASK_POLL_STILL_WORKING_ATTEMPT) {
                                TASK_STILL_WORKING_TEXT
                            } else {
                                "Working..."
                            },
                            state = RuntimeRunState.Running,
                            runtimeMs = null,
                            tokenUsage = null,
                            artifact = null
                        )
                        currentOnEntriesChanged(workingEntries)
                        pollAttempt += 1
                        continue
                    }
                    // A terminal state is reported to the caller, written into the placeholder
                    // with runtime, token usage and artifact, and the session list is refreshed
                    // before the loop ends.
                    if (status.state.isTerminal()) {
                        currentOnRunStatusChanged(status)
                        workingEntries = replaceAssistantEntry(
                            list = workingEntries,
                            entryId = assistantPlaceholderId,
                            text = status.toTerminalDisplayText(),
                            state = status.state,
                            runtimeMs = status.runtimeMs,
                            tokenUsage = status.tokenUsage,
                            artifact = status.artifact
                        )
                        currentOnEntriesChanged(workingEntries)
                        currentOnRefreshSessions()
                        break
                    }
                    // Non-terminal status: the placeholder takes the running text and metrics and
                    // keeps its id, so later polls keep updating the same entry.
                    workingEntries = replaceAssistantEntry(
                        list = workingEntries,
                        entryId = assistantPlaceholderId,
                        text = status.toRunningDisplayText(longRunning = pollAttempt >= TASK_POLL_STILL_WORKING_ATTEMPT),
                        state = status.state,
                        runtimeMs = status.runtimeMs,
                        tokenUsage = status.tokenUsage,
                        artifact = status.artifact
                    )
                    currentOnEntriesChanged(workingEntries)
                    pollAttempt += 1
                }
            } finally {
                isPolling = false
            }
        }
    }

    // Runs once per token value; 0 means no request. The draft and attachments are cleared and the
    // consumed callback fires before submitting, so a recomposition with the same token does not
    // resend. The current attachments go with the request, and the instruction prefix is not
    // applied.
    LaunchedEffect(autoSubmitToken) {
        val actionText = autoSubmitText.takeIf { it.isNotBlank() }
        // If a loop is busy, the request is dropped without calling onAutoSubmitConsumed.
        if (autoSubmitToken != 0L && actionText != null && !isSubmitting && !isPolling) {
            val submittedAttachments = attachments
            draft = ""
            attachments = emptyList()
            onDraftChanged("")
            onAttachmentsChanged(emptyList())
            onAutoSubmitConsumed()
            submitPrompt(actionText, submittedAttachments, autoSubmitDisplayText)
        }
    }

    // Composer send path: the trimmed draft plus attachments is sent, with the instruction prefix
    // folded into the submitted text by TaskInstructionDirective while the transcript shows only
    // the typed text.
    fun sendPrompt() {
        val text = draft.trim()
        val attachmentsToSend = attachments
        // Needs text or at least one attachment; an attachment-only send reaches submitPrompt with
        // blank text and gets the fixed image request.
        if ((text.isBlank() && attachmentsToSend.isEmpty()) || isSubmitting || isPolling) return

        draft = ""
        attachments = emptyList()
        onDraftChanged("")
        // The prefix is marked consumed before the submission, so it is applied to only this one
        // prompt.
        currentOnInstructionPrefixConsumed()
        onAttachmentsChanged(emptyList())
        submitPrompt(
            submitText = TaskInstructionDirective.compose(
                prefix = currentInstructionPrefix,
                displayText = text
            ),
            submitAttachments = attachmentsToSend,
            displayText = text
        )
    }

    // Copies a new initialText into the draft, overwriting whatever the user typed locally.
    LaunchedEffect(initialText) {
        if (initialText != draft) {
            draft = initialText
        }
    }

    // Keyed on the joined attachment ids, so a new list with the same ids does not restart the
    // effect.
    LaunchedEffect(initialAttachments.joinToString(separator = "|") { it.id }) {
        if (initialAttachments != attachments) {
            attachments = initialAttachments
        }
    }

    // Restarts when the session, entry count or last entry id changes, i.e. on appends and
    // replaced tails but not on in-place text updates. The first scroll per session jumps; later
    // ones animate.
    LaunchedEffect(sessionId, entries.size, entries.lastOrNull()?.id) {
        if (entries.isNotEmpty()) {
            if (hasPositionedInitialScroll) {
                listState.animateScrollToItem(entries.lastIndex)
            } else {
                listState.scrollToItem(entries.lastIndex)
                hasPositionedInitialScroll = true
            }
        }
    }

    // Keeps polling runs that are still active in the transcript.
    LaunchedEffect(sessionId, isVisibleInForeground, activeRunIds(currentEntries).joinToString(separator = "|")) {
        // Active runs are recomputed inside the effect because the key holds only the joined
        // string.
        val activeIds = activeRunIds(currentEntries)
        // Skips when hidden, when nothing is active, or when a submission loop already polls;
        // adding a placeholder changes the key and restarts this effect, but it then returns here
        // because isPolling is set.
        if (!isVisibleInForeground || activeIds.isEmpty() || isSubmitting || isPolling) return@LaunchedEffect

        isPolling = true
        try {
            val currentRunIds = activeIds.toMutableList()
            // Per-run miss counters; a run drops out of the map once any status arrives for it.
            var missingCounts = currentRunIds.associateWith { 0 }.toMutableMap()
            var pollAttempt = 0
            var workingEntries = currentEntries
            // Each pass polls every remaining run in order, then publishes one updated list; a run
            // stays in the next pass until its status is terminal. Misses keep a run in the set,
            // so the loop ends only when all runs are terminal or the coroutine is cancelled.
            while (currentRunIds.isNotEmpty()) {
                if (pollAttempt > 0) {
                    delay(taskPollDelayMs(pollAttempt))
                }
                val nextRunIds = mutableListOf<String>()
                var resolvedAnyRun = false
                currentRunIds.forEach { runId ->
                    val status = runCatching { runtimeClient.getRunStatus(runId) }.getOrNull()
                    if (status == null) {
                        val missingCount = (missingCounts[runId] ?: 0) + 1
                        // At the limit the count is not stored, so the stored value stays at 11
                        // and every later miss rewrites the delay notice again.
                        if (missingCount >= TASK_POLL_MISSING_STATUS_LIMIT) {
                            workingEntries = replaceActiveAssistantEntry(
                                list = workingEntries,
                                runId = runId,
                                text = TASK_STATUS_UNAVAILABLE_TEXT,
                                state = RuntimeRunState.Running,
                                runtimeMs = null,
                                tokenUsage = null,
                                artifact = null
                            )
                        } else {
                            missingCounts[runId] = missingCount
                        }
                        nextRunIds += runId
                    } else {
                        missingCounts.remove(runId)
                        if (status.state.isTerminal()) {
                            currentOnRunStatusChanged(status)
                            resolvedAnyRun = true
                        } else {
                            nextRunIds += runId
                        }
                        // Only entries still Running for this run id are rewritten; the terminal
                        // text is written once, after which the entry is no longer active.
                        workingEntries = replaceActiveAssistantEntry(
                            list = workingEntries,
                            runId = runId,
                            text = if (status.state.isTerminal()) {
                                status.toTerminalDisplayText()
                            } else {
                                status.toRunningDisplayText(longRunning = pollAttempt >= TASK_POLL_STILL_WORKING_ATTEMPT)
                            },
                            state = status.state,
                            runtimeMs = status.runtimeMs,
                            tokenUsage = status.tokenUsage,
                            artifact = status.artifact
                        )
                    }
                }
                currentOnEntriesChanged(workingEntries)
                // The session list is refreshed once per pass, however many runs finished in it.
                if (resolvedAnyRun) {
                    currentOnRefreshSessions()
                }
                // The run set is rebuilt in place for the next pass; pollAttempt is shared by all
                // runs, so the long-running text starts for all of them at the same pass.
                currentRunIds.clear()
                currentRunIds += nextRunIds
                pollAttempt += 1
            }
        } finally {
            isPolling = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(contentPadding)
            .padding(bottom = imeBottomDp)
    ) {
        ChatHeader(
            title = activeTitle,
            backendLabel = backendLabel,
            backendDetail = backendDetail,
            showBackendLabel = showBackendLabel,
            isSending = isSubmitting || isPolling,
            hasTranscript = currentEntries.isNotEmpty() || !showRecentList,
            showEmptyTitle = currentEntries.isEmpty() && !showRecentList,
            isPinned = sessionId in pinnedSessionIds,
            onNewSession = {
                draft = ""
                onDraftChanged("")
                onShowRecent()
                onComposerFocusChanged(false)
                focusManager.clearFocus()
                keyboardController?.hide()
            },
            onTogglePinned = { onTogglePinnedSession(sessionId) },
            onDeleteSession = {
                draft = ""
                attachments = emptyList()
                onDraftChanged("")
                onAttachmentsChanged(emptyList())
                onDeleteSession(sessionId)
                onShowRecent()
                onComposerFocusChanged(false)
                focusManager.clearFocus()
                keyboardController?.hide()
            }
        )

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The empty state is shown only with no entries; its recent-sessions list is hidden as
            // soon as the user has typed or attached something.
            if (currentEntries.isEmpty()) {
                item {
                    EmptyChatState(
                        sessions = sessions,
                        statusMessage = recentSessionsMessage,
                        showRecentSessions = showRecentList && draft.isBlank() && attachments.isEmpty(),
                        unreadSessionCounts = unreadSessionCounts,
                        pinnedSessionIds = pinnedSessionIds,
                        onOpenSession = { selectedSessionId, runs ->
                            onComposerFocusChanged(false)
                            focusManager.clearFocus()
                            keyboardController?.hide()
                            onOpenSession(selectedSessionId, runs)
                        },
                        onTogglePinnedSession = onTogglePinnedSession,
                        onDeleteSession = onDeleteSession,
                        onStartNewChat = {
                            draft = ""
                            onDraftChanged("")
                            onNewSession()
                            onComposerFocusChanged(false)
                            focusManager.clearFocus()
                            keyboardController?.hide()
                        }
                    )
                }
            }
            // Entry ids are the item keys, so they must be unique within the transcript; the
            // placeholder keeps its id across updates and keeps its list slot.
            items(currentEntries.size, key = { currentEntries[it].id }) { index ->
                val entry = currentEntries[index]
                // A failed assistant reply can be retried with the closest earlier user prompt.
                val retryPrompt = if (entry.role == TaskSessionRole.Assistant && entry.state == RuntimeRunState.Failed) {
                    // Retry resends the visible text of the nearest earlier user entry, without
                    // attachments or instruction prefix; if no user entry precedes the failed
                    // reply, no retry is offered.
                    currentEntries.take(index).lastOrNull { it.role == TaskSessionRole.User }?.text
                } else {
                    null
                }
                ChatBubble(
                    entry = entry,
                    retryActionText = retryPrompt,
                    retryEnabled = retryPrompt != null && !isSubmitting && !isPolling,
                    showTokenUsage = showTokenUsage,
                    onRetry = { prompt ->
                        submitPrompt(prompt)
                    },
                    onStartRuntime = onStartRuntime,
                    onOpenTerminal = onOpenTerminal,
                    onOpenSetup = onOpenSetup
                )
            }
        }
        // The composer is hidden only on an empty transcript with the recent list showing and
        // nothing typed or attached.
        if (currentEntries.isNotEmpty() || draft.isNotBlank() || attachments.isNotEmpty() || !showRecentList) {
            ChatComposer(
                draft = draft,
                attachments = attachments,
                isSending = isSubmitting || isPolling,
                onDraftChanged = {
                    draft = it
                    onDraftChanged(it)
                },
                onAttachmentRemoved = { attachment ->
                    attachments = attachments.filterNot { it.id == attachment.id }
                    onAttachmentsChanged(attachments)
                },
                onSend = { sendPrompt() },
                onFocusChanged = onComposerFocusChanged
            )
        }
    }

}

/**
 * Maps an attempt number to the wait before that poll: below 10 is fast, below 120 normal,
 * otherwise long. Attempt 0 is never delayed by the callers.
 */
internal fun taskPollDelayMs(attempt: Int): Long = when {
    attempt < TASK_POLL_FAST_ATTEMPTS -> TASK_POLL_FAST_DELAY_MS
    attempt < TASK_POLL_STILL_WORKING_ATTEMPT -> TASK_POLL_NORMAL_DELAY_MS
    else -> TASK_POLL_LONG_DELAY_MS
}

/**
 * Prefers the run's result, then its progress text; only without both does it use the long-running
 * note once 120 attempts have passed, or the state-based message.
 */
private fun RunStatusResult.toRunningDisplayText(longRunning: Boolean): String =
    result
        ?: progress?.toDisplayText()
        ?: if (longRunning) TASK_STILL_WORKING_TEXT else friendlyRunningMessage(state, message)

/**
 * A non-terminal state keeps its own message; only a blank one is replaced, with the placeholder's
 * "Working..." while Running and a waiting note while the state is not yet known.
 */
private fun friendlyRunningMessage(state: RuntimeRunState, message: String): String =
    message.takeIf { it.isNotBlank() } ?: when (state) {
        // Unknown gets its own waiting text; every other state with a blank message shows
        // "Working...".
        RuntimeRunState.Unknown -> "Waiting for status..."
        else -> "Working..."
    }

/**
 * An assistant entry whose run is still Running. Only these are polled again when the transcript
 * is shown, and only these are rewritten by run id.
 */
private fun TaskSessionEntry.isActiveRun(): Boolean =
    role == TaskSessionRole.Assistant && !runId.isNullOrBlank() && state == RuntimeRunState.Running

/**
 * Run ids of the active assistant entries, in transcript order, each once.
 */
private fun activeRunIds(entries: List<TaskSessionEntry>): List<String> =
    entries.filter { it.isActiveRun() }.mapNotNull { it.runId }.distinct()

/**
 * Writes a status into the assistant entry with this id. Other entries are returned unchanged.
 */
private fun replaceAssistantEntry(
    list: List<TaskSessionEntry>,
    entryId: String,
    text: String,
    state: RuntimeRunState,
    runtimeMs: Long?,
    tokenUsage: RunTokenUsage?,
    artifact: RunArtifact?
): List<TaskSessionEntry> = list.map { entry ->
    if (entry.id == entryId && entry.role == TaskSessionRole.Assistant) {
        // Matches by entry id and role, so a user entry sharing the id is never overwritten; all
        // listed fields are replaced, nulls included.
        entry.copy(text = text, state = state, runtimeMs = runtimeMs, tokenUsage = tokenUsage, artifact = artifact)
    } else {
        entry
    }
}

/**
 * Writes a status into the still-active assistant entry of this run. An entry that already holds
 * a terminal state is left as it is.
 */
private fun replaceActiveAssistantEntry(
    list: List<TaskSessionEntry>,
    runId: String,
    text: String,
    state: RuntimeRunState,
    runtimeMs: Long?,
    tokenUsage: RunTokenUsage?,
    artifact: RunArtifact?
): List<TaskSessionEntry> = list.map { entry ->
    if (entry.runId == runId && entry.isActiveRun()) {
        entry.copy(text = text, state = state, runtimeMs = runtimeMs, tokenUsage = tokenUsage, artifact = artifact)
    } else {
        entry
    }
}

/**
 * Delay in ms for attempts 1 to 9.
 */
private const val TASK_POLL_FAST_DELAY_MS = 750L
private const val TASK_POLL_NORMAL_DELAY_MS = 1_000L
/**
 * Delay in ms from attempt 120 on.
 */
private const val TASK_POLL_LONG_DELAY_MS = 2_500L
private const val TASK_POLL_FAST_ATTEMPTS = 10
/**
 * Attempt at which waiting texts switch to the still-working note and delays become long; reached
 * after about 117 s of waiting (9 × 750 ms + 110 × 1 s), not counting request time.
 */
private const val TASK_POLL_STILL_WORKING_ATTEMPT = 120
/**
 * Consecutive polls without a status before the placeholder shows the delay notice.
 */
private const val TASK_POLL_MISSING_STATUS_LIMIT = 12
private const val TASK_STATUS_UNAVAILABLE_TEXT =
    "Status updates are delayed."
private const val TASK_STILL_WORKING_TEXT =
    "Still working. You can leave and come back later."
