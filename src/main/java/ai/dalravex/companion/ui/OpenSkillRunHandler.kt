/*
 * Wraps openSkillRun as a callable object, so a SkillRunSummary can be handed to it like a lambda
 * while the backend key and Compose state holders stay bound from construction.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.model.CompanionDestination
import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.SkillRunSummary
import androidx.compose.runtime.MutableState

/**
 * activeBackendKey is a plain String captured when the handler is built, so a change of active
 * backend needs a new instance; the MutableState holders are shared references, so whatever
 * openSkillRun reads or writes through them is the same state the UI observes.
 */
internal class OpenSkillRunHandler(
  private val activeBackendKey: String,
  private val pendingTaskNotificationRunIds: MutableState<List<String>>,
  private val activeSessionIdsByBackend: MutableState<Map<String, String>>,
  private val taskDraftsByBackend: MutableState<Map<String, String>>,
  private val taskAttachmentsByBackend: MutableState<Map<String, List<IntentAttachment>>>,
  private val showChatRecentListByBackend: MutableState<Map<String, Boolean>>,
  private val recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
  private val lastSeenSessionActivityEntries: MutableState<List<String>>,
  private val hasInitializedChatReadState: MutableState<Boolean>,
  private val sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
  private val destination: MutableState<CompanionDestination>,
) : (SkillRunSummary) -> Unit {
  override fun invoke(summary: SkillRunSummary) = openSkillRun(activeBackendKey, pendingTaskNotificationRunIds, activeSessionIdsByBackend, taskDraftsByBackend, taskAttachmentsByBackend, showChatRecentListByBackend, recentRunsByBackend, lastSeenSessionActivityEntries, hasInitializedChatReadState, sessionEntries, destination, summary)
}
