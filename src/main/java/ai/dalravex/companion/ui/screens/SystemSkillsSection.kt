package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.SkillSummary
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The read-only system skills, kept apart from the user's own and folded by default; the header
 * shows how many there are either way.
 */
@Composable
internal fun SystemSkillsSection(
    skills: List<SkillSummary>,
    expanded: Boolean,
    onToggle: () -> Unit,
    onSkillClick: (SkillSummary) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("System Skills (${skills.size})", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(
                    "Built-in guidance the agent reads. These skills are read-only.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            TextButton(onClick = onToggle) {
                Text(if (expanded) "Hide" else "Show")
            }
        }
        if (expanded) {
            skills.forEach { skill ->
                SkillCard(skill = skill, onClick = { onSkillClick(skill) })
            }
        }
    }
}
