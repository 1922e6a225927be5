package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.SkillImportRecord
import ai.dalravex.companion.runtime.SkillSummary
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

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
    summaryStore: SkillSummaryStore?,
    backendMessageKey: String,
    onSkillCountChanged: (Int) -> Unit,
    import: SkillImportRecord,
) {
    // A tap that arrives while an accept or reject is still running is ignored.
    if (readIsImportBusy(isImportBusy)) return
    scope.launch {
        setIsImportBusy(isImportBusy, true)
        val result = try {
            skillsClient.acceptSkillImport(import.importId)
        } catch (error: Throwable) {
            // Cancellation is rethrown so the coroutine still stops instead of showing a cancel as
            // an import error.
            if (error is CancellationException) throw error
            setImportMessage(importMessage, error.message ?: "Unable to import shared skill.")
            setImportMessageIsError(importMessageIsError, true)
            setIsImportBusy(isImportBusy, false)
            // After a thrown error the import list is not refreshed; only the message and busy
            // flag change.
            return@launch
        }
        setImportMessage(importMessage, result.message)
        // A returned result with success false is still shown as an error.
        setImportMessageIsError(importMessageIsError, !result.success)
        // On failure the current import list is kept.
        val latestImports = try {
            skillsClient.listSkillImports()
        } catch (error: Throwable) {
            readImports(imports)
        }
        // The list is refreshed whether or not the runtime reported success.
        setImports(imports, latestImports)
        // Only a successful accept reloads skills, bypassing the cached summary so the skill count
        // reflects the new import.
        if (result.success) {
            loadSkills(
                scope = scope,
                skills = skills,
                isLoading = isLoading,
                message = message,
                skillsClient = skillsClient,
                summaryStore = summaryStore,
                backendMessageKey = backendMessageKey,
                onSkillCountChanged = onSkillCountChanged,
                useCachedSummary = false,
            )
        }
        setIsImportBusy(isImportBusy, false)
    }
}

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
            // Cancellation is rethrown so the coroutine still stops instead of showing a cancel as
            // a reject error.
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
