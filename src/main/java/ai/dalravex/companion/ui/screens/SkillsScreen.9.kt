package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.local.DemoTraceSnapshot
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * "Local Fast Paths" is preferred, and the second title is used only when the first is missing or
 * blank. The result is empty when neither has text.
 */
private fun String.localFastPathSections(): String {
  return listOf("Local Fast Paths", "Local Fast Path Plan")
    .map { markdownSection(it) }
    .firstOrNull { it.isNotBlank() }
    .orEmpty()
}

private fun String.markdownSectionNames(): List<String> =
  lineSequence()
    .map { it.trim() }
    .filter { it.startsWith("## ") && !it.startsWith("### ") }
    .map {
      // A heading with no text after "## " is listed as "Untitled" rather than as an empty name.
      it.removePrefix("## ")
        .trim()
        .ifBlank { "Untitled" }
    }
    .toList()

// Returns the text after the "## title" heading line up to the next level-2 heading,
// using running line offsets to find both positions.
private fun String.markdownSection(title: String): String {
  val startHeading = "## $title"
  // Each pair is the offset where a line starts plus that line, and each offset adds one for the
  // newline. The first trimmed line matching the heading case-insensitively wins. With no match
  // the result is "".
  val startLine = lineSequence().runningFold(0) { index, line -> index + line.length + 1 }.zip(lineSequence()).firstOrNull {
    it.second.trim().equals(startHeading, ignoreCase = true)
  }?.first ?: return ""
  // The content begins at the newline that ends the heading, so the result keeps that leading
  // newline. For "## A\nx\n## B" the content starts at 4 and ends at 7, which gives "\nx\n".
  val contentStart = startLine + substring(startLine).lineSequence().first().length
  val start = contentStart
  // drop(1) skips the empty first line at offset start, so the scan begins with the first real
  // content line. With no later level-2 heading the section runs to the end of the string.
  val end = substring(start)
    .lineSequence()
    .runningFold(start) { index, line -> index + line.length + 1 }
    .zip(substring(start).lineSequence())
    .drop(1)
    .firstOrNull { entry ->
      val line = entry.second.trim()
      line.startsWith("## ") && !line.startsWith("### ")
    }?.first ?: length
  return substring(start, end)
}

/**
 * Indentation and blank lines are dropped, so blocks that differ only in whitespace give the same
 * text.
 */
private fun String.normalizedMarkdownBlock(): String =
  lineSequence()
    .map { it.trim() }
    .filter { it.isNotBlank() }
    .joinToString("\n")

@Composable
private fun DemoToSkillCard(
  goal: String,
  trace: DemoTraceSnapshot,
  message: String,
  messageIsError: Boolean,
  isDrafting: Boolean,
  accessibilityReady: Boolean,
  onGoalChanged: (String) -> Unit,
  onStart: () -> Unit,
  onStop: () -> Unit,
  onCancel: () -> Unit,
  onRefresh: () -> Unit,
) {
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(8.dp),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
  ) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.weight(1f)) {
          Text("Demo to Skill", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
          Text("Record one flow, then compile it into a normal SKILL.md draft.", style = MaterialTheme.typography.bodySmall)
        }
        StatusPill(
          if (trace.isRecording) "Recording" else "${trace.eventCount} events",
          if (trace.isRecording) Icons.Outlined.Circle else Icons.Outlined.CheckCircle,
        )
      }
      OutlinedTextField(
        value = goal,
        onValueChange = onGoalChanged,
        label = { Text("Goal") },
        placeholder = {
          Text("Example: search skills for podcast and summarize the top result")
        },
        colors = onDarkTextFieldColors(),
        supportingText = {
          Text("Choose one: fill the goal, record a demo, then compile the trace into a skill draft.")
        },
        minLines = 2,
        modifier = Modifier.fillMaxWidth(),
      )
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Record is enabled only while idle, and Stop and Cancel only while recording. Refresh
        // stays enabled in both states.
        Button(
          onClick = onStart,
          enabled = !trace.isRecording,
          modifier = Modifier.weight(1f),
        ) {
          Icon(Icons.Outlined.RadioButtonChecked, contentDescription = "Record", modifier = Modifier.size(18.dp))
          Spacer(Modifier.width(8.dp))
          Text("Record Demo")
        }
        Button(onClick = onStop, enabled = trace.isRecording, modifier = Modifier.weight(1f)) {
          Icon(Icons.Outlined.StopCircle, contentDescription = "Stop", modifier = Modifier.size(18.dp))
          Spacer(Modifier.width(8.dp))
          Text("Stop")
        }
      }
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
          onClick = onCancel,
          enabled = trace.isRecording,
          modifier = Modifier.weight(1f),
        ) {
          Icon(Icons.Outlined.StopCircle, contentDescription = "Cancel", modifier = Modifier.size(18.dp))
          Spacer(Modifier.width(8.dp))
          Text("Cancel")
        }
        OutlinedButton(onClick = onRefresh, modifier = Modifier.weight(1f)) {
          Text("Refresh")
        }
      }
      LabelValue("Accessibility", if (accessibilityReady) "ready for demo capture" else "required for demo capture")
      // While drafting the message is replaced here, though an error message still shows below.
      LabelValue("Draft", if (isDrafting) "compiling skill" else message)
      if (messageIsError && message.isNotBlank()) {
        Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
      }
      Text("Draft stays user-created. Skip this if you already know the skill you want.", style = MaterialTheme.typography.bodySmall)
      // The chips appear only once the trace has steps, and each one just triggers a refresh.
      if (trace.steps.isNotEmpty()) {
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          AssistChip(onClick = onRefresh, label = { Text("${trace.eventCount} events") })
          AssistChip(onClick = onRefresh, label = { Text("${trace.steps.size} steps") })
          val target = trace.targetDescription
          if (target != null) {
            // The target is cut to 34 characters to keep the chip short.
            AssistChip(onClick = onRefresh, label = { Text("Target: ${target.take(34)}") })
          }
        }
      }
    }
  }
}
