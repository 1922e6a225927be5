package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.local.DemoTraceSnapshot
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Content of the demo-to-skill card: title, status text, name field, record buttons and message line.
@Composable
fun DemoToSkillCardContent(
  snapshot: DemoTraceSnapshot,
  recordingName: String,
  onRecordingNameChange: (String) -> Unit,
  demoMessage: String,
  demoMessageIsError: Boolean,
  isDrafting: Boolean,
  accessibilityEnabled: Boolean,
  onStartRecording: () -> Unit,
  onStopRecording: () -> Unit,
  onCancelRecording: () -> Unit,
  onDiscardDraft: () -> Unit,
) {
  Column(
    modifier = Modifier.padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.SpaceBetween,
      modifier = Modifier.fillMaxWidth(),
    ) {
      Column(
        verticalArrangement = Arrangement.spacedBy(3.dp),
        modifier = Modifier.weight(1f),
      ) {
        Text("Record a Demo Skill", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(
          when {
            // Drafting is checked first, so its text replaces the recording count and the
            // accessibility hint whenever isDrafting is true, even if snapshot.active is also
            // true.
            isDrafting -> "Refining the recording into a reusable skill draft..."
            snapshot.active -> "Recording ${snapshot.events.size} events"
            accessibilityEnabled -> "Capture one walkthrough and save it as a local skill draft."
            else -> "Enable Accessibility before recording a phone walkthrough."
          },
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
        )
      }
      // The badge shows only while recording; the spinner shows only when drafting and not
      // recording.
      if (snapshot.active) {
        Surface(
          color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
          shape = RoundedCornerShape(999.dp),
        ) {
          Text(
            "Recording",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
          )
        }
      } else if (isDrafting) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
      }
    }

    // The name cannot be edited while capturing or drafting, so the name stays fixed from start
    // through drafting.
    OutlinedTextField(
      value = recordingName,
      onValueChange = onRecordingNameChange,
      modifier = Modifier.fillMaxWidth(),
      maxLines = 3,
      minLines = 2,
      label = { Text("Workflow Name") },
      enabled = !snapshot.active && !isDrafting,
      placeholder = { Text("Open YouTube") },
    )

    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // While recording, Stop and Cancel replace Start and Discard; all four are disabled during
      // drafting.
      if (snapshot.active) {
        Button(
          onClick = onStopRecording,
          enabled = !isDrafting,
        ) {
          Text("Stop")
        }
        TextButton(
          onClick = onCancelRecording,
          enabled = !isDrafting,
        ) {
          Text("Cancel")
        }
      } else {
        // Starting needs Accessibility and no draft in progress; the "Drafting..." label only
        // appears while this button is disabled.
        Button(
          onClick = onStartRecording,
          enabled = accessibilityEnabled && !isDrafting,
        ) {
          Text(if (isDrafting) "Drafting..." else "Start Recording")
        }
        TextButton(onClick = onDiscardDraft, enabled = !isDrafting) {
          Text("Discard Draft")
        }
      }
    }

    // An empty or whitespace-only message shows no line at all, so no space is left for it.
    if (demoMessage.isNotBlank()) {
      Text(
        demoMessage,
        color = if (demoMessageIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}
