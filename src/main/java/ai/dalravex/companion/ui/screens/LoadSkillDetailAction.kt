/*
 * Builds a no-argument handler that loads the detail of one skill fixed at construction,
 * forwarding that skill's id, the scope, the runtime client and fourteen screen state holders to
 * loadSkillDetail. The holders cover selection, run summary, share, improvement and export state,
 * so the callee can write any of them in one call. Holding MutableState references lets writes the
 * callee makes later reach the live screen.
 */
package ai.dalravex.companion.ui.screens

/**
 * Only the id of the captured summary is used, so loading a different skill needs a new instance
 * rather than a change to the skills list.
 */
internal class LoadSkillDetailAction(
    private val skill: ai.dalravex.companion.runtime.SkillSummary,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val selectedSkillId: androidx.compose.runtime.MutableState<String?>,
    private val runSummary: androidx.compose.runtime.MutableState<ai.dalravex.companion.runtime.SkillRunSummary?>,
    private val shareMessage: androidx.compose.runtime.MutableState<String>,
    private val shareRecipient: androidx.compose.runtime.MutableState<String>,
    private val skills: androidx.compose.runtime.MutableState<List<ai.dalravex.companion.runtime.SkillSummary>>,
    private val selectedSkill: androidx.compose.runtime.MutableState<ai.dalravex.companion.runtime.SkillDetail?>,
    private val isDetailLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val runtimeClient: ai.dalravex.companion.runtime.RuntimeClient,
    private val selectedImprovementRunIds: androidx.compose.runtime.MutableState<List<String>>,
    private val pendingImprovementMarkdown: androidx.compose.runtime.MutableState<String?>,
    private val pendingImprovementPreview: androidx.compose.runtime.MutableState<String>,
    private val improvementMessage: androidx.compose.runtime.MutableState<String>,
    private val improvementMessageIsError: androidx.compose.runtime.MutableState<Boolean>,
    private val exportMessage: androidx.compose.runtime.MutableState<String>,
    private val exportMessageIsError: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    // This is an expression body with no steps of its own, so invoke returns whatever
    // loadSkillDetail returns.
    override fun invoke() = loadSkillDetail(
        skillId = skill.id,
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
    )
}
