package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.RuntimeRunState
import ai.dalravex.companion.ui.TaskSessionEntry
import ai.dalravex.companion.ui.TaskSessionRole
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One transcript entry. User text is shown as typed, with its attachments; assistant text is split
 * into tool activity and a Markdown body. A failed reply offers retry when retryActionText is
 * given, and a failed submission (no run id, so the runtime never accepted it) also offers the
 * runtime's start, logs and settings.
 */
@Composable
internal fun ChatBubble(
    entry: TaskSessionEntry,
    retryActionText: String?,
    retryEnabled: Boolean,
    showTokenUsage: Boolean,
    onRetry: (String) -> Unit,
    onStartRuntime: () -> Unit,
    onOpenTerminal: () -> Unit,
    onOpenSetup: () -> Unit
) {
    val isUser = entry.role == TaskSessionRole.User
    val isFailed = !isUser && entry.state == RuntimeRunState.Failed
    val containerColor = when {
        isUser -> MaterialTheme.colorScheme.primaryContainer
        isFailed -> MaterialTheme.colorScheme.errorContainer
        else -> MaterialTheme.colorScheme.surface
    }
    val contentColor = when {
        isUser -> MaterialTheme.colorScheme.onPrimaryContainer
        isFailed -> MaterialTheme.colorScheme.onErrorContainer
        else -> MaterialTheme.colorScheme.onSurface
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Surface(
            modifier = if (isUser) Modifier.widthIn(max = 320.dp) else Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = containerColor,
            contentColor = contentColor
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                if (isUser) {
                    if (entry.text.isNotBlank()) {
                        Text(entry.text, style = MaterialTheme.typography.bodyLarge, color = contentColor)
                    }
                    entry.attachments.forEach { attachment ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Filled.Image, contentDescription = null, modifier = Modifier.size(14.dp))
                            Text(attachment.displayName, style = MaterialTheme.typography.labelMedium, color = contentColor)
                        }
                    }
                } else {
                    val sections = entry.text.toAssistantMessageSections()
                    sections.toolActivity?.let { activity ->
                        Text(
                            sections.toolActivityTitle,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Text(
                            activity,
                            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    if (sections.body.isNotBlank()) {
                        MarkdownContent(sections.body, contentColor)
                    }
                    entry.artifact?.let { artifact ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant
                        ) {
                            Column(
                                modifier = Modifier.padding(10.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Text(artifact.title, style = MaterialTheme.typography.titleSmall)
                                MarkdownContent(artifact.contentMarkdown, MaterialTheme.colorScheme.onSurface)
                            }
                        }
                    }
                }
            }
        }
        MessageMeta(entry = entry, isUser = isUser, showTokenUsage = showTokenUsage)
        if (isFailed && (retryActionText != null || entry.runId == null)) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (retryActionText != null) {
                    TextButton(
                        onClick = { onRetry(retryActionText) },
                        enabled = retryEnabled,
                        content = TaskAttachmentRetryFactory
                    )
                }
                if (entry.runId == null) {
                    TextButton(onClick = onStartRuntime, content = TaskSetupStartFactory)
                    TextButton(onClick = onOpenTerminal, content = TaskSetupLogsFactory)
                    TextButton(onClick = onOpenSetup, content = TaskSetupSettingsFactory)
                }
            }
        }
    }
}

/**
 * Time, then for a reply its run time and, when enabled, its token usage. A running reply leads
 * with a small spinner.
 */
@Composable
private fun MessageMeta(entry: TaskSessionEntry, isUser: Boolean, showTokenUsage: Boolean) {
    val parts = buildList {
        add(entry.createdAt.messageTimeText())
        if (!isUser) {
            entry.runtimeMs?.takeIf { it > 0L }?.let { add(it.taskDurationText()) }
            if (showTokenUsage) {
                entry.tokenUsage?.toDisplayText()?.takeIf { it.isNotBlank() }?.let { add(it) }
            }
        }
    }
    Row(
        modifier = Modifier.padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (!isUser && entry.state == RuntimeRunState.Running) {
            CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 1.5.dp)
        }
        Text(
            parts.joinToString(" · "),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun MarkdownContent(text: String, color: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        text.toMarkdownBlocks().forEach { block ->
            when (block) {
                is MarkdownBlock.Heading -> Text(
                    block.text,
                    style = MaterialTheme.typography.titleSmall,
                    color = color
                )
                is MarkdownBlock.Paragraph -> MarkdownText(block.text, color)
                is MarkdownBlock.Bullet -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(block.marker, style = MaterialTheme.typography.bodyMedium, color = color)
                    MarkdownText(block.text, color)
                }
                is MarkdownBlock.Code -> Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Text(
                        block.text,
                        modifier = Modifier
                            .horizontalScroll(rememberScrollState())
                            .padding(10.dp),
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                is MarkdownBlock.Table -> Column(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    (listOf(block.headers) + block.rows).forEachIndexed { rowIndex, cells ->
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            cells.forEach { cell ->
                                Text(
                                    cell,
                                    modifier = Modifier.widthIn(min = 64.dp, max = 220.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                    fontWeight = if (rowIndex == 0) FontWeight.SemiBold else null,
                                    color = color
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Inline Markdown whose links open in the browser when tapped.
 */
@Composable
private fun MarkdownText(text: String, color: Color) {
    val uriHandler = LocalUriHandler.current
    val annotated = text.toBasicMarkdown(linkColor = MaterialTheme.colorScheme.primary)
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        annotated,
        modifier = Modifier.pointerInput(annotated) {
            detectTapGestures { position ->
                val offset = layout?.getOffsetForPosition(position) ?: return@detectTapGestures
                annotated.getStringAnnotations(MARKDOWN_URL_TAG, offset, offset).firstOrNull()?.let { link ->
                    // A link with no app to open it is ignored rather than crashing the screen.
                    runCatching { uriHandler.openUri(link.item) }
                }
            }
        },
        style = MaterialTheme.typography.bodyMedium,
        color = color,
        onTextLayout = { layout = it }
    )
}
