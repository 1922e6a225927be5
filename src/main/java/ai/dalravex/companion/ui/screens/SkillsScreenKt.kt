package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.accessibility.DalraVexAccessibilityService
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.runtime.SkillSummary
import ai.dalravex.companion.runtime.local.DemoTraceRecorder
import ai.dalravex.companion.runtime.local.DemoTraceSnapshot
import ai.dalravex.companion.runtime.local.LocalSkillRegistry
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // Without a pending draft there is nothing to apply, so no coroutine is launched.
    val markdown = pendingMarkdown.value ?: return
    scope.launch {
        isImprovingSkill.value = true
        val result = registry.replaceStoredSkill(previous.id, markdown)
        // The busy flag is cleared before the result is checked, so it resets on both success and
        // failure.
        isImprovingSkill.value = false
        if (result.result.success) {
            pendingMarkdown.value = null
            pendingPreview.value = ""
            improvementMessage.value = "Improvement applied."
            improvementMessageIsError.value = false
            // The detail is re-read from the registry so the cache and the selection show the
            // stored version. If the lookup returns null, the previous selection stays.
            registry.find(previous.id)?.let { updated ->
                SkillDetailMemoryCache.put(updated)
                selectedSkill.value = updated
                // The run selection is reset to the updated skill's defaults, since earlier
                // choices refer to the replaced content.
                selectedImprovementRunIds.value = updated.defaultImprovementRunIds()
            }
            // The list is reloaded so summaries and the reported skill count reflect the
            // replacement.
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
            // On failure the draft stays pending, so it can be applied again or discarded.
            improvementMessage.value = result.result.message
            improvementMessageIsError.value = true
        }
    }
}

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
    // Every detail and improvement field is reset, so a pending draft never carries over to
    // another skill.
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
    // A null id marks a fresh demo rather than an additional demo for an existing skill.
    demoSkillId.value = skill?.id
    val prompt = if (skill == null) {
        demoPrompt.value
    } else {
        "Additional demo for ${skill.name}: ${skill.primaryUse.ifBlank { skill.description }}"
    }
    demoTrace.value = DemoTraceRecorder.start(prompt)
    // Recording goes ahead even when Accessibility is not connected; only the message changes.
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
