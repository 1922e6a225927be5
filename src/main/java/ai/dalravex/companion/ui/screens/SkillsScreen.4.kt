package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.runtime.SkillSummary
import ai.dalravex.companion.runtime.toDetail
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

private fun loadSkillDetail(
    scope: CoroutineScope,
    selectedSkillId: MutableState<String>,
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
        // Selection and share state switch to the new skill before the fetch, so the screen
        // reflects it while loading.
        selectedSkillId.value = skillId
        runSummary.value = null
        shareMessage.value = ""
        shareRecipient.value = ""
        val summary = skills.value.firstOrNull { it.id == skillId }
        val cached = SkillDetailMemoryCache.get(skillId)
        // Only replaced when switching skills; reloading the same skill keeps its current detail
        // instead of falling back to the cache or summary.
        if (selectedSkill.value?.id != skillId) {
            selectedSkill.value = cached ?: summary?.toDetail()
        }
        isDetailLoading.value = true
        val result = runCatching { runtimeClient.getSkill(skillId) }
        // On failure keep whatever detail is already shown, or fall back to the summary.
        val loaded = result.getOrElse { error ->
            if (error is CancellationException) throw error
            // With no shown detail and no summary, the launch ends before caching or resetting
            // anything.
            selectedSkill.value ?: summary?.toDetail() ?: return@launch
        }
        // A bare detail without inputs, named only by its id, is replaced by the summary's detail.
        val detail = if (loaded.inputs.isEmpty() && loaded.name == skillId && summary != null) {
            summary.toDetail()
        } else {
            loaded
        }
        // Cached so a later selection of this id shows it at once, before its fetch returns.
        SkillDetailMemoryCache.put(detail)
        selectedSkill.value = detail
        selectedImprovementRunIds.value = defaultImprovementRunIds(detail)
        pendingImprovementMarkdown.value = null
        pendingImprovementPreview.value = ""
        improvementMessage.value = ""
        improvementMessageIsError.value = false
        exportMessage.value = ""
        exportMessageIsError.value = false
        isDetailLoading.value = false
    }
}

private fun shareViaNostr(
    scope: CoroutineScope,
    shareRecipient: MutableState<String>,
    shareMessage: MutableState<String>,
    runtimeClient: RuntimeClient,
    onOpenSocialConversation: (String) -> Unit,
    isSharingSkill: MutableState<Boolean>,
    detail: SkillDetail,
) {
    // Trimmed so a whitespace-only entry counts as blank.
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
        // The result message is shown either way; the conversation opens only on success.
        if (result.success) {
            onOpenSocialConversation(recipient)
        }
    }
}
