package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.accessibility.DalraVexAccessibilityService
import ai.dalravex.companion.runtime.NostrContact
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillImportRecord
import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.runtime.SkillStatus
import ai.dalravex.companion.runtime.SkillSummary
import ai.dalravex.companion.runtime.local.DemoSkillDraftRefiner
import ai.dalravex.companion.runtime.local.DemoTraceRecorder
import ai.dalravex.companion.runtime.local.LocalSkillRegistry
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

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
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Each helper is created once per context and reused across recompositions.
    val skillSummaryStore = remember(context) { SkillSummaryStore(context) }
    val localSkillRegistry = remember(context) { LocalSkillRegistry(context) }
    val demoSkillDraftRefiner = remember(context) { DemoSkillDraftRefiner(context) }
    // Seed from the cached summaries so the list can show before the
    // refresh launched below has run.
    val skills = remember(backendKey) { mutableStateOf(skillSummaryStore.load(backendKey)) }
    val nostrContacts = remember { mutableStateOf<List<NostrContact>>(emptyList()) }
    val filterId = rememberSaveable { mutableStateOf(SkillLibraryFilter.All.id) }
    val selectedSkillId = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedSkill = remember { mutableStateOf<SkillDetail?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val isDetailLoading = remember { mutableStateOf(false) }
    val message = remember {
        // "Loading skills..." shows only when the cache gave nothing. Otherwise cached skills are
        // listed without a banner.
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
    // Saved so a reset token already applied is not applied again after recreation.
    val lastAppliedResetToken = rememberSaveable { mutableIntStateOf(0) }

    // Demo recording state.
    val demoGoal = rememberSaveable { mutableStateOf("") }
    // The skill a demo recording targets.
    val demoTargetSkillId = rememberSaveable { mutableStateOf<String?>(null) }
    // Starts from the recorder's current snapshot and is refreshed when the backend changes.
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
    // A non-null value means an improvement is waiting to be applied or discarded. The view
    // receives only that yes/no.
    val pendingImprovementMarkdown = remember { mutableStateOf<String?>(null) }
    val pendingImprovementPreview = remember { mutableStateOf("") }
    val improvementMessage = rememberSaveable { mutableStateOf("") }
    val improvementMessageIsError = rememberSaveable { mutableStateOf(false) }
    val isImproving = remember { mutableStateOf(false) }

    LaunchedEffect(resetToken) {
        // Zero is the default and means no reset. The last applied token is saved, so after
        // recreation the effect re-runs with the same token and does not close the skill again.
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

    LaunchedEffect(selectedSkillId.value, selectedSkill.value?.id, isDetailLoading.value) {
        val skillId = selectedSkillId.value
        // Loads only when the open id differs from the loaded detail and no load is running.
        // isDetailLoading is an effect key, so the check runs again once a load ends. After
        // recreation only the saved id survives, and this reloads its detail.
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

    // Selection is cleared before reloading, since an open skill may not exist on the new backend.
    // The last loadSkills argument is true only when no cached summaries were seeded.
    LaunchedEffect(backendKey) {
        selectedSkillId.value = null
        selectedSkill.value = null
        runSummary.value = null
        refreshDemoTrace(demoTrace)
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
        // A failed contact lookup leaves the list empty, and the rest of this effect still
        // completes.
        nostrContacts.value = runCatching { runtimeClient.listNostrContacts() }.getOrDefault(emptyList())
    }

    LaunchedEffect(importReviewToken) {
        // Unlike the backend load above, this import load passes true as its last flag.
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

    // Enabled only while a skill is open, so back from the list goes to the parent.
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

    // Captured once per composition, so the confirm action deletes the id the dialog was opened
    // for.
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
                            pendingDeleteSkillId,
                            draftManagementMessage,
                            draftManagementMessageIsError,
                            selectedSkillId,
                            improvementMessage,
                            improvementMessageIsError,
                            scope,
                            skills,
                            runtimeClient,
                            skillSummaryStore,
                            onSkillCountChanged,
                            deleteSkillId,
                            isDeletingDraft,
                            selectedSkill,
                            runSummary,
                            selectedImprovementRunIds,
                            pendingImprovementMarkdown,
                            pendingImprovementPreview,
                            isLoading,
                            message,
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

    val openSkillId = selectedSkillId.value
    if (openSkillId != null) {
        // Falls back to the memory cache so the view has something to show while the full detail
        // loads.
        val detail = selectedSkill.value ?: SkillDetailMemoryCache.get(openSkillId)
        // Only editable local skills can be managed as drafts.
        val canManageSkill = backendKey == "app-local" && detail != null && !isReadOnlySystemSkill(detail)
        // Needs canManageSkill, so drafts are managed only on the app-local backend.
        val isDraft = canManageSkill && detail?.status == SkillStatus.Draft
        val isReadOnly = detail != null && isReadOnlySystemSkill(detail)
        // When no detail is loaded and no demo target is set, both sides are null and this is
        // true.
        val isDemoTarget = demoTargetSkillId.value == detail?.id
        val demoActive = demoTrace.value.active && isDemoTarget
        // Counts events in the shared recorder's snapshot, whichever skill started the recording.
        val demoEventCount = demoTrace.value.events.size
        // Demo messages stay with the skill they were recorded for and do not show on other
        // skills.
        val demoMessageForSkill = if (isDemoTarget) demoMessage.value else ""
        val demoDraftingForSkill = isDemoDrafting.value && isDemoTarget
        val accessibilityConnected = DalraVexAccessibilityService.isConnected()
        val trustedContacts = nostrContacts.value.filter { it.trusted }

        // Arguments are positional. canManageSkill fills three separate slots, so the order must
        // match SkillDetailView's parameter list.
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
                onUseSkillInChat("Use \"${skill.name}\": ", skillTaskInstructionPrefix(skill, false))
            },
            { skill: SkillDetail ->
                onUseSkillInChat("Use quick route for \"${skill.name}\": ", skillTaskInstructionPrefix(skill, true))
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
                    pendingImprovementMarkdown,
                    localSkillRegistry,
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
        // Returning here means the library list is never composed while a skill is open. The
        // detail view replaces the whole screen until the selection is cleared.
        return
    }

    val activeQuery = searchQuery.value.trim()
    // Status is matched without regard to case, so "Pending" and "PENDING" both count.
    val pendingImports = imports.value.filter { it.status.equals("pending", ignoreCase = true) }
    // Internal index skills are hidden; read-only system skills are listed
    // apart from the user's own skills.
    val visibleSkills = skills.value.filterNot { isInternalIndexSkill(it) }
    val userSkills = visibleSkills.filterNot { isReadOnlySystemSkill(it) }
    val systemSkills = visibleSkills.filter { isReadOnlySystemSkill(it) }
    val filteredUserSkills =
        userSkills.filter { skill ->
            SkillLibraryFilter.matches(filterId.value, skill) && matchesSearch(skill, activeQuery)
        }
    // System skills pass any category under All. Otherwise they must match the chosen category
    // like user skills.
    val filteredSystemSkills =
        systemSkills.filter { skill ->
            (filterId.value == SkillLibraryFilter.All.id || SkillLibraryFilter.matches(filterId.value, skill)) &&
                matchesSearch(skill, activeQuery)
        }
    // The system section appears only under All or Installed, and only when something in it
    // matches.
    val showSystemSkills =
        (filterId.value == SkillLibraryFilter.All.id || filterId.value == SkillLibraryFilter.Installed.id) &&
            filteredSystemSkills.isNotEmpty()
    // Branch order sets the priority. Loading wins, then an empty library, then the search, then
    // the category. For example, the query "mail" with no hits shows 'No skills match "mail"' even
    // when a category filter is also set.
    val emptyLibraryMessage =
        when {
            isLoading.value -> message.value
            visibleSkills.isEmpty() -> "No user-visible skills yet. Generated, imported, or installed skills will appear here."
            activeQuery.isNotBlank() -> "No skills match \"$activeQuery\"."
            filterId.value != SkillLibraryFilter.All.id -> "No skills in this category."
            // Reached under the All filter when only system skills exist.
            userSkills.isEmpty() -> "No user skills yet. Generated, imported, or installed skills will appear here."
            else -> message.value
        }

    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
    ) {
        if (pendingImports.isNotEmpty()) {
            // The import message is shown only while some import is still pending.
            item { Text(importMessage.value) }
        }
        if (filteredUserSkills.isEmpty()) {
            item { Text(emptyLibraryMessage) }
        }
        // Lazy keys must be unique across the whole column. User and system skills come from the
        // same predicate with opposite senses, so the two items blocks never share an id.
        items(filteredUserSkills, key = { it.id }) { skill: SkillSummary ->
            Text(
                text = skill.name,
                modifier = Modifier.clickable { selectedSkillId.value = skill.id },
            )
        }
        if (showSystemSkills) {
            items(filteredSystemSkills, key = { it.id }) { skill: SkillSummary ->
                Text(
                    text = skill.name,
                    modifier = Modifier.clickable { selectedSkillId.value = skill.id },
                )
            }
        }
    }
}
