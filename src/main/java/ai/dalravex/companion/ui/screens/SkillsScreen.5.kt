package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.runtime.local.DemoSkillDraftRefiner
import ai.dalravex.companion.runtime.local.LocalSkillRegistry
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun exportSkillFile(
    scope: CoroutineScope,
    isExportingSkill: MutableState<Boolean>,
    registry: LocalSkillRegistry,
    context: Context,
    exportMessage: MutableState<String>,
    exportMessageIsError: MutableState<Boolean>,
    client: RuntimeClient,
    detail: SkillDetail,
) {
    // Returns early while an export is running. The flag is cleared in the finally block, so an
    // error or early return never leaves it set.
    if (isExportingSkill.getExportingSkill()) return
    scope.launch {
        isExportingSkill.setExportingSkill(true)
        exportMessage.setExportMessage("Preparing skill file...")
        exportMessageIsError.setExportMessageIsError(false)
        try {
            // The local registry is tried first. The runtime share package is used only when the
            // registry returns null for this id.
            val markdown = registry.exportMarkdown(detail.id)
                ?: run {
                    val shared = client.shareSkill(detail.id)
                    if (!shared.success) {
                        exportMessage.setExportMessage(shared.message.ifBlank { "Unable to create skill package for export." })
                        exportMessageIsError.setExportMessageIsError(true)
                        // Leaving the coroutine here still runs the finally block, so the
                        // exporting flag is reset.
                        return@launch
                    }
                    shared.packageJson.skillMarkdownFromSharePackage()
                }
            if (markdown.isNullOrBlank()) {
                exportMessage.setExportMessage("This skill package did not include SKILL.md content.")
                exportMessageIsError.setExportMessageIsError(true)
                return@launch
            }
            // The mkdirs result is not checked. If the directory is missing, writeText throws and
            // the catch reports it.
            val exportDir = File(context.filesDir, "workspace/skill-exports").apply { mkdirs() }
            val fileName = skillExportFileName(detail.name, detail.id)
            val file = File(exportDir, fileName)
            file.writeText(markdown)
            // The authority is the package name plus ".files". getUriForFile throws if no provider
            // with that authority covers this file, and the catch below reports that as an export
            // error.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
            val intent = Intent(Intent.ACTION_SEND)
                .setType("text/markdown")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "DalraVex skill: ${detail.name}")
                .putExtra(Intent.EXTRA_TEXT, "DalraVex reusable SKILL.md: ${detail.name}")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The ClipData carries the URI so the read grant also reaches the app picked in the
            // chooser.
            intent.clipData = ClipData.newUri(context.contentResolver, fileName, uri)
            context.startActivity(Intent.createChooser(intent, "Export skill"))
            exportMessage.setExportMessage("Prepared $fileName.")
            exportMessageIsError.setExportMessageIsError(false)
        } catch (error: Exception) {
            exportMessage.setExportMessage(error.message ?: "Unable to export skill file.")
            exportMessageIsError.setExportMessageIsError(true)
        } finally {
            isExportingSkill.setExportingSkill(false)
        }
    }
}

private fun rememberSkillRun(
    selectedSkill: MutableState<SkillDetail?>,
    pendingImprovementMarkdown: MutableState<String?>,
    improvementRunIds: MutableState<List<String>>,
    summary: SkillRunSummary,
) {
    // Summaries for a skill other than the one currently open are ignored.
    val current = selectedSkill.getSelectedSkill() ?: return
    if (current.id != summary.skillId) return
    // One entry per run, newest first.
    val merged = (listOf(summary) + current.recentRuns)
        .distinctBy { it.runId }
        .sortedByDescending { it.startedAt ?: 0L }
    val updated = current.copy(recentRuns = merged)
    selectedSkill.setSelectedSkill(updated)
    SkillDetailMemoryCache.put(updated)
    // Runs are auto-selected only while no draft is pending. The newest run goes first and the
    // list is capped at three, so [b, c, d] plus a gives [a, b, c].
    if (pendingImprovementMarkdown.getPendingImprovementMarkdown() == null && summary.isImprovementCandidate()) {
        improvementRunIds.setImprovementRunIds(
            (listOf(summary.runId) + improvementRunIds.getImprovementRunIds()).distinct().take(3),
        )
    }
}

private fun toggleImprovementRun(
    improvementRunIds: MutableState<List<String>>,
    pendingImprovementMarkdown: MutableState<String?>,
    pendingImprovementPreview: MutableState<String?>,
    improvementMessage: MutableState<String?>,
    improvementMessageIsError: MutableState<Boolean>,
    runId: String,
) {
    improvementRunIds.setImprovementRunIds(
        if (improvementRunIds.getImprovementRunIds().contains(runId)) {
            improvementRunIds.getImprovementRunIds() - runId
        } else {
            improvementRunIds.getImprovementRunIds() + runId
        },
    )
    // Any change to the selection discards the pending draft and its message, because the draft
    // came from the old selection.
    pendingImprovementMarkdown.setPendingImprovementMarkdown(null)
    pendingImprovementPreview.setPendingImprovementPreview("")
    improvementMessage.setImprovementMessage("")
    improvementMessageIsError.setImprovementMessageIsError(false)
}

private fun improveSkillFromHistory(
    selectedRuntime: String,
    scope: CoroutineScope,
    improvementRunIds: MutableState<List<String>>,
    improvementMessage: MutableState<String?>,
    improvementMessageIsError: MutableState<Boolean>,
    registry: LocalSkillRegistry,
    refiner: DemoSkillDraftRefiner,
    isImprovingSkill: MutableState<Boolean>,
    pendingImprovementMarkdown: MutableState<String?>,
    pendingImprovementPreview: MutableState<String?>,
    detail: SkillDetail,
) {
    // This does nothing, with no message, unless the runtime is "app-local".
    if (selectedRuntime != "app-local") return
    // The order follows recentRuns, not the order of selection. Selected ids missing from
    // recentRuns are dropped.
    val selectedRuns = detail.recentRuns.filter { improvementRunIds.getImprovementRunIds().contains(it.runId) }
    if (selectedRuns.isEmpty()) {
        improvementMessage.setImprovementMessage("Select at least one run first.")
        improvementMessageIsError.setImprovementMessageIsError(true)
        return
    }
    scope.launch {
        isImprovingSkill.setImprovingSkill(true)
        improvementMessage.setImprovementMessage("Generating improvement draft...")
        improvementMessageIsError.setImprovementMessageIsError(false)
        val currentMarkdown = registry.skillContext(detail.id)
        val result = refiner.improveFromHistory(
            currentMarkdown,
            selectedRuns,
        )
        isImprovingSkill.setImprovingSkill(false)
        if (result.refined) {
            pendingImprovementMarkdown.setPendingImprovementMarkdown(result.markdown)
            pendingImprovementPreview.setPendingImprovementPreview(
                result.markdown.skillImprovementPreview(
                    previousMarkdown = currentMarkdown,
                    runs = selectedRuns,
                ),
            )
            improvementMessage.setImprovementMessage(result.message)
            improvementMessageIsError.setImprovementMessageIsError(false)
        } else {
            // A failed refinement also clears any draft left from an earlier attempt.
            pendingImprovementMarkdown.setPendingImprovementMarkdown(null)
            pendingImprovementPreview.setPendingImprovementPreview("")
            improvementMessage.setImprovementMessage(result.message)
            improvementMessageIsError.setImprovementMessageIsError(true)
        }
    }
}
