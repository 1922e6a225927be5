package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.accessibility.DalraVexAccessibilityService
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.runtime.SkillSummary
import ai.dalravex.companion.runtime.local.DemoSkillDraftRefiner
import ai.dalravex.companion.runtime.local.DemoTraceRecorder
import ai.dalravex.companion.runtime.local.DemoTraceSnapshot
import ai.dalravex.companion.runtime.local.LocalSkillRegistry
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

// Stops an active demo recording and resets the demo state, unless the demo is busy.
fun cancelDemoRecording(
    demoBusy: MutableState<Boolean>,
    demoSnapshot: MutableState<DemoTraceSnapshot>,
    demoError: MutableState<String?>,
    demoStatus: MutableState<String>,
    demoRecording: MutableState<Boolean>
) {
    // A busy demo is left untouched, so a cancel tap during demo work changes no state.
    if (isDemoBusy(demoBusy)) return
    // Timeline sampling stops before the recorder is cancelled, so no sample arrives after the
    // snapshot is reset.
    DalraVexAccessibilityService.stopDemoTimelineSampling()
    setDemoSnapshot(demoSnapshot, DemoTraceRecorder.cancel())
    setDemoError(demoError, null)
    setDemoStatus(demoStatus, "Recording cancelled.")
    // The recording flag is cleared last, after the snapshot, error and status have been replaced.
    setDemoBusy(demoRecording, false)
}

/**
 * Works only on the "app-local" runtime and only while no skill action is busy. On success it
 * stores the registry's fresh copy in the cache and the selection, then reloads the list.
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
    // The message is shown on both outcomes; only the error flag depends on success.
    setSkillError(skillError, !result.success)
    if (result.success) {
        // If the registry no longer finds the skill, cache and selection keep their old values,
        // but the list is still reloaded.
        localSkillRegistry.find(skill.id)?.let {
            SkillDetailMemoryCache.put(it)
            setSelectedSkill(selectedSkill, it)
        }
        // This reload passes reset = false, unlike the header refresh, which uses the default.
        loadSkills(scope, skills, refreshing, errorMessageStore, client, skillSummaryStore, runtimeLabel, onError, reset = false)
    }
}

/**
 * Has the same "app-local" and busy guards as review. On success the skill is dropped from the
 * cache and the selection, and the list is reloaded.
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
    rerunPayload: MutableState<String>,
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
    // The pending delete id is cleared whatever the result, so the confirmation closes on failure
    // too.
    setSelectedSkillId(pendingDeleteId, null)
    setSkillMessage(skillMessage, result.message)
    setSkillError(skillError, !result.success)
    if (result.success) {
        // The cache entry goes only when the registry reports success, so a failed delete keeps
        // the cached detail.
        SkillDetailMemoryCache.remove(skillId)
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
        loadSkills(scope, skills, refreshing, errorMessageStore, client, skillSummaryStore, runtimeLabel, onError, reset = false)
    }
}

/**
 * Clears only the pending delete id; the selected skill id is left as is.
 */
@Composable
private fun clearSelectionButton(
    pendingDeleteId: MutableState<String?>,
    skillBusy: MutableState<Boolean>,
) {
    val enabled = !isSkillBusy(skillBusy)
    // Keyed on the state holder, so the lambda survives recompositions while enabled is read again
    // each time.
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
    rerunPayload: MutableState<String>,
    rerunStatus: MutableState<String>,
    refreshing: MutableState<Boolean>,
    errorMessageStore: MutableState<String>,
) {
    val enabled = !isSkillBusy(skillBusy)
    // The lambda is rebuilt only when a listed key changes. Holders not listed, such as skillBusy
    // or selectedSkill, stay the ones captured when it was last built.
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

// Builds the skills list: header, imports, app-local tools, search, filters, skills and footer.
private fun LazyListScope.skillsListContent(
    imports: List<SkillSummary>,
    runtimeLabel: String,
    skills: List<SkillSummary>,
    endReached: Boolean,
    scope: CoroutineScope,
    skillsStore: MutableState<List<SkillSummary>>,
    client: RuntimeClient,
    skillSummaryStore: SkillSummaryStore,
    onError: (Int) -> Unit,
    refreshing: MutableState<Boolean>,
    errorMessageStore: MutableState<String>,
    importsLoaded: MutableState<Boolean>,
    importsStatus: MutableState<String>,
    importsError: MutableState<String>,
    importsMessage: MutableState<String>,
    loadingImports: MutableState<Boolean>,
    selectedImport: MutableState<String?>,
    demoQuestion: MutableState<String>,
    demoStatus: MutableState<String>,
    demoBusy: MutableState<Boolean>,
    demoRecording: MutableState<Boolean>,
    draftSkillRefiner: DemoSkillDraftRefiner,
    localSkillRegistry: LocalSkillRegistry,
    skillBusy: MutableState<Boolean>,
    skillMessage: MutableState<String>,
    skillError: MutableState<Boolean>,
    selectedSkillId: MutableState<String?>,
    selectedSkill: MutableState<SkillDetail?>,
    detailLoading: MutableState<Boolean>,
    demoSnapshot: MutableState<DemoTraceSnapshot>,
    demoError: MutableState<String?>,
    selectedRun: MutableState<SkillRunSummary?>,
    validationMessages: MutableState<List<String>>,
    rerunPayload: MutableState<String>,
    rerunStatus: MutableState<String>,
    detailError: MutableState<String>,
    pendingDeleteId: MutableState<String?>,
    pendingConfirmation: MutableState<String?>,
    searchStore: MutableState<String>,
    filterStore: MutableState<String>,
    emptyMessage: String,
    localImports: List<String>,
    importsRefreshVersion: MutableState<Int>,
) {
    item {
        // Skills are reloaded first, then imports, with both import flags set to true.
        val onRefresh = remember(scope, skillsStore, client, skillSummaryStore, runtimeLabel, onError) {
            {
                loadSkills(scope, skillsStore, refreshing, errorMessageStore, client, skillSummaryStore, runtimeLabel, onError)
                loadImports(scope, importsLoaded, client, importsStatus, importsError, importsMessage, true, true)
            }
        }
        SkillsHeader(onRefresh, isRefreshing(refreshing))
    }

    // A non-blank import query keeps the section visible even when it matches no imports.
    if (importsLoading(loadingImports) || imports.isNotEmpty() || importQuery(importsMessage).isNotBlank()) {
        item {
            importsSection(
                imports,
                scope,
                client,
                skillsStore,
                skillSummaryStore,
                runtimeLabel,
                onError,
                importsMessage,
                importsError,
                selectedImport,
                importsLoaded,
                importsStatus,
                refreshing,
                errorMessageStore
            )
        }
    }

    // Demo recording and draft tools exist only on the "app-local" runtime.
    if (runtimeLabel == "app-local") {
        item {
            appLocalSection(
                demoQuestion,
                runtimeLabel,
                demoStatus,
                demoBusy,
                demoRecording,
                scope,
                draftSkillRefiner,
                localSkillRegistry,
                skillsStore,
                client,
                skillSummaryStore,
                onError,
                skillBusy,
                skillMessage,
                skillError,
                selectedSkillId,
                selectedSkill,
                detailLoading,
                demoSnapshot,
                demoError,
                refreshing,
                errorMessageStore,
                selectedRun,
                validationMessages,
                rerunPayload,
                rerunStatus,
                detailError,
                pendingDeleteId,
                pendingConfirmation
            )
        }
    }

    item {
        val onQueryChange = remember(searchStore) {
            { input: String -> setSearchQuery(searchStore, input) }
        }
        val onClearQuery = remember(searchStore) {
            { setSearchQuery(searchStore, "") }
        }
        SkillSearchField(searchQuery(searchStore), onQueryChange, onClearQuery)
    }
    item {
        val onSelect = remember(filterStore) {
            { filter: String -> setLibraryFilter(filterStore, filter) }
        }
        SkillLibraryFilters(libraryFilter(filterStore), onSelect)
    }

    // The empty state shows only while more may still load. An empty list with endReached true
    // renders no rows and goes straight to the footer.
    if (skills.isEmpty() && !endReached) {
        item {
            emptySkillsState(emptyMessage, refreshing)
        }
    } else {
        // Item keys are skill ids, and LazyList throws on a duplicate key, so ids must be unique
        // within the list.
        items(
            skills,
            key = { it.id }
        ) { skill ->
            skillItem(
                skill,
                scope,
                skillBusy,
                skillMessage,
                skillsStore,
                client,
                skillError,
                selectedSkillId,
                selectedSkill,
                detailLoading,
                selectedRun,
                validationMessages,
                rerunPayload,
                rerunStatus,
                detailError,
                pendingDeleteId,
                pendingConfirmation
            )
        }
    }

    // The footer appears only once the end of the list is reached.
    if (endReached) {
        item {
            importsFooter(
                localImports,
                importsRefreshVersion,
                scope,
                skillBusy,
                skillMessage,
                skillsStore,
                client,
                skillError,
                selectedSkillId,
                selectedSkill,
                detailLoading,
                selectedRun,
                validationMessages,
                rerunPayload,
                rerunStatus,
                detailError,
                pendingDeleteId,
                pendingConfirmation
            )
        }
    }
}
