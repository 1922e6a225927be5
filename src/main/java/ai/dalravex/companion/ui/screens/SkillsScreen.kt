/*
 * Compose screen for a skill library: it lists the skills a RuntimeClient reports, opens one
 * skill's detail, and runs the actions on it, such as shared imports, draft review and delete,
 * improvement from past runs, demo recording, sharing and file export. All state lives in remember
 * and rememberSaveable holders created in SkillsScreen, and the top-level action functions below
 * receive those holders and write their results back into them, mostly from coroutines launched on
 * the screen's scope. Skill lists flow from the runtime client through SkillSummaryStore into the
 * skills state, and a selected skill's detail flows through loadSkillDetail into selectedSkill and
 * the in-memory detail cache. When a skill id is selected the screen composes only the detail view
 * and returns, so the list is built only while nothing is selected. Many actions that change a
 * skill end by calling loadSkills again so the list and the reported skill count catch up.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.accessibility.DalraVexAccessibilityService
import ai.dalravex.companion.runtime.NostrContact
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillImportRecord
import ai.dalravex.companion.runtime.SkillRunStatus
import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.runtime.SkillStatus
import ai.dalravex.companion.runtime.SkillSummary
import ai.dalravex.companion.runtime.local.DemoSkillDraftRefiner
import ai.dalravex.companion.runtime.local.DemoTraceRecorder
import ai.dalravex.companion.runtime.local.DemoTraceSnapshot
import ai.dalravex.companion.runtime.local.LocalSkillRegistry
import ai.dalravex.companion.runtime.toDetail
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Entry composable. backendKey names the active backend, and only "app-local" enables draft
 * management, improvement, review and demo recording. The two token parameters act as triggers: a
 * positive importReviewToken reloads imports for review, and each new positive resetToken clears
 * the selected skill once.
 */
@Composable
fun SkillsScreen(
    runtimeClient: RuntimeClient,
    backendKey: String,
    contentPadding: PaddingValues,
    importReviewToken: Int = 0,
    resetToken: Int = 0,
    onSkillCountChanged: (Int) -> Unit = {},
    onSkillRunStarted: (SkillRunSummary) -> Unit = {},
    onSkillRunOpen: (SkillRunSummary) -> Unit = onSkillRunStarted,
    onOpenSocialConversation: (String) -> Unit = {},
    onUseSkillInChat: (String, String) -> Unit,
) {
    // Coroutines launched into this scope are cancelled when SkillsScreen leaves the composition;
    // the action functions below take this scope and launch their work into it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on context, so the store, the registry and the refiner are recreated only when the
    // Context instance changes.
    val skillSummaryStore = remember(context) { SkillSummaryStore(context) }
    val localSkillRegistry = remember(context) { LocalSkillRegistry(context) }
    val demoSkillDraftRefiner = remember(context) { DemoSkillDraftRefiner(context) }
    // Seed from the cached summaries so the list can show before the
    // refresh launched below has run.
    val skills = remember(backendKey) { mutableStateOf(skillSummaryStore.load(backendKey)) }
    // Filled once per backend by the backendKey effect; only contacts marked trusted are handed to
    // the detail view.
    val nostrContacts = remember { mutableStateOf<List<NostrContact>>(emptyList()) }
    // Holds a SkillLibraryFilter id string and, like the query and the selection, is saved across
    // recreation.
    val filterId = rememberSaveable { mutableStateOf(SkillLibraryFilter.All.id) }
    // The selected id is saveable but the detail below is not, so after recreation the id survives
    // without a detail and the effect keyed on both loads it again.
    val selectedSkillId = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedSkill = remember { mutableStateOf<SkillDetail?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val isDetailLoading = remember { mutableStateOf(false) }
    // Starts as a loading hint only when there is no cached list to show; otherwise the cached
    // list appears with no message.
    val message = remember {
        mutableStateOf(if (skills.value.isEmpty()) "Loading skills..." else "")
    }
    val runSummary = remember { mutableStateOf<SkillRunSummary?>(null) }
    val shareMessage = remember { mutableStateOf("") }
    val shareRecipient = rememberSaveable { mutableStateOf("") }
    val isSharing = remember { mutableStateOf(false) }
    val exportMessage = rememberSaveable { mutableStateOf("") }
    val exportMessageIsError = rememberSaveable { mutableStateOf(false) }
    val isExporting = remember { mutableStateOf(false) }
    val imports = remember { mutableStateOf<List<SkillImportRecord>>(emptyList()) }
    val importMessage = remember { mutableStateOf("") }
    val importMessageIsError = remember { mutableStateOf(false) }
    val isImportLoading = remember { mutableStateOf(false) }
    val reviewImportsRequested = rememberSaveable { mutableStateOf(false) }
    val isImportActionRunning = remember { mutableStateOf(false) }
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val systemSkillsExpanded = rememberSaveable { mutableStateOf(false) }
    // Remembers the last resetToken handled; it is saveable so a token applied before recreation
    // is not applied a second time.
    val lastAppliedResetToken = rememberSaveable { mutableIntStateOf(0) }

    // Demo recording state.
    val demoGoal = rememberSaveable { mutableStateOf("") }
    // The skill a demo recording targets.
    val demoTargetSkillId = rememberSaveable { mutableStateOf<String?>(null) }
    // DemoTraceRecorder is an object outside this screen, so this state is only a copy of its
    // snapshot; refreshDemoTrace and the demo actions re-read or replace it.
    val demoTrace = remember { mutableStateOf(DemoTraceRecorder.snapshot()) }
    val demoMessage = rememberSaveable { mutableStateOf("") }
    val demoMessageIsError = rememberSaveable { mutableStateOf(false) }
    val isDemoDrafting = remember { mutableStateOf(false) }

    val draftManagementMessage = rememberSaveable { mutableStateOf("") }
    val draftManagementMessageIsError = rememberSaveable { mutableStateOf(false) }
    val isDeletingDraft = remember { mutableStateOf(false) }
    // Draft skill waiting for the confirmation dialog; null hides the dialog.
    val pendingDeleteSkillId = rememberSaveable { mutableStateOf<String?>(null) }

    // Runs the person picked for improving the selected skill.
    val selectedImprovementRunIds = remember { mutableStateOf<List<String>>(emptyList()) }
    // Non-null while a generated improvement draft waits for Apply or Discard; the detail view
    // receives only whether it is set, plus the preview text.
    val pendingImprovementMarkdown = remember { mutableStateOf<String?>(null) }
    val pendingImprovementPreview = remember { mutableStateOf("") }
    val improvementMessage = rememberSaveable { mutableStateOf("") }
    val improvementMessageIsError = rememberSaveable { mutableStateOf(false) }
    val isImproving = remember { mutableStateOf(false) }

    // Example: token 2 arrives and clears the selection, then the activity is recreated with the
    // same token 2; lastAppliedResetToken is already 2, so nothing is cleared again. A token of 0,
    // the default, never clears.
    LaunchedEffect(resetToken) {
        if (resetToken > 0 && resetToken != lastAppliedResetToken.intValue) {
            lastAppliedResetToken.intValue = resetToken
            clearSelectedSkill(
                selectedSkillId,
                selectedSkill,
                runSummary,
                draftManagementMessage,
                draftManagementMessageIsError,
                selectedImprovementRunIds,
                pendingImprovementMarkdown,
                pendingImprovementPreview,
                improvementMessage,
                improvementMessageIsError,
            )
        }
    }

    // Loads the detail when an id is selected, the shown detail is for another id or none, and no
    // load is running. Once the launched coroutine runs, loadSkillDetail sets isDetailLoading and
    // usually a placeholder with the same id, and either one turns this condition false, so the
    // effect does not start a second load.
    LaunchedEffect(selectedSkillId.value, selectedSkill.value?.id, isDetailLoading.value) {
        val skillId = selectedSkillId.value
        if (skillId != null && selectedSkill.value?.id != skillId && !isDetailLoading.value) {
            loadSkillDetail(
                scope,
                selectedSkillId,
                runSummary,
                shareMessage,
                shareRecipient,
                skills,
                selectedSkill,
                isDetailLoading,
                runtimeClient,
                selectedImprovementRunIds,
                pendingImprovementMarkdown,
                pendingImprovementPreview,
                improvementMessage,
                improvementMessageIsError,
                exportMessage,
                exportMessageIsError,
                skillId,
            )
        }
    }

    // Runs on first composition and whenever backendKey changes: it drops any selection, re-reads
    // the demo trace, and reloads skills, imports and contacts for the new backend.
    LaunchedEffect(backendKey) {
        selectedSkillId.value = null
        selectedSkill.value = null
        runSummary.value = null
        refreshDemoTrace(demoTrace)
        // The last argument is showBusy, true only when no cached list exists; loadSkills also
        // turns the spinner on by itself whenever the list is empty.
        loadSkills(
            scope,
            skills,
            isLoading,
            message,
            runtimeClient,
            skillSummaryStore,
            backendKey,
            onSkillCountChanged,
            skills.value.isEmpty(),
        )
        // showBusy is true and showErrors false, so an import fetch that fails here leaves the
        // import message untouched.
        loadImports(
            scope,
            isImportLoading,
            runtimeClient,
            imports,
            importMessageIsError,
            importMessage,
            true,
            false,
        )
        // A contact fetch failure is swallowed and leaves the contact list empty, so no trusted
        // contacts reach the detail view.
        nostrContacts.value = runCatching { runtimeClient.listNostrContacts() }.getOrDefault(emptyList())
    }

    // Each positive token reloads imports with the busy flag and error messages on; the token is
    // not remembered as resetToken is, so recreation with a positive token runs this again.
    LaunchedEffect(importReviewToken) {
        if (importReviewToken > 0) {
            reviewImportsRequested.value = true
            loadImports(
                scope,
                isImportLoading,
                runtimeClient,
                imports,
                importMessageIsError,
                importMessage,
                true,
                true,
            )
        }
    }

    // System back closes an open skill instead of leaving the screen; with nothing selected the
    // handler is disabled and back passes on.
    BackHandler(enabled = selectedSkillId.value != null) {
        clearSelectedSkill(
            selectedSkillId,
            selectedSkill,
            runSummary,
            draftManagementMessage,
            draftManagementMessageIsError,
            selectedImprovementRunIds,
            pendingImprovementMarkdown,
            pendingImprovementPreview,
            improvementMessage,
            improvementMessageIsError,
        )
    }

    // The confirmation dialog is driven only by pendingDeleteSkillId: setting it opens the dialog
    // and clearing it closes it.
    val deleteSkillId = pendingDeleteSkillId.value
    if (deleteSkillId != null) {
        AlertDialog(
            onDismissRequest = {
                if (!isDeletingDraft.value) {
                    pendingDeleteSkillId.value = null
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteDraftSkill(
                            backendKey,
                            localSkillRegistry,
                            isDeletingDraft,
                            pendingDeleteSkillId,
                            draftManagementMessage,
                            draftManagementMessageIsError,
                            selectedSkillId,
                            selectedSkill,
                            runSummary,
                            selectedImprovementRunIds,
                            pendingImprovementMarkdown,
                            pendingImprovementPreview,
                            improvementMessage,
                            improvementMessageIsError,
                            scope,
                            skills,
                            isLoading,
                            message,
                            runtimeClient,
                            skillSummaryStore,
                            onSkillCountChanged,
                            deleteSkillId,
                        )
                    },
                    enabled = !isDeletingDraft.value,
                ) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingDeleteSkillId.value = null },
                    enabled = !isDeletingDraft.value,
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("Delete draft skill?") },
            text = { Text("This draft will be removed from the skill library.") },
        )
    }

    // Detail mode: everything after this branch, the whole library list, is skipped by the return
    // at its end.
    val openSkillId = selectedSkillId.value
    if (openSkillId != null) {
        // While selectedSkill is still null, for example right after recreation, the memory cache
        // can supply a detail before loadSkillDetail finishes.
        val detail = selectedSkill.value ?: SkillDetailMemoryCache.get(openSkillId)
        // Only editable local skills can be managed as drafts.
        val canManageSkill = backendKey == "app-local" && detail != null && !detail.isReadOnlySystemSkill()
        // isDraft also needs canManageSkill, so a system skill or a skill on another backend is
        // never treated as a draft.
        val isDraft = canManageSkill && detail?.status == SkillStatus.Draft
        val isReadOnly = detail != null && detail.isReadOnlySystemSkill()
        // Demo state is shared by the whole screen but is shown on a skill only when the recording
        // targets it; a recording started from the library card has a null target.
        val isDemoTarget = demoTargetSkillId.value == detail?.id
        val demoActive = demoTrace.value.active && isDemoTarget
        val demoEventCount = demoTrace.value.events.size
        val demoMessageForSkill = if (isDemoTarget) demoMessage.value else ""
        val demoDraftingForSkill = isDemoDrafting.value && isDemoTarget
        val accessibilityConnected = DalraVexAccessibilityService.isConnected()
        val trustedContacts = nostrContacts.value.filter { it.trusted }

        // SkillDetailView takes every argument by position; canManageSkill fills three slots and
        // the callbacks follow in the order below, so any change here must keep the same order as
        // its declaration.
        SkillDetailView(
            detail,
            isDetailLoading.value,
            runSummary.value,
            isReadOnly,
            canManageSkill,
            isDraft,
            canManageSkill,
            draftManagementMessage.value,
            draftManagementMessageIsError.value,
            isDeletingDraft.value,
            improvementMessage.value,
            improvementMessageIsError.value,
            isImproving.value,
            selectedImprovementRunIds.value,
            pendingImprovementMarkdown.value != null,
            pendingImprovementPreview.value,
            canManageSkill,
            demoActive,
            demoEventCount,
            demoMessageForSkill,
            demoMessageIsError.value,
            demoDraftingForSkill,
            accessibilityConnected,
            trustedContacts,
            shareRecipient.value,
            shareMessage.value,
            isSharing.value,
            exportMessage.value,
            exportMessageIsError.value,
            isExporting.value,
            contentPadding,
            onSkillRunOpen,
            {
                clearSelectedSkill(
                    selectedSkillId,
                    selectedSkill,
                    runSummary,
                    draftManagementMessage,
                    draftManagementMessageIsError,
                    selectedImprovementRunIds,
                    pendingImprovementMarkdown,
                    pendingImprovementPreview,
                    improvementMessage,
                    improvementMessageIsError,
                )
            },
            { skill: SkillDetail ->
                onUseSkillInChat("Use \"${skill.name}\": ", skill.skillTaskInstructionPrefix(false))
            },
            { skill: SkillDetail ->
                onUseSkillInChat("Use quick route for \"${skill.name}\": ", skill.skillTaskInstructionPrefix(true))
            },
            { skill: SkillDetail ->
                reviewDraftSkill(
                    backendKey,
                    localSkillRegistry,
                    isDeletingDraft,
                    draftManagementMessage,
                    draftManagementMessageIsError,
                    selectedSkill,
                    scope,
                    skills,
                    isLoading,
                    message,
                    runtimeClient,
                    skillSummaryStore,
                    onSkillCountChanged,
                    skill,
                )
            },
            { skill: SkillDetail -> pendingDeleteSkillId.value = skill.id },
            { runId: String ->
                toggleImprovementRun(
                    selectedImprovementRunIds,
                    pendingImprovementMarkdown,
                    pendingImprovementPreview,
                    improvementMessage,
                    improvementMessageIsError,
                    runId,
                )
            },
            { skill: SkillDetail ->
                improveSkillFromHistory(
                    backendKey,
                    scope,
                    selectedImprovementRunIds,
                    improvementMessage,
                    improvementMessageIsError,
                    localSkillRegistry,
                    demoSkillDraftRefiner,
                    isImproving,
                    pendingImprovementMarkdown,
                    pendingImprovementPreview,
                    skill,
                )
            },
            { skill: SkillDetail ->
                applySkillImprovement(
                    scope,
                    localSkillRegistry,
                    pendingImprovementMarkdown,
                    isImproving,
                    pendingImprovementPreview,
                    improvementMessage,
                    improvementMessageIsError,
                    selectedSkill,
                    selectedImprovementRunIds,
                    skills,
                    isLoading,
                    message,
                    runtimeClient,
                    skillSummaryStore,
                    backendKey,
                    onSkillCountChanged,
                    skill,
                )
            },
            {
                discardSkillImprovement(
                    pendingImprovementMarkdown,
                    pendingImprovementPreview,
                    improvementMessage,
                    improvementMessageIsError,
                )
            },
            { skill: SkillDetail ->
                startDemoRecording(
                    backendKey,
                    demoTargetSkillId,
                    demoGoal,
                    demoTrace,
                    demoMessage,
                    demoMessageIsError,
                    skill,
                )
            },
            {
                // The same stop path as the library card, but startDemoRecording has set
                // demoTargetSkillId to this skill, so the trace is merged into it instead of
                // creating a new skill.
                stopDemoRecording(
                    backendKey,
                    scope,
                    isDemoDrafting,
                    demoMessage,
                    demoMessageIsError,
                    demoSkillDraftRefiner,
                    localSkillRegistry,
                    demoTrace,
                    demoTargetSkillId,
                    skills,
                    isLoading,
                    message,
                    runtimeClient,
                    skillSummaryStore,
                    onSkillCountChanged,
                    selectedSkillId,
                    runSummary,
                    shareMessage,
                    shareRecipient,
                    selectedSkill,
                    isDetailLoading,
                    selectedImprovementRunIds,
                    pendingImprovementMarkdown,
                    pendingImprovementPreview,
                    improvementMessage,
                    improvementMessageIsError,
                    exportMessage,
                    exportMessageIsError,
                    demoGoal,
                )
            },
            {
                // The arguments map, in order, onto cancelDemoRecording's busy flag, snapshot,
                // target id, message and error flag parameters.
                cancelDemoRecording(
                    isDemoDrafting,
                    demoTrace,
                    demoTargetSkillId,
                    demoMessage,
                    demoMessageIsError,
                )
            },
            { contact: NostrContact ->
                shareRecipient.value = contact.npub.ifBlank { contact.pubkey }
            },
            { skill: SkillDetail ->
                shareViaNostr(
                    scope,
                    shareRecipient,
                    shareMessage,
                    runtimeClient,
                    onOpenSocialConversation,
                    isSharing,
                    skill,
                )
            },
            { skill: SkillDetail ->
                exportSkillFile(
                    scope,
                    isExporting,
                    localSkillRegistry,
                    context,
                    exportMessage,
                    exportMessageIsError,
                    runtimeClient,
                    skill,
                )
            },
        )
        // Returning here keeps the list from composing while a skill is open.
        return
    }

    // Trimmed once so the search filter and the empty-list message use the same text.
    val activeQuery = searchQuery.value.trim()
    // Only pending imports are listed, and the status match ignores case, so "PENDING" counts too.
    val pendingImports = imports.value.filter { it.status.equals("pending", ignoreCase = true) }
    // Internal index skills are hidden; read-only system skills are listed
    // apart from the user's own skills.
    val visibleSkills = skills.value.filterNot { it.isInternalIndexSkill() }
    val userSkills = visibleSkills.filterNot { it.isReadOnlySystemSkill() }
    val systemSkills = visibleSkills.filter { it.isReadOnlySystemSkill() }
    // User skills must pass both the chosen filter and the search.
    val filteredUserSkills =
        userSkills.filter { skill ->
            SkillLibraryFilter.matches(filterId.value, skill) && skill.matchesSearch(activeQuery)
        }
    // Under the All filter system skills skip the filter check; under any other filter they must
    // match it. Search applies in both cases.
    val filteredSystemSkills =
        systemSkills.filter { skill ->
            (filterId.value == SkillLibraryFilter.All.id || SkillLibraryFilter.matches(filterId.value, skill)) &&
                skill.matchesSearch(activeQuery)
        }
    // Example: with the Installed filter and a query that matches one system skill, the section
    // shows; under any filter other than All or Installed it stays hidden even when
    // filteredSystemSkills is not empty.
    val showSystemSkills =
        (filterId.value == SkillLibraryFilter.All.id || filterId.value == SkillLibraryFilter.Installed.id) &&
            filteredSystemSkills.isNotEmpty()
    // Order matters: loading wins, then an empty library, then a search miss, then a filter miss.
    // Example: query "pdf" under All, with user skills present but none matching, gives: No skills
    // match "pdf".
    val emptyLibraryMessage =
        when {
            isLoading.value -> message.value
            visibleSkills.isEmpty() -> "No user-visible skills yet. Generated, imported, or installed skills will appear here."
            activeQuery.isNotBlank() -> "No skills match \"$activeQuery\"."
            filterId.value != SkillLibraryFilter.All.id -> "No skills in this category."
            userSkills.isEmpty() -> "No user skills yet. Generated, imported, or installed skills will appear here."
            else -> message.value
        }

    // Items in order: header, pending imports, the demo card on app-local, search field, filter
    // pills, the empty card or user skills, then the system skills section.
    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
    ) {
        item {
            // Skills reload first, then imports, which report a failure in the import message.
            SkillsHeader(
                isRefreshing = isLoading.value,
                onRefresh = {
                    loadSkills(scope, skills, isLoading, message, runtimeClient, skillSummaryStore, backendKey, onSkillCountChanged)
                    loadImports(scope, isImportLoading, runtimeClient, imports, importMessageIsError, importMessage, true, true)
                },
            )
        }
        // The import section appears only when at least one import is pending.
        if (pendingImports.isNotEmpty()) {
            item {
                SharedSkillImportsItem(
                    pendingImports,
                    importMessage,
                    isImportActionRunning,
                    isDemoDrafting,
                    isLoading,
                    AcceptImportCallback(
                        scope = scope,
                        isImportBusy = isImportActionRunning,
                        runtimeClient = runtimeClient,
                        importMessage = importMessage,
                        importMessageIsError = importMessageIsError,
                        imports = imports,
                        skills = skills,
                        isLoading = isLoading,
                        message = message,
                        skillSummaryStore = skillSummaryStore,
                        backendKey = backendKey,
                        onSkillCountChanged = onSkillCountChanged,
                    ),
                    RejectImportCallback(
                        scope = scope,
                        isImportBusy = isImportActionRunning,
                        runtimeClient = runtimeClient,
                        importMessage = importMessage,
                        importMessageIsError = importMessageIsError,
                        imports = imports,
                    ),
                )
            }
        }
        // The demo card is offered only on the app-local backend, matching the backend guards
        // inside the demo functions.
        if (backendKey == "app-local") {
            item {
                DemoToSkillItem(
                    demoGoal,
                    demoTrace,
                    demoMessage,
                    demoMessageIsError,
                    isDemoDrafting,
                    // No skill is passed, so the recording drafts a new skill.
                    { startDemoRecording(backendKey, demoTargetSkillId, demoGoal, demoTrace, demoMessage, demoMessageIsError) },
                    StopDemoRecordingAction(
                        backendKey = backendKey,
                        scope = scope,
                        isDemoDrafting = isDemoDrafting,
                        demoMessage = demoMessage,
                        demoMessageIsError = demoMessageIsError,
                        demoSkillDraftRefiner = demoSkillDraftRefiner,
                        localSkillRegistry = localSkillRegistry,
                        demoTrace = demoTrace,
                        demoTargetSkillId = demoTargetSkillId,
                        skills = skills,
                        isLoading = isLoading,
                        message = message,
                        runtimeClient = runtimeClient,
                        skillSummaryStore = skillSummaryStore,
                        onSkillCountChanged = onSkillCountChanged,
                        selectedSkillId = selectedSkillId,
                        runSummary = runSummary,
                        shareMessage = shareMessage,
                        shareRecipient = shareRecipient,
                        selectedSkill = selectedSkill,
                        isDetailLoading = isDetailLoading,
                        selectedImprovementRunIds = selectedImprovementRunIds,
                        pendingImprovementMarkdown = pendingImprovementMarkdown,
                        pendingImprovementPreview = pendingImprovementPreview,
                        improvementMessage = improvementMessage,
                        improvementMessageIsError = improvementMessageIsError,
                        exportMessage = exportMessage,
                        exportMessageIsError = exportMessageIsError,
                        demoGoal = demoGoal,
                    ),
                    CancelDemoRecordingAction(
                        isDemoDrafting = isDemoDrafting,
                        demoTrace = demoTrace,
                        demoTargetSkillId = demoTargetSkillId,
                        demoMessage = demoMessage,
                        demoMessageIsError = demoMessageIsError,
                    ),
                    RefreshDemoTraceAction(demoTrace),
                )
            }
        }
        item {
            SkillSearchField(
                query = readQuery(searchQuery),
                onQueryChange = { input: String -> setQuery(searchQuery, input) },
                onClearQuery = { setQuery(searchQuery, "") },
            )
        }
        item {
            SkillLibraryFilters(filterId.value) { filter: String -> setFilter(filterId, filter) }
        }
        // Shown only when no user skill passes the filters; the system skills section can still
        // follow it.
        if (filteredUserSkills.isEmpty()) {
            item { EmptySkillsItem(emptyLibraryMessage, isLoading) }
        }
        // SkillItemContent returns a function of the item scope and an index into
        // filteredUserSkills, which is called once for each keyed item below.
        val skillItem =
            SkillItemContent(
                items = filteredUserSkills,
                scope = scope,
                selectedSkillId = selectedSkillId,
                shareRecipient = shareRecipient,
                skills = skills,
                runtimeClient = runtimeClient,
                improvementMessage = improvementMessage,
                improvementMessageIsError = improvementMessageIsError,
                exportMessage = exportMessage,
                exportMessageIsError = exportMessageIsError,
                runSummary = runSummary,
                shareMessage = shareMessage,
                selectedSkill = selectedSkill,
                isDetailLoading = isDetailLoading,
                selectedImprovementRunIds = selectedImprovementRunIds,
                pendingImprovementMarkdown = pendingImprovementMarkdown,
                pendingImprovementPreview = pendingImprovementPreview,
            )
        // Lazy keys must be unique across the whole column; the system skills sit in one unkeyed
        // item below, so only user skill ids are used as keys.
        items(filteredUserSkills.size, key = { index -> filteredUserSkills[index].id }) { index ->
            skillItem(this, index)
        }
        // Tapping a system skill goes through loadSkillDetail, which sets selectedSkillId and so
        // switches the screen into detail mode on the next composition.
        if (showSystemSkills) {
            item {
                SystemSkillsItem(filteredSystemSkills, systemSkillsExpanded) { skillId: String ->
                    loadSkillDetail(
                        scope = scope,
                        selectedSkillId = selectedSkillId,
                        runSummary = runSummary,
                        shareMessage = shareMessage,
                        shareRecipient = shareRecipient,
                        skills = skills,
                        selectedSkill = selectedSkill,
                        isDetailLoading = isDetailLoading,
                        runtimeClient = runtimeClient,
                        selectedImprovementRunIds = selectedImprovementRunIds,
                        pendingImprovementMarkdown = pendingImprovementMarkdown,
                        pendingImprovementPreview = pendingImprovementPreview,
                        improvementMessage = improvementMessage,
                        improvementMessageIsError = improvementMessageIsError,
                        exportMessage = exportMessage,
                        exportMessageIsError = exportMessageIsError,
                        skillId = skillId,
                    )
                }
            }
        }
    }
}

/**
 * Thin accessors: each one reads or writes the value of the state it is given and keeps nothing of
 * its own.
 */
private fun readSkills(state: MutableState<List<SkillSummary>>): List<SkillSummary> = state.value

private fun readContacts(state: MutableState<List<NostrContact>>): List<NostrContact> = state.value

private fun readQuery(state: MutableState<String>): String = state.value

private fun readSelectedKey(state: MutableState<String>): String? = state.value

private fun readDetail(state: MutableState<SkillDetail?>): SkillDetail? = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSheetOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readMessage(state: MutableState<String>): String = state.value

private fun readRunSummary(state: MutableState<SkillRunSummary?>): SkillRunSummary? = state.value

private fun readInput(state: MutableState<String>): String = state.value

private fun readDraft(state: MutableState<String>): String = state.value

private fun readPanelOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPanelOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readTitle(state: MutableState<String>): String = state.value

private fun readConfirm(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirm(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setEditing(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readImports(state: MutableState<List<SkillImportRecord>>): List<SkillImportRecord> = state.value

private fun readPath(state: MutableState<String>): String = state.value

internal fun readRefreshing(state: MutableState<Boolean>): Boolean = state.value

internal fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readTrial(state: MutableState<Boolean>): Boolean = state.value

internal fun setTrial(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readCompact(state: MutableState<Boolean>): Boolean = state.value

private fun setCompact(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readNote(state: MutableState<String>): String = state.value

private fun readPinned(state: MutableState<Boolean>): Boolean = state.value

private fun setPinned(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readCount(state: MutableIntState): Int = state.intValue

private fun readHint(state: MutableState<String>): String = state.value

private fun readLabel(state: MutableState<String>): String = state.value

private fun readTrace(state: MutableState<DemoTraceSnapshot>): DemoTraceSnapshot = state.value

private fun readStatus(state: MutableState<String>): String = state.value

private fun readEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setEnabled(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readTag(state: MutableState<String>): String = state.value

private fun readAutoRun(state: MutableState<Boolean>): Boolean = state.value

private fun setAutoRun(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readDirty(state: MutableState<Boolean>): Boolean = state.value

private fun setDirty(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readFolder(state: MutableState<String?>): String? = state.value

private fun readTags(state: MutableState<List<String>>): List<String> = state.value

private fun readSource(state: MutableState<String?>): String? = state.value

private fun readOwner(state: MutableState<String?>): String? = state.value

private fun readKind(state: MutableState<String>): String = state.value

private fun readLoaded(state: MutableState<Boolean>): Boolean = state.value

private fun setLoaded(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readFailed(state: MutableState<Boolean>): Boolean = state.value

private fun setFailed(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readIsImportBusy(state: MutableState<Boolean>): Boolean = state.value

private fun isDemoBusy(state: MutableState<Boolean>): Boolean = state.value

private fun isSkillBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setTrace(state: MutableState<DemoTraceSnapshot>, value: DemoTraceSnapshot) {
  state.value = value
}

private fun setMessage(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setSkills(state: MutableState<List<SkillSummary>>, value: List<SkillSummary>) {
  state.value = value
}

private fun setIsImportBusy(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun setImportMessage(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setImportMessageIsError(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun setImports(state: MutableState<List<SkillImportRecord>>, value: List<SkillImportRecord>) {
  state.value = value
}

private fun setDemoSnapshot(state: MutableState<DemoTraceSnapshot>, value: DemoTraceSnapshot) {
  state.value = value
}

private fun setDemoError(state: MutableState<String?>, value: String?) {
  state.value = value
}

private fun setDemoStatus(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setDemoBusy(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun setSkillMessage(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setSkillError(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun setSelectedSkillId(state: MutableState<String?>, value: String?) {
  state.value = value
}

/**
 * Extension forms of the same accessors, used by the export, run history and improvement code
 * further down.
 */
private fun MutableState<Boolean>.getExportingSkill(): Boolean = value

private fun MutableState<SkillDetail?>.getSelectedSkill(): SkillDetail? = value

private fun MutableState<String?>.getPendingImprovementMarkdown(): String? = value

private fun MutableState<List<String>>.getImprovementRunIds(): List<String> = value

private fun MutableState<Boolean>.setExportingSkill(value: Boolean) {
  this.value = value
}

private fun MutableState<String>.setExportMessage(value: String) {
  this.value = value
}

private fun MutableState<Boolean>.setExportMessageIsError(value: Boolean) {
  this.value = value
}

private fun MutableState<SkillDetail?>.setSelectedSkill(value: SkillDetail?) {
  this.value = value
}

private fun MutableState<String?>.setPendingImprovementMarkdown(value: String?) {
  this.value = value
}

private fun MutableState<List<String>>.setImprovementRunIds(value: List<String>) {
  this.value = value
}

private fun MutableState<String>.setPendingImprovementPreview(value: String) {
  this.value = value
}

private fun MutableState<String>.setImprovementMessage(value: String) {
  this.value = value
}

private fun MutableState<Boolean>.setImprovementMessageIsError(value: Boolean) {
  this.value = value
}

private fun MutableState<Boolean>.setImprovingSkill(value: Boolean) {
  this.value = value
}

/**
 * Copies the recorder's current snapshot into screen state; the recorder itself is not changed.
 */
internal fun refreshDemoTrace(trace: MutableState<DemoTraceSnapshot>) {
  setTrace(trace, DemoTraceRecorder.snapshot())
}

// Fetches the workspace skills, stores them for the backend and reports the new count.
private fun loadSkills(
    scope: CoroutineScope,
    skills: MutableState<List<SkillSummary>>,
    isLoading: MutableState<Boolean>,
    message: MutableState<String>,
    client: RuntimeClient,
    summaryStore: SkillSummaryStore,
    backendKey: String,
    onSkillCountChanged: (Int) -> Unit,
    showBusy: Boolean = true,
) {
  // The spinner is forced on when nothing is listed yet, even with showBusy false, so an empty
  // screen always shows progress while fetching.
  scope.launch {
    if (showBusy || readSkills(skills).isEmpty()) {
      setBusy(isLoading, true)
    }
    if (readSkills(skills).isEmpty()) {
      setMessage(message, "Loading skills...")
    }
    // summaryStore.save returns the list that goes into state, and the count callback receives
    // that stored list's size.
    runCatching { client.listSkills() }
      .onSuccess { items ->
        setSkills(skills, summaryStore.save(items, backendKey))
        onSkillCountChanged(readSkills(skills).size)
      }
      .onFailure { error ->
        if (error is CancellationException) throw error
        // On failure the current list stays as it was and only the message changes.
        setMessage(message, error.message ?: "Unable to load workspace skills.")
      }
    // After the fetch, an empty list with a blank message gets the install hint and a non-empty
    // list clears the message; an empty list whose message is already set, such as an error, keeps
    // that message.
    if (readSkills(skills).isEmpty() && readMessage(message).isBlank()) {
      setMessage(message, "No workspace skills were reported. Start DalraVex or install skills in the workspace.")
    } else if (readSkills(skills).isNotEmpty()) {
      setMessage(message, "")
    }
    // Cleared in every outcome that is not a cancellation, whether or not the spinner was turned
    // on above.
    setBusy(isLoading, false)
  }
}

/**
 * Fetches the shared import records. showBusy decides whether the busy flag is raised and
 * showErrors whether a failure reaches the message; on success the list is replaced and the state
 * passed as importsLoaded is set to true.
 */
private fun loadImports(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    client: RuntimeClient,
    imports: MutableState<List<SkillImportRecord>>,
    importsLoaded: MutableState<Boolean>,
    message: MutableState<String>,
    showBusy: Boolean = false,
    showErrors: Boolean = false,
) {
  scope.launch {
    if (showBusy) {
      setBusy(isLoading, true)
    }
    // Cancellation is rethrown from onFailure rather than treated as a load error.
    runCatching { client.listSkillImports() }
      .onSuccess { items ->
        imports.value = items
        importsLoaded.value = true
      }
      .onFailure { error ->
        if (error is CancellationException) throw error
        if (showErrors) {
          setMessage(message, error.message.orEmpty().ifBlank { "Unable to load skill imports." })
        }
      }
    if (showBusy) {
      setBusy(isLoading, false)
    }
  }
}

// Import accept and reject actions: they run their runtime calls in a coroutine and update
// the busy, message and import state.

internal fun acceptImport(
    scope: CoroutineScope,
    isImportBusy: MutableState<Boolean>,
    skillsClient: RuntimeClient,
    importMessage: MutableState<String>,
    importMessageIsError: MutableState<Boolean>,
    imports: MutableState<List<SkillImportRecord>>,
    skills: MutableState<List<SkillSummary>>,
    isLoading: MutableState<Boolean>,
    message: MutableState<String>,
    summaryStore: SkillSummaryStore,
    backendMessageKey: String,
    onSkillCountChanged: (Int) -> Unit,
    import: SkillImportRecord,
) {
    // Re-entry guard: a tap while an accept or reject is already marked busy does nothing.
    if (readIsImportBusy(isImportBusy)) return
    scope.launch {
        setIsImportBusy(isImportBusy, true)
        // A thrown error ends the action with an error message and clears the busy flag; a
        // returned result reports its own success flag and message.
        val result = try {
            skillsClient.acceptSkillImport(import.importId)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            setImportMessage(importMessage, error.message ?: "Unable to import shared skill.")
            setImportMessageIsError(importMessageIsError, true)
            setIsImportBusy(isImportBusy, false)
            return@launch
        }
        setImportMessage(importMessage, result.message)
        setImportMessageIsError(importMessageIsError, !result.success)
        // On failure the current import list is kept.
        val latestImports = try {
            skillsClient.listSkillImports()
        } catch (error: Throwable) {
            readImports(imports)
        }
        setImports(imports, latestImports)
        // Only a successful accept reloads skills, so the skill count reflects the new import; the
        // reload runs without the busy spinner.
        if (result.success) {
            loadSkills(
                scope = scope,
                skills = skills,
                isLoading = isLoading,
                message = message,
                client = skillsClient,
                summaryStore = summaryStore,
                backendKey = backendMessageKey,
                onSkillCountChanged = onSkillCountChanged,
                showBusy = false,
            )
        }
        setIsImportBusy(isImportBusy, false)
    }
}

/**
 * Same flow as acceptImport, except that the skill list is not reloaded afterwards.
 */
internal fun rejectImport(
    scope: CoroutineScope,
    isImportBusy: MutableState<Boolean>,
    skillsClient: RuntimeClient,
    importMessage: MutableState<String>,
    importMessageIsError: MutableState<Boolean>,
    imports: MutableState<List<SkillImportRecord>>,
    import: SkillImportRecord,
) {
    if (readIsImportBusy(isImportBusy)) return
    scope.launch {
        setIsImportBusy(isImportBusy, true)
        val result = try {
            skillsClient.rejectSkillImport(import.importId)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            setImportMessage(importMessage, error.message ?: "Unable to reject shared skill.")
            setImportMessageIsError(importMessageIsError, true)
            setIsImportBusy(isImportBusy, false)
            return@launch
        }
        setImportMessage(importMessage, result.message)
        setImportMessageIsError(importMessageIsError, !result.success)
        // On failure the current import list is kept.
        val latestImports = try {
            skillsClient.listSkillImports()
        } catch (error: Throwable) {
            readImports(imports)
        }
        setImports(imports, latestImports)
        setIsImportBusy(isImportBusy, false)
    }
}

/**
 * Opens a skill: it selects the id, clears the run and share state, shows a placeholder at once,
 * then fetches the full detail and resets the improvement and export state for it. The placeholder
 * comes from the memory cache, or from the list summary when nothing is cached, and is set only
 * when the detail shown belongs to another skill.
 */
internal fun loadSkillDetail(
    scope: CoroutineScope,
    selectedSkillId: MutableState<String?>,
    runSummary: MutableState<SkillRunSummary?>,
    shareMessage: MutableState<String>,
    shareRecipient: MutableState<String>,
    skills: MutableState<List<SkillSummary>>,
    selectedSkill: MutableState<SkillDetail?>,
    isDetailLoading: MutableState<Boolean>,
    runtimeClient: RuntimeClient,
    selectedImprovementRunIds: MutableState<List<String>>,
    pendingImprovementMarkdown: MutableState<String?>,
    pendingImprovementPreview: MutableState<String>,
    improvementMessage: MutableState<String>,
    improvementMessageIsError: MutableState<Boolean>,
    exportMessage: MutableState<String>,
    exportMessageIsError: MutableState<Boolean>,
    skillId: String,
) {
    scope.launch {
        selectedSkillId.value = skillId
        runSummary.value = null
        shareMessage.value = ""
        shareRecipient.value = ""
        val summary = skills.value.firstOrNull { it.id == skillId }
        val cached = SkillDetailMemoryCache.get(skillId)
        if (selectedSkill.value?.id != skillId) {
            selectedSkill.value = cached ?: summary?.toDetail()
        }
        isDetailLoading.value = true
        // checkNotNull turns a null from getSkill into a failure, so a missing skill takes the
        // same fallback path as a thrown error.
        val result = runCatching { checkNotNull(runtimeClient.getSkill(skillId)) }
        // On failure keep whatever detail is already shown, or fall back to the summary.
        val loaded = result.getOrElse { error ->
            if (error is CancellationException) throw error
            selectedSkill.value ?: summary?.toDetail() ?: return@launch
        }
        // A bare detail without inputs, named only by its id, is replaced by the summary's detail.
        val detail = if (loaded.inputs.isEmpty() && loaded.name == skillId && summary != null) {
            // Example: getSkill returns a detail for "notes" named "notes" with no inputs while
            // the list holds a summary for "notes"; the summary's detail is shown and cached
            // instead.
            summary.toDetail()
        } else {
            loaded
        }
        // The chosen detail is cached before it is shown, so reopening this skill later can start
        // from it.
        SkillDetailMemoryCache.put(detail)
        selectedSkill.value = detail
        // Pre-selects up to three failed, cancelled or fallback runs as improvement input, and
        // drops any draft left from the skill shown before.
        selectedImprovementRunIds.value = detail.defaultImprovementRunIds()
        pendingImprovementMarkdown.value = null
        pendingImprovementPreview.value = ""
        improvementMessage.value = ""
        improvementMessageIsError.value = false
        exportMessage.value = ""
        exportMessageIsError.value = false
        isDetailLoading.value = false
    }
}

/**
 * Sends the selected skill to the recipient in shareRecipient, typed or picked from a contact; a
 * blank recipient stops with a hint before any call is made. On success the conversation with that
 * recipient is opened.
 */
private fun shareViaNostr(
    scope: CoroutineScope,
    shareRecipient: MutableState<String>,
    shareMessage: MutableState<String>,
    runtimeClient: RuntimeClient,
    onOpenSocialConversation: (String) -> Unit,
    isSharingSkill: MutableState<Boolean>,
    detail: SkillDetail,
) {
    val recipient = shareRecipient.value.trim()
    if (recipient.isBlank()) {
        shareMessage.value = "Choose a trusted contact first."
        return
    }
    scope.launch {
        isSharingSkill.value = true
        val result = runtimeClient.shareSkillViaNostr(detail.id, recipient, "")
        shareMessage.value = result.message
        isSharingSkill.value = false
        if (result.success) {
            onOpenSocialConversation(recipient)
        }
    }
}

/**
 * Writes the skill's SKILL.md into the app's files directory and hands it to a share chooser. The
 * markdown comes from the local registry first; when that returns null, the runtime's share
 * package is parsed for it instead.
 */
private fun exportSkillFile(
    scope: CoroutineScope,
    isExportingSkill: MutableState<Boolean>,
    registry: LocalSkillRegistry,
    context: Context,
    exportMessage: MutableState<String>,
    exportMessageIsError: MutableState<Boolean>,
    client: RuntimeClient,
    detail: SkillDetail,
) {
    // Ignored while an export is already running.
    if (isExportingSkill.getExportingSkill()) return
    scope.launch {
        isExportingSkill.setExportingSkill(true)
        exportMessage.setExportMessage("Preparing skill file...")
        exportMessageIsError.setExportMessageIsError(false)
        try {
            val markdown = registry.exportMarkdown(detail.id)
                ?: run {
                    val shared = client.shareSkill(detail.id)
                    // A failed share package ends the export with its message, and the finally
                    // block still clears the busy flag.
                    if (!shared.success) {
                        exportMessage.setExportMessage(shared.message.ifBlank { "Unable to create skill package for export." })
                        exportMessageIsError.setExportMessageIsError(true)
                        return@launch
                    }
                    skillMarkdownFromSharePackage(shared.packageJson)
                }
            // Catches both a package without markdown and a registry that returned blank text.
            if (markdown.isNullOrBlank()) {
                exportMessage.setExportMessage("This skill package did not include SKILL.md content.")
                exportMessageIsError.setExportMessageIsError(true)
                return@launch
            }
            // mkdirs does nothing when the folder already exists; writeText replaces any earlier
            // export with the same file name.
            val exportDir = File(context.filesDir, "workspace/skill-exports").apply { mkdirs() }
            val fileName = skillExportFileName(detail.name, detail.id)
            val file = File(exportDir, fileName)
            file.writeText(markdown)
            // The authority is the package name plus ".files"; if no FileProvider with that
            // authority covers this path, getUriForFile throws and the catch below reports the
            // error.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
            val intent = Intent(Intent.ACTION_SEND)
                .setType("text/markdown")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "DalraVex skill: ${detail.name}")
                .putExtra(Intent.EXTRA_TEXT, "DalraVex reusable SKILL.md: ${detail.name}")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The URI is also put in ClipData so the read grant flag applies to the app chosen in
            // the chooser, not only to the extra.
            intent.clipData = ClipData.newUri(context.contentResolver, fileName, uri)
            context.startActivity(Intent.createChooser(intent, "Export skill"))
            exportMessage.setExportMessage("Prepared $fileName.")
            exportMessageIsError.setExportMessageIsError(false)
        } catch (error: Exception) {
            // Any Exception from reading, writing, the URI lookup or startActivity is shown as the
            // export message.
            exportMessage.setExportMessage(error.message ?: "Unable to export skill file.")
            exportMessageIsError.setExportMessageIsError(true)
        } finally {
            isExportingSkill.setExportingSkill(false)
        }
    }
}

/**
 * Folds a run that just finished into the open skill's recent runs and the cache, and, while no
 * improvement draft is pending, puts the run first among the selected improvement runs. A run for
 * another skill, or with no skill open, is ignored.
 */
private fun rememberSkillRun(
    selectedSkill: MutableState<SkillDetail?>,
    pendingImprovementMarkdown: MutableState<String?>,
    improvementRunIds: MutableState<List<String>>,
    summary: SkillRunSummary,
) {
    val current = selectedSkill.getSelectedSkill() ?: return
    if (current.id != summary.skillId) return
    // One entry per run, newest first.
    val merged = (listOf(summary) + current.recentRuns)
        .distinctBy { it.runId }
        .sortedByDescending { it.startedAt ?: 0L }
    // Because the new summary comes first, distinctBy keeps it over an older entry with the same
    // runId; runs without startedAt sort as 0, after every run that has a time.
    val updated = current.copy(recentRuns = merged)
    selectedSkill.setSelectedSkill(updated)
    SkillDetailMemoryCache.put(updated)
    // Example: selected ids [a, b, c] and a new failed run d give [d, a, b]; a successful run d
    // leaves the selection as it was, as does any run while a draft is pending.
    if (pendingImprovementMarkdown.getPendingImprovementMarkdown() == null && summary.isImprovementCandidate()) {
        improvementRunIds.setImprovementRunIds(
            (listOf(summary.runId) + improvementRunIds.getImprovementRunIds()).distinct().take(3),
        )
    }
}

/**
 * Adds or removes one run id in the improvement selection and discards any generated draft at the
 * same time, because its preview was built from the previous selection.
 */
private fun toggleImprovementRun(
    improvementRunIds: MutableState<List<String>>,
    pendingImprovementMarkdown: MutableState<String?>,
    pendingImprovementPreview: MutableState<String>,
    improvementMessage: MutableState<String>,
    improvementMessageIsError: MutableState<Boolean>,
    runId: String,
) {
    improvementRunIds.setImprovementRunIds(
        if (improvementRunIds.getImprovementRunIds().contains(runId)) {
            improvementRunIds.getImprovementRunIds() - runId
        } else {
            // Added ids go to the end, so the list keeps the order of selection, not the order of
            // the runs.
            improvementRunIds.getImprovementRunIds() + runId
        },
    )
    pendingImprovementMarkdown.setPendingImprovementMarkdown(null)
    pendingImprovementPreview.setPendingImprovementPreview("")
    improvementMessage.setImprovementMessage("")
    improvementMessageIsError.setImprovementMessageIsError(false)
}

/**
 * Asks the refiner for a new SKILL.md built from the current local markdown and the chosen runs,
 * and keeps it as a pending draft with a preview until Apply or Discard. On any backend other than
 * app-local it returns without a message.
 */
private fun improveSkillFromHistory(
    selectedRuntime: String,
    scope: CoroutineScope,
    improvementRunIds: MutableState<List<String>>,
    improvementMessage: MutableState<String>,
    improvementMessageIsError: MutableState<Boolean>,
    registry: LocalSkillRegistry,
    refiner: DemoSkillDraftRefiner,
    isImprovingSkill: MutableState<Boolean>,
    pendingImprovementMarkdown: MutableState<String?>,
    pendingImprovementPreview: MutableState<String>,
    detail: SkillDetail,
) {
    if (selectedRuntime != "app-local") return
    // Order and membership come from detail.recentRuns, so a selected id that is no longer among
    // the recent runs is dropped here.
    val selectedRuns = detail.recentRuns.filter { improvementRunIds.getImprovementRunIds().contains(it.runId) }
    if (selectedRuns.isEmpty()) {
        improvementMessage.setImprovementMessage("Select at least one run first.")
        improvementMessageIsError.setImprovementMessageIsError(true)
        return
    }
    scope.launch {
        isImprovingSkill.setImprovingSkill(true)
        improvementMessage.setImprovementMessage("Generating improvement draft...")
        improvementMessageIsError.setImprovementMessageIsError(false)
        val currentMarkdown = registry.skillContext(detail.id)
        val result = refiner.improveFromHistory(
            currentMarkdown,
            selectedRuns,
        )
        // The busy flag is cleared before the result is examined, for both outcomes.
        isImprovingSkill.setImprovingSkill(false)
        // A result that is not refined is shown as an error and also clears any earlier draft and
        // preview.
        if (result.refined) {
            pendingImprovementMarkdown.setPendingImprovementMarkdown(result.markdown)
            pendingImprovementPreview.setPendingImprovementPreview(
                result.markdown.skillImprovementPreview(
                    previousMarkdown = currentMarkdown,
                    runs = selectedRuns,
                ),
            )
            improvementMessage.setImprovementMessage(result.message)
            improvementMessageIsError.setImprovementMessageIsError(false)
        } else {
            pendingImprovementMarkdown.setPendingImprovementMarkdown(null)
            pendingImprovementPreview.setPendingImprovementPreview("")
            improvementMessage.setImprovementMessage(result.message)
            improvementMessageIsError.setImprovementMessageIsError(true)
        }
    }
}

// Stops a demo recording, turns the captured trace into a reusable skill or merges it into an
// existing one, and reports the outcome through the screen's state.
internal fun stopDemoRecording(
  backendKey: String,
  scope: CoroutineScope,
  isDemoDrafting: MutableState<Boolean>,
  demoMessage: MutableState<String>,
  demoMessageIsError: MutableState<Boolean>,
  demoSkillDraftRefiner: DemoSkillDraftRefiner,
  localSkillRegistry: LocalSkillRegistry,
  demoTrace: MutableState<DemoTraceSnapshot>,
  demoTargetSkillId: MutableState<String?>,
  skills: MutableState<List<SkillSummary>>,
  isLoading: MutableState<Boolean>,
  message: MutableState<String>,
  runtimeClient: RuntimeClient,
  skillSummaryStore: SkillSummaryStore,
  onSkillCountChanged: (Int) -> Unit,
  selectedSkillId: MutableState<String?>,
  runSummary: MutableState<SkillRunSummary?>,
  shareMessage: MutableState<String>,
  shareRecipient: MutableState<String>,
  selectedSkill: MutableState<SkillDetail?>,
  isDetailLoading: MutableState<Boolean>,
  selectedImprovementRunIds: MutableState<List<String>>,
  pendingImprovementMarkdown: MutableState<String?>,
  pendingImprovementPreview: MutableState<String>,
  improvementMessage: MutableState<String>,
  improvementMessageIsError: MutableState<Boolean>,
  exportMessage: MutableState<String>,
  exportMessageIsError: MutableState<Boolean>,
  demoGoal: MutableState<String>,
) {
  // Guarded by backend and by isDemoDrafting, which is set before the coroutine starts, so a
  // second Stop tap returns here at once.
  if (backendKey != "app-local" || isDemoDrafting.value) return
  isDemoDrafting.value = true
  demoMessage.value = "Finishing the recording and collecting the final screen state..."
  demoMessageIsError.value = false
  scope.launch {
    runCatching {
      // This call comes before DemoTraceRecorder.stop, whose snapshot is the trace used for the
      // rest of this flow and shown in demoTrace.
      DalraVexAccessibilityService.stopDemoTimelineSamplingAndFlush()
      val trace = DemoTraceRecorder.stop().also { demoTrace.value = it }
      // A trace with neither events nor timeline frames is rejected before any refining, with a
      // message asking for Accessibility.
      if (trace.events.isEmpty() && trace.uiSnapshots.isEmpty()) {
        demoMessage.value = "No reusable demo events were captured. Enable Accessibility and perform the demo outside DalraVex."
        demoMessageIsError.value = true
        return@runCatching
      }
      // Evidence from this recording feeds both paths: it is merged with stored evidence for an
      // existing skill, or saved with a new one.
      val recordingEvidence = demoSkillDraftRefiner.prepareReplayEvidence(trace)
      val existingSkillId = demoTargetSkillId.value
      // A non-null target means the recording was started from a skill's detail view, so this
      // trace is added to that skill instead of creating a new one.
      if (existingSkillId != null) {
        demoMessage.value = "Merging this demo into the current skill..."
        val existingMarkdown = localSkillRegistry.skillContext(existingSkillId)
        if (existingMarkdown.isBlank()) {
          demoMessage.value = "No local skill draft was found for this demo."
          demoMessageIsError.value = true
          return@runCatching
        }
        // Stored evidence, when present, is merged with the new recording's evidence; otherwise
        // the new evidence is used on its own.
        val replayEvidence = localSkillRegistry.replayEvidence(existingSkillId)
          ?.mergedWith(recordingEvidence)
          ?: recordingEvidence
        val refined = demoSkillDraftRefiner.addDemoToSkill(existingMarkdown, trace, replayEvidence)
        // The registry write runs on Dispatchers.IO, and the coroutine resumes on the scope's
        // dispatcher afterwards to update state.
        val installResult = withContext(Dispatchers.IO) {
          replaceDemoSkill(localSkillRegistry, existingSkillId, refined, replayEvidence)
        }
        demoMessage.value = "${installResult.result.message} ${refined.message} " +
          "Captured ${trace.events.size} events and ${trace.uiSnapshots.size} timeline frames. " +
          "Replay evidence updated."
        // A successful install is still flagged as an error when the refiner's message starts with
        // "Model merge failed".
        demoMessageIsError.value = !installResult.result.success || refined.message.startsWith("Model merge failed")
        if (installResult.result.success) {
          loadSkills(scope, skills, isLoading, message, runtimeClient, skillSummaryStore, backendKey, onSkillCountChanged, false)
          // Both reloads launch as separate coroutines, so the detail load does not wait for the
          // list reload to finish.
          loadSkillDetail(scope, selectedSkillId, runSummary, shareMessage, shareRecipient, skills, selectedSkill, isDetailLoading, runtimeClient, selectedImprovementRunIds, pendingImprovementMarkdown, pendingImprovementPreview, improvementMessage, improvementMessageIsError, exportMessage, exportMessageIsError, existingSkillId)
        }
        return@runCatching
      }
      demoMessage.value = "Drafting a reusable skill from ${trace.events.size} events and ${trace.uiSnapshots.size} timeline frames..."
      // The name is the first non-blank line of the trimmed goal, cut to 60 characters, or a fixed
      // default. Example: goal "  Check battery\nthen report" gives "Check battery".
      val markdown = DemoTraceRecorder.buildSkillMarkdown(
        trace = trace,
        skillName = demoGoal.value.trim().lineSequence().firstOrNull { it.isNotBlank() }?.take(60) ?: "Recorded Android Demo",
        summary = "App-local skill draft generated from a recorded phone demonstration.",
      )
      val refined = demoSkillDraftRefiner.refine(trace, markdown, recordingEvidence)
      val installResult = withContext(Dispatchers.IO) {
        installDemoSkill(localSkillRegistry, refined, recordingEvidence)
      }
      demoMessage.value = "${installResult.result.message} ${refined.message} " +
        "Captured ${trace.events.size} events and ${trace.uiSnapshots.size} timeline frames. " +
        "Replay evidence saved for future additional demos."
      // Flagged as an error when the install fails, or when the refiner's message starts with
      // "Model refinement failed" or says no concrete skill goal was inferred.
      demoMessageIsError.value =
        !installResult.result.success ||
          refined.message.startsWith("Model refinement failed") ||
          refined.message.contains("did not infer a concrete skill goal")
      if (installResult.result.success) {
        // The goal text is cleared only after a successful install, so a failed attempt keeps it
        // for another try.
        demoGoal.value = ""
        loadSkills(scope, skills, isLoading, message, runtimeClient, skillSummaryStore, backendKey, onSkillCountChanged, false)
        // Opening installResult.skillId switches the screen to the new skill's detail.
        loadSkillDetail(scope, selectedSkillId, runSummary, shareMessage, shareRecipient, skills, selectedSkill, isDetailLoading, runtimeClient, selectedImprovementRunIds, pendingImprovementMarkdown, pendingImprovementPreview, improvementMessage, improvementMessageIsError, exportMessage, exportMessageIsError, installResult.skillId)
      }
    }.onFailure { error ->
      if (error is CancellationException) throw error
      demoMessage.value = error.message ?: "Unable to save demo skill."
      demoMessageIsError.value = true
    }
    // Reached after either branch or after a caught failure, so the target and the drafting flag
    // reset; a cancellation rethrown above skips both resets.
    demoTargetSkillId.value = null
    isDemoDrafting.value = false
  }
}

// Stops an active demo recording and resets the demo state, unless the demo is busy.
fun cancelDemoRecording(
    demoBusy: MutableState<Boolean>,
    demoSnapshot: MutableState<DemoTraceSnapshot>,
    demoError: MutableState<String?>,
    demoStatus: MutableState<String>,
    demoRecording: MutableState<Boolean>
) {
    // At the screen's calls the parameters receive, in order, the drafting flag, the trace state,
    // demoTargetSkillId, demoMessage and demoMessageIsError, so a cancel clears the target skill,
    // writes the status text into the demo message and clears its error flag. Nothing happens
    // while a draft is being compiled.
    if (isDemoBusy(demoBusy)) return
    // Sampling stops without the flush used by Stop, and DemoTraceRecorder.cancel supplies the
    // snapshot shown afterwards.
    DalraVexAccessibilityService.stopDemoTimelineSampling()
    setDemoSnapshot(demoSnapshot, DemoTraceRecorder.cancel())
    setDemoError(demoError, null)
    setDemoStatus(demoStatus, "Recording cancelled.")
    setDemoBusy(demoRecording, false)
}

/**
 * Runs the registry review on a local draft and, on success, shows the updated detail from the
 * registry and reloads the list. The registry calls run directly on the caller's thread, not in a
 * coroutine. At the screen's call skillBusy is the delete flag and onError is the skill count
 * callback, passed on to loadSkills unchanged.
 */
private fun reviewDraftSkill(
    runtimeLabel: String,
    localSkillRegistry: LocalSkillRegistry,
    skillBusy: MutableState<Boolean>,
    skillMessage: MutableState<String>,
    skillError: MutableState<Boolean>,
    selectedSkill: MutableState<SkillDetail?>,
    scope: CoroutineScope,
    skills: MutableState<List<SkillSummary>>,
    refreshing: MutableState<Boolean>,
    errorMessageStore: MutableState<String>,
    client: RuntimeClient,
    skillSummaryStore: SkillSummaryStore,
    onError: (Int) -> Unit,
    skill: SkillDetail,
) {
    if (runtimeLabel != "app-local" || isSkillBusy(skillBusy)) return
    val result = localSkillRegistry.reviewStoredSkill(skill.id)
    setSkillMessage(skillMessage, result.message)
    setSkillError(skillError, !result.success)
    if (result.success) {
        // If the registry cannot find the skill after a successful review, the shown detail stays
        // as it was.
        localSkillRegistry.find(skill.id)?.let {
            SkillDetailMemoryCache.put(it)
            selectedSkill.setSelectedSkill(it)
        }
        // This reload passes showBusy = false, so the list on screen stays without a spinner.
        loadSkills(scope, skills, refreshing, errorMessageStore, client, skillSummaryStore, runtimeLabel, onError, showBusy = false)
    }
}

/**
 * Deletes a local draft through the registry, closes the confirmation dialog whatever the result,
 * and on success removes the skill from the memory cache, closes its detail and reloads the list.
 * At the screen's call, validationMessages, rerunPayload, rerunStatus, detailError and
 * detailLoading receive the improvement run ids, pending markdown, preview, message and its error
 * flag, and are passed straight to clearSelectedSkill.
 */
private fun deleteDraftSkill(
    runtimeLabel: String,
    localSkillRegistry: LocalSkillRegistry,
    skillBusy: MutableState<Boolean>,
    pendingDeleteId: MutableState<String?>,
    skillMessage: MutableState<String>,
    skillError: MutableState<Boolean>,
    selectedSkillId: MutableState<String?>,
    selectedSkill: MutableState<SkillDetail?>,
    selectedRun: MutableState<SkillRunSummary?>,
    validationMessages: MutableState<List<String>>,
    rerunPayload: MutableState<String?>,
    rerunStatus: MutableState<String>,
    detailError: MutableState<String>,
    detailLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    skills: MutableState<List<SkillSummary>>,
    refreshing: MutableState<Boolean>,
    errorMessageStore: MutableState<String>,
    client: RuntimeClient,
    skillSummaryStore: SkillSummaryStore,
    onError: (Int) -> Unit,
    skillId: String,
) {
    if (runtimeLabel != "app-local" || isSkillBusy(skillBusy)) return
    val result = localSkillRegistry.deleteStoredSkill(skillId)
    // Clears pendingDeleteSkillId, which closes the confirmation dialog.
    setSelectedSkillId(pendingDeleteId, null)
    setSkillMessage(skillMessage, result.message)
    setSkillError(skillError, !result.success)
    if (result.success) {
        SkillDetailMemoryCache.remove(skillId)
        // clearSelectedSkill also blanks skillMessage and skillError, so after a successful delete
        // the result message set above does not remain; only a failure message stays on screen.
        clearSelectedSkill(
            selectedSkillId,
            selectedSkill,
            selectedRun,
            skillMessage,
            skillError,
            validationMessages,
            rerunPayload,
            rerunStatus,
            detailError,
            detailLoading
        )
        loadSkills(scope, skills, refreshing, errorMessageStore, client, skillSummaryStore, runtimeLabel, onError, showBusy = false)
    }
}

/**
 * A button that clears the pending delete id, closing the confirmation dialog, and is disabled
 * while skillBusy is set; its click lambda is remembered per state holder.
 */
@Composable
private fun clearSelectionButton(
    pendingDeleteId: MutableState<String?>,
    skillBusy: MutableState<Boolean>,
) {
    val enabled = !isSkillBusy(skillBusy)
    val onClick = remember(pendingDeleteId) {
        {
            setSelectedSkillId(pendingDeleteId, null)
        }
    }
    TextButton(
        enabled = enabled,
        onClick = onClick
    ) {
        Text("Hide selection")
    }
}

/**
 * A button that runs deleteDraftSkill for one skill id and is disabled while skillBusy is set; its
 * click lambda is remembered and rebuilt when any of the listed keys changes.
 */
@Composable
private fun deleteDraftButton(
    runtimeLabel: String,
    localSkillRegistry: LocalSkillRegistry,
    pendingDeleteId: MutableState<String?>,
    skillMessage: MutableState<String>,
    skillError: MutableState<Boolean>,
    selectedSkillId: MutableState<String?>,
    detailError: MutableState<String>,
    detailLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    skills: MutableState<List<SkillSummary>>,
    client: RuntimeClient,
    skillSummaryStore: SkillSummaryStore,
    onError: (Int) -> Unit,
    skillId: String,
    skillBusy: MutableState<Boolean>,
    selectedSkill: MutableState<SkillDetail?>,
    selectedRun: MutableState<SkillRunSummary?>,
    validationMessages: MutableState<List<String>>,
    rerunPayload: MutableState<String?>,
    rerunStatus: MutableState<String>,
    refreshing: MutableState<Boolean>,
    errorMessageStore: MutableState<String>,
) {
    val enabled = !isSkillBusy(skillBusy)
    val onClick = remember(
        runtimeLabel,
        localSkillRegistry,
        pendingDeleteId,
        skillMessage,
        skillError,
        selectedSkillId,
        detailError,
        detailLoading,
        scope,
        skills,
        client,
        skillSummaryStore,
        onError,
        skillId
    ) {
        {
            deleteDraftSkill(
                runtimeLabel,
                localSkillRegistry,
                skillBusy,
                pendingDeleteId,
                skillMessage,
                skillError,
                selectedSkillId,
                selectedSkill,
                selectedRun,
                validationMessages,
                rerunPayload,
                rerunStatus,
                detailError,
                detailLoading,
                scope,
                skills,
                refreshing,
                errorMessageStore,
                client,
                skillSummaryStore,
                onError,
                skillId
            )
        }
    }
    TextButton(
        enabled = enabled,
        onClick = onClick
    ) {
        Text("Delete draft")
    }
}

// Lazy-list item content for the shared imports section. Imports are locked while a demo
// is recording or a skill is running.
@Composable
private fun LazyItemScope.SharedSkillImportsItem(
    sharedImports: List<SkillImportRecord>,
    sharedImportStatus: MutableState<String>,
    sharedImportBusy: MutableState<Boolean>,
    demoRecording: MutableState<Boolean>,
    skillRunning: MutableState<Boolean>,
    onImport: (SkillImportRecord) -> Unit,
    onDismiss: (SkillImportRecord) -> Unit
) {
    // At the screen's call demoRecording is isDemoDrafting and skillRunning is the skill list
    // loading flag; if either is true the section receives the locked flag as true.
    SharedSkillImportsSection(
        sharedImports,
        sharedImportStatus.value,
        sharedImportBusy.value,
        demoRecording.value || skillRunning.value,
        onImport,
        onDismiss
    )
}

// Lazy-list item content for the demo-to-skill card.
@Composable
private fun LazyItemScope.DemoToSkillItem(
    demoTaskText: MutableState<String>,
    demoTrace: MutableState<DemoTraceSnapshot>,
    demoStatus: MutableState<String>,
    demoBusy: MutableState<Boolean>,
    demoGenerating: MutableState<Boolean>,
    onStartRecording: () -> Unit,
    onCreateSkill: () -> Unit,
    onDiscardDemo: () -> Unit,
    onClearTrace: () -> Unit
) {
    // Remembered per state holder, so the same change lambda is passed down on each recomposition.
    val onTaskTextChange = remember(demoTaskText) {
        { text: String -> demoTaskText.value = text }
    }
    // Accessibility status is read each time this item composes and passed down as a plain
    // Boolean.
    DemoToSkillCard(
        demoTaskText.value,
        demoTrace.value,
        demoStatus.value,
        demoBusy.value,
        demoGenerating.value,
        DalraVexAccessibilityService.isConnected(),
        onTaskTextChange,
        onStartRecording,
        onCreateSkill,
        onDiscardDemo,
        onClearTrace
    )
}

@Composable
private fun LazyItemScope.EmptySkillsItem(
    emptyMessage: String,
    skillsLoading: MutableState<Boolean>
) {
    EmptySkillsCard(skillsLoading.value, emptyMessage)
}

@Composable
private fun LazyItemScope.SystemSkillsItem(
    systemSkills: List<SkillSummary>,
    systemSkillsExpanded: MutableState<Boolean>,
    loadSkillDetail: (String) -> Unit
) {
    // Toggling flips the saveable expanded flag, so the section keeps its open state across
    // recreation.
    val onToggle = remember(systemSkillsExpanded) {
        { systemSkillsExpanded.value = !systemSkillsExpanded.value }
    }
    // Adapts the id callback to take a summary; it is rebuilt whenever a different callback
    // instance is passed in.
    val onSkillClick = remember(loadSkillDetail) {
        { skill: SkillSummary -> loadSkillDetail(skill.id) }
    }
    SystemSkillsSection(systemSkills, systemSkillsExpanded.value, onToggle, onSkillClick)
}

// The library's title row; Refresh reloads the skills and the shared imports.
@Composable
private fun SkillsHeader(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
) {
    ScreenHeader("Skills", "Reusable workflows the agent can follow.") {
        // The spinner replaces the Refresh button while loading, so a refresh cannot be started a
        // second time from here.
        if (isRefreshing) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            TextButton(onClick = onRefresh) {
                Text("Refresh")
            }
        }
    }
}

// Filters the library by name, description, tags and the other fields matchesSearch reads.
@Composable
private fun SkillSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    onClearQuery: () -> Unit,
) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        label = { Text("Search skills") },
        singleLine = true,
        colors = onDarkTextFieldColors(),
        trailingIcon = {
            if (query.isNotEmpty()) {
                // Clear appears only while the field holds text.
                TextButton(onClick = onClearQuery) {
                    Text("Clear")
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
}

// One pill per SkillLibraryFilter; the selected id is the one stored in the screen state.
@Composable
private fun SkillLibraryFilters(
    selected: String,
    onSelected: (String) -> Unit,
) {
    val filters = SkillLibraryFilter.entries
    val filterItem = SkillLibraryFilterItem(filters, selected, onSelected)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(filters.size) { index -> filterItem(this, index) }
    }
}

// Up to three recent runs that fell back, failed or were cancelled.
private fun SkillDetail.defaultImprovementRunIds(): List<String> =
    recentRuns.filter { it.isImprovementCandidate() }.take(3).map { it.runId }

/**
 * A run counts when it needed fallback or ended failed or cancelled, whatever else is true of it;
 * skillImprovementPreview counts diagnostic runs by the same test.
 */
private fun SkillRunSummary.isImprovementCandidate(): Boolean =
    fallbackRequired || status == SkillRunStatus.Failed || status == SkillRunStatus.Cancelled

/**
 * Builds the instruction block handed to chat with a skill. Example for preferFastPath true: four
 * lines naming the skill id and name and ending with "Route preference: fast_path_first"; trim
 * drops the final line break.
 */
private fun SkillDetail.skillTaskInstructionPrefix(preferFastPath: Boolean): String = buildString {
    appendLine("DalraVex selected skill:")
    appendLine("Selected skill id: $id")
    appendLine("Selected skill name: $name")
    appendLine("Route preference: ${if (preferFastPath) "fast_path_first" else "skill_guided_plan"}")
}.trim()

// Receiver is the improved markdown.
private fun String.skillImprovementPreview(
    previousMarkdown: String,
    runs: List<SkillRunSummary>
): String {
    val changedSections = changedMarkdownSections(previousMarkdown, this)
    val previousFastPath = previousMarkdown.localFastPathSections()
    val nextFastPath = localFastPathSections()
    // Compares the first fast-path section of each version after normalizing whitespace, giving
    // added, removed, updated, kept, or not included when neither version has one.
    val fastPathNote = when {
        previousFastPath.isBlank() && nextFastPath.isNotBlank() -> "Fast path: added a runnable plan."
        previousFastPath.isNotBlank() && nextFastPath.isBlank() -> "Fast path: removed because it was not reliable."
        previousFastPath.isNotBlank() && nextFastPath.isNotBlank() &&
            previousFastPath.normalizedMarkdownBlock() != nextFastPath.normalizedMarkdownBlock() -> "Fast path: updated."
        nextFastPath.isNotBlank() -> "Fast path: kept."
        else -> "Fast path: not included."
    }
    // Diagnostic and successful counts need not add up to runs.size, since a run in any other
    // status without fallback counts in neither. Example: one failed run, one completed run with
    // fallback and one plain completed run give 2 diagnostic and 1 successful.
    val diagnosticCount = runs.count {
        it.fallbackRequired || it.status == SkillRunStatus.Failed || it.status == SkillRunStatus.Cancelled
    }
    val successCount = runs.count { it.status == SkillRunStatus.Completed && !it.fallbackRequired }
    // At most five changed section names are listed; with none, the wording note is used instead.
    val sectionNote = if (changedSections.isEmpty()) {
        "Changed sections: compact wording and metadata only."
    } else {
        "Changed sections: ${changedSections.take(5).joinToString(", ")}."
    }
    return buildString {
        // Example first line for one run: "- Based on 1 selected run: 1 diagnostic, 0 successful."
        appendLine(
            "- Based on ${runs.size} selected run${if (runs.size == 1) "" else "s"}: " +
                "$diagnosticCount diagnostic, $successCount successful."
        )
        appendLine("- $sectionNote")
        appendLine("- $fastPathNote")
        if (diagnosticCount > 0) {
            appendLine("- Focus: make future fallback or failed cases easier to recover from.")
        } else {
            appendLine("- Focus: preserve successful behavior while tightening reusable guidance.")
        }
        appendLine("- Apply will replace the current local draft; discard keeps the existing skill.")
    }.trim()
}

// Names of sections present in either markdown whose normalized content differs.
private fun changedMarkdownSections(previous: String, next: String): List<String> =
    (previous.markdownSectionNames() + next.markdownSectionNames()).distinct().filter { section ->
        previous.markdownSection(section).normalizedMarkdownBlock() !=
            next.markdownSection(section).normalizedMarkdownBlock()
    }

/**
 * Prefers the Local Fast Paths section and falls back to Local Fast Path Plan; the result is empty
 * when neither has content.
 */
private fun String.localFastPathSections(): String {
  return listOf("Local Fast Paths", "Local Fast Path Plan")
    .map { markdownSection(it) }
    .firstOrNull { it.isNotBlank() }
    .orEmpty()
}

/**
 * Collects level-2 heading titles in document order, duplicates included; lines starting with
 * three hashes are left out.
 */
private fun String.markdownSectionNames(): List<String> =
  lineSequence()
    .map { it.trim() }
    .filter { it.startsWith("## ") && !it.startsWith("### ") }
    .map {
      it.removePrefix("## ")
        .trim()
        .ifBlank { "Untitled" }
    }
    .toList()

// Returns the text after the "## title" heading line up to the next level-2 heading,
// using running line offsets to find both positions.
private fun String.markdownSection(title: String): String {
  val startHeading = "## $title"
  // runningFold starts at 0 and adds each line's length plus one for its line break, so zipping
  // pairs each line with its start index. Example: for "a\n## Tools\nx" the pairs are (0, a), (2,
  // ## Tools) and (11, x), so startLine is 2. Matching trims the line and ignores case, and the
  // first match wins.
  val startLine = lineSequence().runningFold(0) { index, line -> index + line.length + 1 }.zip(lineSequence()).firstOrNull {
    it.second.trim().equals(startHeading, ignoreCase = true)
  }?.first ?: return ""
  // contentStart skips the heading text, so it points at the heading's line break and the returned
  // section begins with it; in the example 2 + 8 gives 10.
  val contentStart = startLine + substring(startLine).lineSequence().first().length
  val start = contentStart
  // drop(1) skips the rest of the heading line, the first line of substring(start); the next
  // level-2 heading ends the section, otherwise it runs to the end of the text. In the example the
  // section is "\nx", from 10 to 12.
  val end = substring(start)
    .lineSequence()
    .runningFold(start) { index, line -> index + line.length + 1 }
    .zip(substring(start).lineSequence())
    .drop(1)
    .firstOrNull { entry ->
      val line = entry.second.trim()
      line.startsWith("## ") && !line.startsWith("### ")
    }?.first ?: length
  return substring(start, end)
}

/**
 * Trims each line and drops blank ones, so indentation and blank-line changes do not count as a
 * changed section.
 */
private fun String.normalizedMarkdownBlock(): String =
  lineSequence()
    .map { it.trim() }
    .filter { it.isNotBlank() }
    .joinToString("\n")

/**
 * Library card for recording a new demo: goal field, Record and Stop, Cancel and Refresh, status
 * lines and summary chips. Record is enabled only when no trace is active, Stop and Cancel only
 * while one is, and every chip calls onRefresh.
 */
@Composable
private fun DemoToSkillCard(
  goal: String,
  trace: DemoTraceSnapshot,
  message: String,
  messageIsError: Boolean,
  isDrafting: Boolean,
  accessibilityReady: Boolean,
  onGoalChanged: (String) -> Unit,
  onStart: () -> Unit,
  onStop: () -> Unit,
  onCancel: () -> Unit,
  onRefresh: () -> Unit,
) {
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(8.dp),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
  ) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.weight(1f)) {
          Text("Demo to Skill", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
          Text("Record one flow, then compile it into a normal SKILL.md draft.", style = MaterialTheme.typography.bodySmall)
        }
        StatusPill(
          if (trace.active) "Recording" else "${trace.events.size} events",
          if (trace.active) Icons.Outlined.Circle else Icons.Outlined.CheckCircle,
        )
      }
      OutlinedTextField(
        value = goal,
        onValueChange = onGoalChanged,
        label = { Text("Goal") },
        placeholder = {
          Text("Example: search skills for podcast and summarize the top result")
        },
        colors = onDarkTextFieldColors(),
        supportingText = {
          Text("Choose one: fill the goal, record a demo, then compile the trace into a skill draft.")
        },
        minLines = 2,
        modifier = Modifier.fillMaxWidth(),
      )
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
          onClick = onStart,
          enabled = !trace.active,
          modifier = Modifier.weight(1f),
        ) {
          Icon(Icons.Outlined.RadioButtonChecked, contentDescription = "Record", modifier = Modifier.size(18.dp))
          Spacer(Modifier.width(8.dp))
          Text("Record Demo")
        }
        Button(onClick = onStop, enabled = trace.active, modifier = Modifier.weight(1f)) {
          Icon(Icons.Outlined.StopCircle, contentDescription = "Stop", modifier = Modifier.size(18.dp))
          Spacer(Modifier.width(8.dp))
          Text("Stop")
        }
      }
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
          onClick = onCancel,
          enabled = trace.active,
          modifier = Modifier.weight(1f),
        ) {
          Icon(Icons.Outlined.StopCircle, contentDescription = "Cancel", modifier = Modifier.size(18.dp))
          Spacer(Modifier.width(8.dp))
          Text("Cancel")
        }
        OutlinedButton(onClick = onRefresh, modifier = Modifier.weight(1f)) {
          Text("Refresh")
        }
      }
      LabelValue("Accessibility", if (accessibilityReady) "ready for demo capture" else "required for demo capture")
      // While drafting, the Draft line shows a fixed status instead of the message.
      LabelValue("Draft", if (isDrafting) "compiling skill" else message)
      // An error message appears twice: in the Draft line and again below in the error color.
      if (messageIsError && message.isNotBlank()) {
        Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
      }
      Text("Draft stays user-created. Skip this if you already know the skill you want.", style = MaterialTheme.typography.bodySmall)
      // Chips appear only when the trace has at least one workflow stage, and the target package
      // label is cut to 34 characters.
      if (trace.workflowStages().isNotEmpty()) {
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          AssistChip(onClick = onRefresh, label = { Text("${trace.events.size} events") })
          AssistChip(onClick = onRefresh, label = { Text("${trace.workflowStages().size} steps") })
          val target = trace.primaryPackage()
          if (target != null) {
            AssistChip(onClick = onRefresh, label = { Text("Target: ${target.take(34)}") })
          }
        }
      }
    }
  }
}

// Content of the demo-to-skill card: title, status text, name field, record buttons and message line.
@Composable
fun DemoToSkillCardContent(
  snapshot: DemoTraceSnapshot,
  recordingName: String,
  onRecordingNameChange: (String) -> Unit,
  demoMessage: String,
  demoMessageIsError: Boolean,
  isDrafting: Boolean,
  accessibilityEnabled: Boolean,
  onStartRecording: () -> Unit,
  onStopRecording: () -> Unit,
  onCancelRecording: () -> Unit,
  onDiscardDraft: () -> Unit,
) {
  Column(
    modifier = Modifier.padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.SpaceBetween,
      modifier = Modifier.fillMaxWidth(),
    ) {
      Column(
        verticalArrangement = Arrangement.spacedBy(3.dp),
        modifier = Modifier.weight(1f),
      ) {
        Text("Record a Demo Skill", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // Status priority: drafting first, then an active recording, then the Accessibility state.
        Text(
          when {
            isDrafting -> "Refining the recording into a reusable skill draft..."
            snapshot.active -> "Recording ${snapshot.events.size} events"
            accessibilityEnabled -> "Capture one walkthrough and save it as a local skill draft."
            else -> "Enable Accessibility before recording a phone walkthrough."
          },
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
        )
      }
      if (snapshot.active) {
        Surface(
          color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
          shape = RoundedCornerShape(999.dp),
        ) {
          Text(
            "Recording",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
          )
        }
      } else if (isDrafting) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
      }
    }

    // The name cannot be edited during a recording or while a draft is compiling.
    OutlinedTextField(
      value = recordingName,
      onValueChange = onRecordingNameChange,
      modifier = Modifier.fillMaxWidth(),
      maxLines = 3,
      minLines = 2,
      label = { Text("Workflow Name") },
      enabled = !snapshot.active && !isDrafting,
      placeholder = { Text("Open YouTube") },
    )

    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      if (snapshot.active) {
        Button(
          onClick = onStopRecording,
          enabled = !isDrafting,
        ) {
          Text("Stop")
        }
        TextButton(
          onClick = onCancelRecording,
          enabled = !isDrafting,
        ) {
          Text("Cancel")
        }
      } else {
        // Start needs Accessibility and no draft in progress; while drafting it is disabled and
        // shows the Drafting label.
        Button(
          onClick = onStartRecording,
          enabled = accessibilityEnabled && !isDrafting,
        ) {
          Text(if (isDrafting) "Drafting..." else "Start Recording")
        }
        TextButton(onClick = onDiscardDraft, enabled = !isDrafting) {
          Text("Discard Draft")
        }
      }
    }

    if (demoMessage.isNotBlank()) {
      Text(
        demoMessage,
        color = if (demoMessageIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}

// Helpers that build skill file names, read skill markdown from a shared package,
// and set screen state values.
private fun skillExportFileName(skillName: String, packageId: String): String {
  // Example: name "My Skill!" gives my-skill.SKILL.md; a blank name falls back to the package id,
  // and a name with no allowed characters, such as "!!!", gives dalravex-skill.SKILL.md.
  val stem = skillName.ifBlank { packageId }.slugifySkillFileName().ifBlank { "dalravex-skill" }
  return "$stem.SKILL.md"
}

/**
 * Runs of characters outside a-z, 0-9, dot, underscore and hyphen become one hyphen, and leading
 * and trailing dots, hyphens and underscores are trimmed before the 80-character cut. Locale.US
 * keeps lowercasing the same on every device locale.
 */
private fun String.slugifySkillFileName(): String =
  lowercase(Locale.US)
    .replace(Regex("[^a-z0-9._-]+"), "-")
    .trim('.', '-', '_')
    .take(80)

/**
 * Reads content.skillMarkdown, falling back to content.skill_markdown, and returns it trimmed.
 * Malformed JSON, a missing content object or blank markdown all give null, which exportSkillFile
 * reports as a package without SKILL.md content.
 */
private fun skillMarkdownFromSharePackage(sharePackage: String): String? =
  runCatching {
    JSONObject(sharePackage)
      .optJSONObject("content")
      ?.let {
        it.optString("skillMarkdown").ifBlank { it.optString("skill_markdown") }
      }
      ?.takeIf { it.isNotBlank() }
      ?.trim()
  }.getOrNull()

/**
 * More thin setters, each writing the given value into its state.
 */
private fun setSkillSummaries(state: MutableState<List<SkillSummary>>, value: List<SkillSummary>) {
  state.value = value
}

private fun setNostrContacts(state: MutableState<List<NostrContact>>, value: List<NostrContact>) {
  state.value = value
}

private fun setQuery(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setFilter(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setSkillDetail(state: MutableState<SkillDetail?>, value: SkillDetail?) {
  state.value = value
}

private fun setNoteBody(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setRunSummary(state: MutableState<SkillRunSummary?>, value: SkillRunSummary?) {
  state.value = value
}

private fun setStatusText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setErrorText(state: MutableState<String?>, value: String?) {
  state.value = value
}

private fun setDraftText(state: MutableState<String>, value: String) {
  state.value = value
}

fun setImportRecords(state: MutableState<List<SkillImportRecord>>, value: List<SkillImportRecord>) {
  state.value = value
}

fun setNoteText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setNameText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setSelectedIndex(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun setPathText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setUrlText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setTraceSnapshot(state: MutableState<DemoTraceSnapshot>, value: DemoTraceSnapshot) {
  state.value = value
}

private fun setMessageText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setKeyText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setOwnerText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setRelayList(state: MutableState<List<String>>, value: List<String>) {
  state.value = value
}

private fun setPackageText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setBodyText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setTitleText(state: MutableState<String>, value: String) {
  state.value = value
}

/**
 * Replaces the stored local skill with the pending improvement draft. On success the draft and
 * preview are cleared, the detail is re-read from the registry and cached, the run selection
 * returns to its defaults, and the list reloads without a spinner; on failure the draft stays, so
 * Apply can be tried again.
 */
private fun applySkillImprovement(
    scope: CoroutineScope,
    registry: LocalSkillRegistry,
    pendingMarkdown: MutableState<String?>,
    isImprovingSkill: MutableState<Boolean>,
    pendingPreview: MutableState<String>,
    improvementMessage: MutableState<String>,
    improvementMessageIsError: MutableState<Boolean>,
    selectedSkill: MutableState<SkillDetail?>,
    selectedImprovementRunIds: MutableState<List<String>>,
    skills: MutableState<List<SkillSummary>>,
    skillsLoading: MutableState<Boolean>,
    skillsMessage: MutableState<String>,
    client: RuntimeClient,
    skillSummaryStore: SkillSummaryStore,
    backendKey: String,
    onSkillCountChanged: (Int) -> Unit,
    previous: SkillDetail,
) {
    // Without a pending draft there is nothing to apply, and no message is set.
    val markdown = pendingMarkdown.value ?: return
    scope.launch {
        isImprovingSkill.value = true
        val result = registry.replaceStoredSkill(previous.id, markdown)
        isImprovingSkill.value = false
        if (result.result.success) {
            pendingMarkdown.value = null
            pendingPreview.value = ""
            improvementMessage.value = "Improvement applied."
            improvementMessageIsError.value = false
            registry.find(previous.id)?.let { updated ->
                SkillDetailMemoryCache.put(updated)
                selectedSkill.value = updated
                selectedImprovementRunIds.value = updated.defaultImprovementRunIds()
            }
            loadSkills(
                scope,
                skills,
                skillsLoading,
                skillsMessage,
                client,
                skillSummaryStore,
                backendKey,
                onSkillCountChanged,
                false,
            )
        } else {
            improvementMessage.value = result.result.message
            improvementMessageIsError.value = true
        }
    }
}

/**
 * Drops the draft and preview but keeps the selected runs, so a new draft can be generated from
 * the same selection.
 */
private fun discardSkillImprovement(
    pendingMarkdown: MutableState<String?>,
    pendingPreview: MutableState<String>,
    improvementMessage: MutableState<String>,
    improvementMessageIsError: MutableState<Boolean>,
) {
    pendingMarkdown.value = null
    pendingPreview.value = ""
    improvementMessage.value = "Improvement draft discarded."
    improvementMessageIsError.value = false
}

/**
 * Closes the detail view and clears its run, draft message and improvement state. At the screen's
 * calls, detailStatus and isDetailLoading receive the draft management message and its error flag.
 * Share and export messages are left alone here; loadSkillDetail resets them when a skill opens.
 */
private fun clearSelectedSkill(
    selectedSkillId: MutableState<String?>,
    selectedSkill: MutableState<SkillDetail?>,
    selectedRunSummary: MutableState<SkillRunSummary?>,
    detailStatus: MutableState<String>,
    isDetailLoading: MutableState<Boolean>,
    selectedImprovementRunIds: MutableState<List<String>>,
    pendingMarkdown: MutableState<String?>,
    pendingPreview: MutableState<String>,
    improvementMessage: MutableState<String>,
    improvementMessageIsError: MutableState<Boolean>,
) {
    selectedSkillId.value = null
    selectedSkill.value = null
    selectedRunSummary.value = null
    detailStatus.value = ""
    isDetailLoading.value = false
    selectedImprovementRunIds.value = emptyList()
    pendingMarkdown.value = null
    pendingPreview.value = ""
    improvementMessage.value = ""
    improvementMessageIsError.value = false
}

/**
 * Starts a demo trace and the accessibility sampler. With no skill, the prompt is the typed goal
 * and Stop later creates a new skill; with a skill, its id becomes the target and the prompt
 * describes an additional demo, using primaryUse or, when that is blank, the description. At the
 * screen's calls isRecordingDemo is demoMessageIsError, so starting clears any earlier error.
 */
private fun startDemoRecording(
    backendKey: String,
    demoSkillId: MutableState<String?>,
    demoPrompt: MutableState<String>,
    demoTrace: MutableState<DemoTraceSnapshot>,
    demoMessage: MutableState<String>,
    isRecordingDemo: MutableState<Boolean>,
    skill: SkillDetail? = null,
) {
    // Demo recording is only available on the app-local backend.
    if (backendKey != "app-local") return
    demoSkillId.value = skill?.id
    val prompt = if (skill == null) {
        demoPrompt.value
    } else {
        "Additional demo for ${skill.name}: ${skill.primaryUse.ifBlank { skill.description }}"
    }
    demoTrace.value = DemoTraceRecorder.start(prompt)
    // The returned flag changes only the message: the trace has already started above even when
    // sampling reports that Accessibility is not connected.
    val accessibilityReady = DalraVexAccessibilityService.startDemoTimelineSampling()
    demoMessage.value =
        if (accessibilityReady) {
            if (skill == null) {
                "Recording started. Leave DalraVex, perform the task once, pause briefly on the completed screen, then return here and stop recording."
            } else {
                "Recording an additional demo for ${skill.name}. Perform the task, pause briefly on the completed screen, then return here and stop recording."
            }
        } else {
            "Recording started, but Accessibility is not connected. Enable Accessibility before performing the demo."
        }
    isRecordingDemo.value = false
}
