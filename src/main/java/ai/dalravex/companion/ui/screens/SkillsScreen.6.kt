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
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
  demoTrace: MutableState<DemoTraceSnapshot?>,
  demoTargetSkillId: MutableState<String?>,
  skills: MutableState<List<SkillSummary>>,
  isLoading: MutableState<Boolean>,
  message: MutableState<String>,
  runtimeClient: RuntimeClient,
  skillSummaryStore: SkillSummaryStore,
  onSkillCountChanged: (Int) -> Unit,
  selectedSkillId: MutableState<String>,
  runSummary: MutableState<SkillRunSummary?>,
  shareMessage: MutableState<String>,
  shareRecipient: MutableState<String>,
  selectedSkill: MutableState<SkillDetail?>,
  isDetailLoading: MutableState<Boolean>,
  selectedImprovementRunIds: MutableState<List<String>>,
  pendingImprovementMarkdown: MutableState<String?>,
  pendingImprovementPreview: MutableState<String?>,
  improvementMessage: MutableState<String>,
  improvementMessageIsError: MutableState<Boolean>,
  exportMessage: MutableState<String>,
  exportMessageIsError: MutableState<Boolean>,
  demoGoal: MutableState<String>,
) {
  // Only the app-local backend records demos, and the drafting flag stops a second tap from
  // starting another stop while one is still running.
  if (backendKey != "app-local" || isDemoDrafting.value) return
  isDemoDrafting.value = true
  demoMessage.value = "Finishing the recording and collecting the final screen state..."
  demoMessageIsError.value = false
  scope.launch {
    runCatching {
      // Flushing the timeline sampler before stopping the recorder lets the last screen frames
      // reach the trace.
      DalraVexAccessibilityService.stopDemoTimelineSamplingAndFlush()
      val trace = DemoTraceRecorder.stop().also { demoTrace.value = it }
      // The trace is rejected only when both events and snapshots are empty; either one alone is
      // enough to continue.
      if (trace.events.isEmpty() && trace.uiSnapshots.isEmpty()) {
        demoMessage.value = "No reusable demo events were captured. Enable Accessibility and perform the demo outside DalraVex."
        demoMessageIsError.value = true
        return@runCatching
      }
      val recordingEvidence = demoSkillDraftRefiner.prepareReplayEvidence(trace)
      val existingSkillId = demoTargetSkillId.value
      if (existingSkillId != null) {
        demoMessage.value = "Merging this demo into the current skill..."
        val existingMarkdown = localSkillRegistry.skillContext(existingSkillId)
        if (existingMarkdown.isBlank()) {
          demoMessage.value = "No local skill draft was found for this demo."
          demoMessageIsError.value = true
          return@runCatching
        }
        // Evidence already stored for the skill is combined with this recording; with nothing
        // stored, the recording's evidence is used alone.
        val replayEvidence = localSkillRegistry.replayEvidence(existingSkillId)
          ?.mergedWith(recordingEvidence)
          ?: recordingEvidence
        val refined = demoSkillDraftRefiner.addDemoToSkill(existingMarkdown, trace, replayEvidence)
        // Only the install runs on the IO dispatcher; the state writes around it stay on the
        // scope's dispatcher.
        val installResult = withContext(Dispatchers.IO) {
          updatedSkillInstall(localSkillRegistry, existingSkillId, refined, replayEvidence)
        }
        demoMessage.value = "${installResult.result.message} ${refined.message} " +
          "Captured ${trace.events.size} events and ${trace.uiSnapshots.size} timeline frames. " +
          "Replay evidence updated."
        // Refiner failures are detected only by the text of their message, so changing that
        // wording changes whether an error is shown.
        demoMessageIsError.value = !installResult.result.success || refined.message.startsWith("Model merge failed")
        if (installResult.result.success) {
          loadSkills(scope, skills, isLoading, message, runtimeClient, skillSummaryStore, backendKey, onSkillCountChanged, false)
          loadSkillDetail(scope, selectedSkillId, runSummary, shareMessage, shareRecipient, skills, selectedSkill, isDetailLoading, runtimeClient, selectedImprovementRunIds, pendingImprovementMarkdown, pendingImprovementPreview, improvementMessage, improvementMessageIsError, exportMessage, exportMessageIsError, existingSkillId)
        }
        return@runCatching
      }
      demoMessage.value = "Drafting a reusable skill from ${trace.events.size} events and ${trace.uiSnapshots.size} timeline frames..."
      // The skill name is the first non-blank line of the goal, cut to 60 characters, e.g. "\n
      // Open Wi-Fi settings\nthen..." gives "Open Wi-Fi settings"; a blank goal falls back to the
      // default name.
      val markdown = DemoTraceRecorder.buildSkillMarkdown(
        trace = trace,
        skillName = demoGoal.value.trim().lineSequence().firstOrNull { it.isNotBlank() }?.take(60) ?: "Recorded Android Demo",
        summary = "App-local skill draft generated from a recorded phone demonstration.",
      )
      val refined = demoSkillDraftRefiner.refine(trace, markdown, recordingEvidence)
      val installResult = withContext(Dispatchers.IO) {
        installNewDemoSkill(localSkillRegistry, refined, recordingEvidence)
      }
      demoMessage.value = "${installResult.result.message} ${refined.message} " +
        "Captured ${trace.events.size} events and ${trace.uiSnapshots.size} timeline frames. " +
        "Replay evidence saved for future additional demos."
      demoMessageIsError.value =
        !installResult.result.success ||
          refined.message.startsWith("Model refinement failed") ||
          refined.message.contains("did not infer a concrete skill goal")
      if (installResult.result.success) {
        // The goal is kept after a failed install so the user can retry without retyping it.
        demoGoal.value = ""
        loadSkills(scope, skills, isLoading, message, runtimeClient, skillSummaryStore, backendKey, onSkillCountChanged, false)
        loadSkillDetail(scope, selectedSkillId, runSummary, shareMessage, shareRecipient, skills, selectedSkill, isDetailLoading, runtimeClient, selectedImprovementRunIds, pendingImprovementMarkdown, pendingImprovementPreview, improvementMessage, improvementMessageIsError, exportMessage, exportMessageIsError, installResult.skillId)
      }
    }.onFailure { error ->
      if (error is CancellationException) throw error
      // Cancellation is rethrown rather than shown as a message, so the two resets below do not
      // run in that case.
      demoMessage.value = error.message ?: "Unable to save demo skill."
      demoMessageIsError.value = true
    }
    // After success or a handled failure, the next demo creates a new skill unless a target is
    // chosen again.
    demoTargetSkillId.value = null
    isDemoDrafting.value = false
  }
}
