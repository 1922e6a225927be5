package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.NostrContact
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillRunSummary
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One skill, full screen: its overview and guidance, runs, and the actions the screen allows for
 * it. Every value comes from SkillsScreen's state and every action goes back through a callback,
 * so this view holds no state of its own. While detail is null only the header shows, saying
 * whether the skill is still loading.
 */
@Composable
internal fun SkillDetailView(
    detail: SkillDetail?,
    isLoading: Boolean,
    runSummary: SkillRunSummary?,
    isReadOnly: Boolean,
    canImproveSkill: Boolean,
    isDraft: Boolean,
    canManageDraft: Boolean,
    draftMessage: String,
    draftMessageIsError: Boolean,
    isDraftActionRunning: Boolean,
    improvementMessage: String,
    improvementMessageIsError: Boolean,
    isImproving: Boolean,
    selectedImprovementRunIds: List<String>,
    hasPendingImprovement: Boolean,
    pendingImprovementPreview: String,
    canRecordDemo: Boolean,
    demoActive: Boolean,
    demoEventCount: Int,
    demoMessage: String,
    demoMessageIsError: Boolean,
    isDemoDrafting: Boolean,
    accessibilityConnected: Boolean,
    trustedContacts: List<NostrContact>,
    shareRecipient: String,
    shareMessage: String,
    isSharing: Boolean,
    exportMessage: String,
    exportMessageIsError: Boolean,
    isExporting: Boolean,
    contentPadding: PaddingValues,
    onOpenRun: (SkillRunSummary) -> Unit,
    onBack: () -> Unit,
    onUseInChat: (SkillDetail) -> Unit,
    onUseQuickRoute: (SkillDetail) -> Unit,
    onReviewDraft: (SkillDetail) -> Unit,
    onDeleteDraft: (SkillDetail) -> Unit,
    onToggleImprovementRun: (String) -> Unit,
    onImprove: (SkillDetail) -> Unit,
    onApplyImprovement: (SkillDetail) -> Unit,
    onDiscardImprovement: () -> Unit,
    onStartDemo: (SkillDetail) -> Unit,
    onStopDemo: () -> Unit,
    onCancelDemo: () -> Unit,
    onSelectContact: (NostrContact) -> Unit,
    onShare: (SkillDetail) -> Unit,
    onExport: (SkillDetail) -> Unit,
) {
    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
    ) {
        item {
            ScreenHeader(
                title = detail?.name ?: "Skill",
                subtitle = when {
                    detail != null -> detail.description.ifBlank { detail.primaryUse }
                    isLoading -> "Loading skill..."
                    else -> "This skill could not be loaded."
                },
                trailing = {
                    TextButton(onClick = onBack) { Text("Back") }
                },
            )
        }
        if (detail == null) return@LazyColumn

        item {
            SectionCard(title = "Overview") {
                // The list refresh keeps showing the detail it had, so loading is only a bar here.
                if (isLoading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    StatusChip(detail.status)
                    RiskChip(detail.risk)
                    SourceChip(detail.source)
                    ScopeChip(detail.scope)
                }
                if (detail.primaryUse.isNotBlank()) {
                    LabelValue("Primary use", detail.primaryUse)
                }
                // As in compactSkillMetadata, the single appPackage stands in when the list is empty.
                val apps = detail.appPackages.ifEmpty { listOfNotNull(detail.appPackage) }
                if (apps.isNotEmpty()) {
                    LabelValue("Apps", apps.joinToString(", "))
                }
                LabelValue("Version", detail.version)
                LabelValue("Confirmation", detail.confirmationPolicy)
                if (isReadOnly) {
                    Text(
                        "System skill: the agent reads it as built-in guidance, and it cannot be changed here.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { onUseInChat(detail) }) { Text("Use in Chat") }
                    // The quick route asks the agent to try the skill's fast path first, so it is
                    // offered only when the skill has one.
                    if (detail.fastPaths.isNotEmpty() || detail.fastPathCount > 0) {
                        OutlinedButton(onClick = { onUseQuickRoute(detail) }) { Text("Use Quick Route") }
                    }
                }
            }
        }

        if (detail.inputs.isNotEmpty()) {
            item {
                SectionCard(title = "Inputs") {
                    detail.inputs.forEach { input ->
                        LabelValue(input.requiredLabel(), input.description ?: input.placeholder.orEmpty())
                    }
                }
            }
        }

        detail.knowledge.forEach { section ->
            item {
                SectionCard(title = section.title) {
                    if (section.summary.isNotBlank()) {
                        Text(section.summary, style = MaterialTheme.typography.bodySmall)
                    }
                    section.items.forEach { line ->
                        Text("- $line", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        if (detail.fastPaths.isNotEmpty()) {
            item {
                SectionCard(title = "Fast Paths") {
                    detail.fastPaths.forEach { path ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(path.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                                StatusChip(path.status)
                            }
                            if (path.description.isNotBlank()) {
                                Text(
                                    path.description,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        }

        if (runSummary != null) {
            item {
                SectionCard(title = "Latest Run") {
                    SkillRunRow(run = runSummary, selected = null, enabled = true, onToggle = {}, onOpen = onOpenRun)
                }
            }
        }

        if (detail.recentRuns.isNotEmpty()) {
            item {
                SectionCard(title = "Recent Runs") {
                    detail.recentRuns.forEach { run ->
                        SkillRunRow(
                            run = run,
                            // Runs can be picked for an improvement only where the skill can be
                            // improved; elsewhere the row just opens the run.
                            selected = if (canImproveSkill) run.runId in selectedImprovementRunIds else null,
                            enabled = !isImproving,
                            onToggle = { onToggleImprovementRun(run.runId) },
                            onOpen = onOpenRun,
                        )
                    }
                    if (canImproveSkill) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { onImprove(detail) }, enabled = !isImproving && !hasPendingImprovement) {
                                Text("Improve from Selected Runs")
                            }
                            if (isImproving) {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            }
                        }
                    }
                }
            }
        }

        if (canImproveSkill && (hasPendingImprovement || improvementMessage.isNotBlank())) {
            item {
                SectionCard(title = "Improvement") {
                    MessageText(improvementMessage, improvementMessageIsError)
                    if (hasPendingImprovement) {
                        Text(pendingImprovementPreview, style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { onApplyImprovement(detail) }, enabled = !isImproving) { Text("Apply") }
                            OutlinedButton(onClick = onDiscardImprovement, enabled = !isImproving) { Text("Discard") }
                        }
                    }
                }
            }
        }

        // The message stays after an approval, when the skill is no longer a draft.
        if (canManageDraft && (isDraft || draftMessage.isNotBlank())) {
            item {
                SectionCard(title = "Draft") {
                    if (isDraft) {
                        Text(
                            "Drafts are not used for automatic routing until they are reviewed.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { onReviewDraft(detail) }, enabled = !isDraftActionRunning) { Text("Review and Approve") }
                            OutlinedButton(onClick = { onDeleteDraft(detail) }, enabled = !isDraftActionRunning) { Text("Delete Draft") }
                        }
                    }
                    MessageText(draftMessage, draftMessageIsError)
                }
            }
        }

        if (canRecordDemo) {
            item {
                SectionCard(title = "Add a Demo") {
                    Text(
                        when {
                            isDemoDrafting -> "Merging the recording into this skill..."
                            demoActive -> "Recording $demoEventCount events"
                            accessibilityConnected -> "Record another walkthrough to extend this skill."
                            else -> "Enable Accessibility before recording a walkthrough."
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (demoActive) {
                            Button(onClick = onStopDemo, enabled = !isDemoDrafting) { Text("Stop") }
                            TextButton(onClick = onCancelDemo, enabled = !isDemoDrafting) { Text("Cancel") }
                        } else {
                            Button(onClick = { onStartDemo(detail) }, enabled = !isDemoDrafting) { Text("Record Demo") }
                        }
                        if (isDemoDrafting) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        }
                    }
                    MessageText(demoMessage, demoMessageIsError)
                }
            }
        }

        item {
            SectionCard(title = "Share") {
                if (trustedContacts.isEmpty()) {
                    Text(
                        "Add a trusted contact to share this skill over Nostr.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    val contactItem = SkillShareContactItem(trustedContacts, shareRecipient, onSelectContact)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(trustedContacts.size) { index -> contactItem(this, index) }
                    }
                    Button(onClick = { onShare(detail) }, enabled = !isSharing) {
                        Text(if (isSharing) "Sharing..." else "Share via Nostr")
                    }
                }
                MessageText(shareMessage, isError = false)
                OutlinedButton(onClick = { onExport(detail) }, enabled = !isExporting) {
                    Text("Export SKILL.md")
                }
                MessageText(exportMessage, exportMessageIsError)
            }
        }
    }
}

/**
 * One run: its status and what it was asked or produced. selected is null where runs cannot be
 * picked, which hides the checkbox.
 */
@Composable
private fun SkillRunRow(
    run: SkillRunSummary,
    selected: Boolean?,
    enabled: Boolean,
    onToggle: () -> Unit,
    onOpen: (SkillRunSummary) -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        if (selected != null) {
            Checkbox(checked = selected, onCheckedChange = { onToggle() }, enabled = enabled)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                if (run.fallbackRequired) "${run.status.label()} (needed fallback)" else run.status.label(),
                style = MaterialTheme.typography.labelMedium,
                color = run.status.color(),
            )
            val text = run.userText ?: run.resultSummary ?: run.errorSummary ?: run.message ?: run.runId
            Text(text, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        TextButton(onClick = { onOpen(run) }) { Text("Open") }
    }
}

/**
 * A status line under an action; blank messages take no space.
 */
@Composable
private fun MessageText(message: String, isError: Boolean) {
    if (message.isBlank()) return
    Text(
        message,
        style = MaterialTheme.typography.bodySmall,
        color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
