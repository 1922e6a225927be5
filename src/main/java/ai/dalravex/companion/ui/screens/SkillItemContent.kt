package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.runtime.SkillSummary
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * Supplies the content for one lazy-list row; an items block calls it with the row index. It is not
 * a subtype of the composable item lambda, since the Compose compiler does not rewrite a class's
 * override to the composable calling convention. The index must be a valid position in items.
 */
internal class SkillItemContent(
    private val items: List<SkillSummary>,
    private val scope: CoroutineScope,
    private val selectedSkillId: MutableState<String?>,
    private val shareRecipient: MutableState<String>,
    private val skills: MutableState<List<SkillSummary>>,
    private val runtimeClient: RuntimeClient,
    private val improvementMessage: MutableState<String>,
    private val improvementMessageIsError: MutableState<Boolean>,
    private val exportMessage: MutableState<String>,
    private val exportMessageIsError: MutableState<Boolean>,
    private val runSummary: MutableState<SkillRunSummary?>,
    private val shareMessage: MutableState<String>,
    private val selectedSkill: MutableState<SkillDetail?>,
    private val isDetailLoading: MutableState<Boolean>,
    private val selectedImprovementRunIds: MutableState<List<String>>,
    private val pendingImprovementMarkdown: MutableState<String?>,
    private val pendingImprovementPreview: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Reading by index throws if the list's item count is larger than items.size, so the count
        // given to the list must match this list.
        val skill = items[index]
        // The click handler is rebuilt only when one of these inputs changes.
        val onClick = remember(
            scope,
            selectedSkillId,
            shareRecipient,
            skills,
            runtimeClient,
            improvementMessage,
            improvementMessageIsError,
            exportMessage,
            exportMessageIsError,
            skill
        ) {
            // Every state holder is passed through so that the click can update selection, detail
            // loading, improvement, export and share state for this skill.
            LoadSkillDetailAction(
                skill = skill,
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
                exportMessageIsError = exportMessageIsError
            )
        }
        // The card receives the cached handler, so a recomposition with unchanged keys reuses the
        // same lambda instance.
        SkillCard(skill = skill, onClick = onClick)
    }
}
