package ai.dalravex.companion.ui.screens

/**
 * Holds every state holder that stopping a demo recording may write, including the skill detail
 * and improvement state. They are held as MutableState references so writes made later by the
 * callee land in the live screen state.
 */
internal class StopDemoRecordingAction(
    private val backendKey: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isDemoDrafting: androidx.compose.runtime.MutableState<Boolean>,
    private val demoMessage: androidx.compose.runtime.MutableState<String>,
    private val demoMessageIsError: androidx.compose.runtime.MutableState<Boolean>,
    private val demoSkillDraftRefiner: ai.dalravex.companion.runtime.local.DemoSkillDraftRefiner,
    private val localSkillRegistry: ai.dalravex.companion.runtime.local.LocalSkillRegistry,
    private val demoTrace: androidx.compose.runtime.MutableState<ai.dalravex.companion.runtime.local.DemoTraceSnapshot>,
    private val demoTargetSkillId: androidx.compose.runtime.MutableState<String?>,
    private val skills: androidx.compose.runtime.MutableState<List<ai.dalravex.companion.runtime.SkillSummary>>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val runtimeClient: ai.dalravex.companion.runtime.RuntimeClient,
    private val skillSummaryStore: SkillSummaryStore,
    private val onSkillCountChanged: (Int) -> Unit,
    private val selectedSkillId: androidx.compose.runtime.MutableState<String?>,
    private val runSummary: androidx.compose.runtime.MutableState<ai.dalravex.companion.runtime.SkillRunSummary?>,
    private val shareMessage: androidx.compose.runtime.MutableState<String>,
    private val shareRecipient: androidx.compose.runtime.MutableState<String>,
    private val selectedSkill: androidx.compose.runtime.MutableState<ai.dalravex.companion.runtime.SkillDetail?>,
    private val isDetailLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedImprovementRunIds: androidx.compose.runtime.MutableState<List<String>>,
    private val pendingImprovementMarkdown: androidx.compose.runtime.MutableState<String?>,
    private val pendingImprovementPreview: androidx.compose.runtime.MutableState<String>,
    private val improvementMessage: androidx.compose.runtime.MutableState<String>,
    private val improvementMessageIsError: androidx.compose.runtime.MutableState<Boolean>,
    private val exportMessage: androidx.compose.runtime.MutableState<String>,
    private val exportMessageIsError: androidx.compose.runtime.MutableState<Boolean>,
    private val demoGoal: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    // Every field goes through by name in a single call; nothing is read or changed here first.
    // The backend key and the two local components are fixed when this object is built, so a
    // change to them needs a new instance.
    override fun invoke() = stopDemoRecording(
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
    )
}
