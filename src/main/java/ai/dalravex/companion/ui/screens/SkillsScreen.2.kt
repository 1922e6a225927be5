package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.NostrContact
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillImportRecord
import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.runtime.SkillSummary
import ai.dalravex.companion.runtime.local.DemoTraceRecorder
import ai.dalravex.companion.runtime.local.DemoTraceSnapshot
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These accessors read and write Compose state, so every write recomposes whatever reads that
 * state.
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

/**
 * Replaces the held trace with a new snapshot from the recorder each call.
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
  scope.launch {
    // A background refresh with items already shown skips the spinner, but a load with an empty
    // list always shows it.
    if (showBusy || readSkills(skills).isEmpty()) {
      setBusy(isLoading, true)
    }
    // The placeholder appears only when there is nothing on screen to replace.
    if (readSkills(skills).isEmpty()) {
      setMessage(message, "Loading skills...")
    }
    runCatching { client.listSkills() }
      .onSuccess { items ->
        setSkills(skills, summaryStore.save(items, backendKey))
        onSkillCountChanged(readSkills(skills).size)
      }
      .onFailure { error ->
        if (error is CancellationException) throw error
        setMessage(message, error.message ?: "Unable to load workspace skills.")
      }
    // An error message survives only while the list is empty; once any skills are present, every
    // message, including a fresh failure, is cleared.
    if (readSkills(skills).isEmpty() && readMessage(message).isBlank()) {
      setMessage(message, "No workspace skills were reported. Start DalraVex or install skills in the workspace.")
    } else if (readSkills(skills).isNotEmpty()) {
      setMessage(message, "")
    }
    // Cleared unconditionally, so a spinner started by an earlier call is also dropped here.
    setBusy(isLoading, false)
  }
}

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
    // listSkillImports already yields a Result, so no runCatching wrapper is needed; cancellation
    // is still rethrown from onFailure.
    client.listSkillImports()
      .onSuccess { items ->
        imports.value = items
        // Set only on success; after a failure the flag keeps its prior value.
        importsLoaded.value = true
      }
      .onFailure { error ->
        if (error is CancellationException) throw error
        // Errors are silent unless asked for, so background reloads leave the current message
        // alone.
        if (showErrors) {
          setMessage(message, error.message.orEmpty().ifBlank { "Unable to load skill imports." })
        }
      }
    // Busy is cleared only when this call set it, leaving a spinner owned by another loader
    // untouched.
    if (showBusy) {
      setBusy(isLoading, false)
    }
  }
}
