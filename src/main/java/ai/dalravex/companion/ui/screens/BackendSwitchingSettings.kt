package ai.dalravex.companion.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The Options switch for advanced backend switching: on, Home offers the Built-in and the Shell
 * Runtime to choose from; off, the built-in runtime is the only backend.
 */
@Composable
internal fun BackendSwitchingSettings(
    enabled: Boolean,
    onEnabledChanged: (Boolean) -> Unit,
) {
    SectionCard(title = "Runtime") {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Advanced backend switching", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Choose between the ${HomeBackendMode.AppLocal.displayName()} and the ${HomeBackendMode.OpenClaw.displayName()} on Home.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(checked = enabled, onCheckedChange = onEnabledChanged)
        }
    }
}
