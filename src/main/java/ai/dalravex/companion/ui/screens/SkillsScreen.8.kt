package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.accessibility.DalraVexAccessibilityService
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillRunStatus
import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.runtime.SkillSummary
import ai.dalravex.companion.runtime.local.DemoTraceSnapshot
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Lazy-list item content for the shared imports section. Imports are locked while a demo
// is recording or a skill is running.
@Composable
private fun LazyItemScope.SharedSkillImportsItem(
    sharedImports: List<SharedSkillImport>,
    sharedImportStatus: MutableState<String>,
    sharedImportBusy: MutableState<Boolean>,
    demoRecording: MutableState<Boolean>,
    skillRunning: MutableState<Boolean>,
    onImport: (SharedSkillImport) -> Unit,
    onDismiss: (SharedSkillImport) -> Unit
) {
    // A single flag locks imports while a demo records or a skill runs.
    SharedSkillImportsSection(
        sharedImports,
        sharedImportStatus.value,
        sharedImportBusy.value,
        demoRecording.value || skillRunning.value,
        onImport,
        onDismiss
    )
}

// Lazy-list item content for the demo-to-skill card.
@Composable
private fun LazyItemScope.DemoToSkillItem(
    demoTaskText: MutableState<String>,
    demoTrace: MutableState<DemoTraceSnapshot>,
    demoStatus: MutableState<String>,
    demoBusy: MutableState<Boolean>,
    demoGenerating: MutableState<Boolean>,
    onStartRecording: () -> Unit,
    onCreateSkill: () -> Unit,
    onDiscardDemo: () -> Unit,
    onClearTrace: () -> Unit
) {
    // Keyed on the state holder, so the lambda stays the same across recompositions while the
    // holder is unchanged.
    val onTaskTextChange = remember(demoTaskText) {
        { text: String -> demoTaskText.value = text }
    }
    DemoToSkillCard(
        demoTaskText.value,
        demoTrace.value,
        demoStatus.value,
        demoBusy.value,
        demoGenerating.value,
        DalraVexAccessibilityService.isConnected(),
        onTaskTextChange,
        onStartRecording,
        onCreateSkill,
        onDiscardDemo,
        onClearTrace
    )
}

@Composable
private fun LazyItemScope.EmptySkillsItem(
    emptyMessage: String,
    skillsLoading: MutableState<Boolean>
) {
    EmptySkillsCard(skillsLoading.value, emptyMessage)
}

@Composable
private fun LazyItemScope.SystemSkillsItem(
    systemSkills: List<SkillSummary>,
    systemSkillsExpanded: MutableState<Boolean>,
    loadSkillDetail: (String) -> Unit
) {
    // Reads the current value when invoked, so repeated toggles flip it correctly without
    // recreating the lambda.
    val onToggle = remember(systemSkillsExpanded) {
        { systemSkillsExpanded.value = !systemSkillsExpanded.value }
    }
    val onSkillClick = remember(loadSkillDetail) {
        { skill: SkillSummary -> loadSkillDetail(skill.id) }
    }
    SystemSkillsSection(systemSkills, systemSkillsExpanded.value, onToggle, onSkillClick)
}

// Up to three recent runs that fell back, failed or were cancelled.
private fun SkillDetail.defaultImprovementRunIds(): List<String> =
    recentRuns.filter { it.isImprovementCandidate() }.take(3).map { it.runId }

private fun SkillRunSummary.isImprovementCandidate(): Boolean =
    fallbackRequired || status == SkillRunStatus.Failed || status == SkillRunStatus.Cancelled

/**
 * The trim drops the trailing newline that the last appendLine leaves.
 */
private fun SkillDetail.skillTaskInstructionPrefix(preferFastPath: Boolean): String = buildString {
    appendLine("DalraVex selected skill:")
    appendLine("Selected skill id: $id")
    appendLine("Selected skill name: $name")
    // These two values are the only route preferences this prefix can emit.
    appendLine("Route preference: ${if (preferFastPath) "fast_path_first" else "skill_guided_plan"}")
}.trim()

// Receiver is the improved markdown.
private fun String.skillImprovementPreview(
    previousMarkdown: String,
    runs: List<SkillRunSummary>
): String {
    val changedSections = changedMarkdownSections(previousMarkdown, this)
    val previousFastPath = previousMarkdown.localFastPathSections()
    val nextFastPath = localFastPathSections()
    // Branch order matters: added, removed and updated are checked before kept, so "kept" means
    // both fast paths exist and normalize to the same block.
    val fastPathNote = when {
        previousFastPath.isBlank() && nextFastPath.isNotBlank() -> "Fast path: added a runnable plan."
        previousFastPath.isNotBlank() && nextFastPath.isBlank() -> "Fast path: removed because it was not reliable."
        previousFastPath.isNotBlank() && nextFastPath.isNotBlank() &&
            previousFastPath.normalizedMarkdownBlock() != nextFastPath.normalizedMarkdownBlock() -> "Fast path: updated."
        nextFastPath.isNotBlank() -> "Fast path: kept."
        else -> "Fast path: not included."
    }
    // Same test as isImprovementCandidate; change both together so the preview counts the runs
    // that were picked by default.
    val diagnosticCount = runs.count {
        it.fallbackRequired || it.status == SkillRunStatus.Failed || it.status == SkillRunStatus.Cancelled
    }
    // A completed run that needed fallback counts as diagnostic, not successful. The two counts
    // need not add up to runs.size, since runs with any other status fall in neither.
    val successCount = runs.count { it.status == SkillRunStatus.Completed && !it.fallbackRequired }
    // Only the first five changed section names are listed. No change means only wording or
    // metadata outside any section differs.
    val sectionNote = if (changedSections.isEmpty()) {
        "Changed sections: compact wording and metadata only."
    } else {
        "Changed sections: ${changedSections.take(5).joinToString(", ")}."
    }
    return buildString {
        // Example: one run gives "Based on 1 selected run", three give "Based on 3 selected runs".
        appendLine(
            "- Based on ${runs.size} selected run${if (runs.size == 1) "" else "s"}: " +
                "$diagnosticCount diagnostic, $successCount successful."
        )
        appendLine("- $sectionNote")
        appendLine("- $fastPathNote")
        if (diagnosticCount > 0) {
            appendLine("- Focus: make future fallback or failed cases easier to recover from.")
        } else {
            appendLine("- Focus: preserve successful behavior while tightening reusable guidance.")
        }
        appendLine("- Apply will replace the current local draft; discard keeps the existing skill.")
    }.trim()
}

// Names of sections present in either markdown whose normalized content differs.
private fun changedMarkdownSections(previous: String, next: String): List<String> =
    (previous.markdownSectionNames() + next.markdownSectionNames()).distinct().filter { section ->
        previous.markdownSection(section).normalizedMarkdownBlock() !=
            next.markdownSection(section).normalizedMarkdownBlock()
    }
