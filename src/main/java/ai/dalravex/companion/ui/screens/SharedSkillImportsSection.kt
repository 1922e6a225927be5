package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.SkillImportRecord
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Skills other agents shared with this one, each with Import and Dismiss. Both buttons are off
 * while an import action runs (busy) and while the caller locks imports.
 */
@Composable
internal fun SharedSkillImportsSection(
    imports: List<SkillImportRecord>,
    status: String,
    busy: Boolean,
    locked: Boolean,
    onImport: (SkillImportRecord) -> Unit,
    onDismiss: (SkillImportRecord) -> Unit,
) {
    SectionCard(title = "Shared Skills") {
        if (imports.isEmpty()) {
            Text("No shared skills are waiting.", style = MaterialTheme.typography.bodySmall)
        }
        imports.forEach { record ->
            val info = record.packageInfo
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(info.name, style = MaterialTheme.typography.titleSmall)
                val summary = info.primaryUse.ifBlank { info.description }
                if (summary.isNotBlank()) {
                    Text(summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The sender is the package's own claim when the transport did not record one.
                val sender = record.source.senderPubkey ?: info.senderPubkey
                if (!sender.isNullOrBlank()) {
                    LabelValue("From", sender)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { onImport(record) }, enabled = !busy && !locked) {
                        Text("Import")
                    }
                    OutlinedButton(onClick = { onDismiss(record) }, enabled = !busy && !locked) {
                        Text("Dismiss")
                    }
                }
            }
        }
        if (status.isNotBlank()) {
            Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
