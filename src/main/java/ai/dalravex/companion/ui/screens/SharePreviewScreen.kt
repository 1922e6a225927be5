/*
 * Shows a Compose screen for content shared into the app and turns it into a ShareTaskRequest
 * handed to onCreateTask. The incoming share is classified twice: rememberShareActions picks the
 * suggested actions and shareKind picks the header label, and both check images first, then a
 * link, then plain text. There are three ways to create a task: a suggested action built by the
 * action itself, a typed question wrapped by buildCustomPrompt and auto-submitted, or the raw
 * shared text with autoSubmit off. buildTaskDisplayText and appendSharedContent are internal and
 * can be reused elsewhere, while thumbnails are decoded from the attachment's local path and
 * cached per path.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.model.RuntimeConnectionStatus
import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.RuntimeHealthCheckState
import ai.dalravex.companion.ui.IncomingShare
import ai.dalravex.companion.ui.RuntimeDashboardUiState

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.TextSnippet
import androidx.compose.material.icons.filled.Attachment
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.io.File
import java.util.Locale

/**
 * Limit for the quoted excerpt in the task context line; because ellipsize keeps 179 characters
 * and adds "...", an excerpt can reach 182 characters.
 */
private const val SHARE_TASK_CONTEXT_MAX_CHARS = 180
/**
 * Limits only the on-screen preview; the prompts built below still carry the full trimmed text.
 */
private const val SHARE_TEXT_PREVIEW_LINES = 8
/**
 * Matches http or https followed by any run of non-whitespace, in any letter case; trailing
 * punctuation is removed later by extractFirstUrl.
 */
private val urlRegex = Regex("https?://[^\\s]+", RegexOption.IGNORE_CASE)

@Composable
fun SharePreviewScreen(
    share: IncomingShare,
    dashboardState: RuntimeDashboardUiState,
    selectedBackend: HomeBackendMode,
    backendSwitchingEnabled: Boolean,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onStartRuntime: () -> Unit,
    onOpenSetup: () -> Unit,
    onCreateTask: (ShareTaskRequest) -> Unit
) {
    // The action list comes only from the share's text and attachments, so the same share always
    // yields the same actions in the same order.
    val availableActions = rememberShareActions(share)
    // The saved question is keyed on the share text and on the attachment ids joined with "|", so
    // a different share starts with an empty field while the same share keeps its draft across
    // recreation.
    var customQuestion by rememberSaveable(
        share.text,
        share.attachments.joinToString(separator = "|") { it.id }
    ) {
        mutableStateOf("")
    }

    // Content padding comes before the scroll, so that inset stays fixed; the inner 16dp padding
    // comes after the scroll and moves with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ScreenHeader(
            title = "Share Preview",
            subtitle = "Review the shared content, then start a task with one action.",
            trailing = {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        )

        // The backend name is shown when switching is enabled or when OpenClaw is selected;
        // otherwise the card says the generic "Runtime".
        ShareRuntimeCard(
            dashboardState = dashboardState,
            selectedBackend = selectedBackend,
            showBackendLabel = backendSwitchingEnabled || selectedBackend == HomeBackendMode.OpenClaw,
            onStartRuntime = onStartRuntime,
            onOpenSetup = onOpenSetup
        )
        SharedContentCard(share = share)

        // Each card builds its own request through toTaskRequest(share), so this screen does not
        // shape the prompt for suggested actions.
        SectionCard(title = "Suggested Actions") {
            availableActions.forEach { action ->
                ShareActionCard(
                    action = action,
                    onClick = {
                        onCreateTask(
                            action.toTaskRequest(share)
                        )
                    }
                )
            }
        }

        SectionCard(title = "Ask Something Else") {
            OutlinedTextField(
                value = customQuestion,
                onValueChange = { customQuestion = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Ask ClawPet about this shared item.") },
                minLines = 2
            )
            // The question is trimmed separately for the display text and for the prompt; the
            // button is disabled while the field is blank, so a trimmed empty question never
            // reaches onCreateTask.
            Button(
                onClick = {
                    onCreateTask(
                        ShareTaskRequest(
                            displayText = buildTaskDisplayText(customQuestion.trim(), share),
                            submitText = buildCustomPrompt(share, customQuestion.trim()),
                            attachments = share.attachments,
                            autoSubmit = true
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = customQuestion.isNotBlank()
            ) {
                Text("Create Task")
            }
        }

        // Sends the share as it stands, with no request wrapper, and sets autoSubmit to false,
        // which matches the button label.
        OutlinedButton(
            onClick = {
                val prompt = buildRawPrompt(share)
                onCreateTask(
                    ShareTaskRequest(
                        displayText = buildTaskDisplayText(prompt, share),
                        submitText = prompt,
                        attachments = share.attachments,
                        autoSubmit = false
                    )
                )
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Create Task Without Sending")
        }
    }
}

@Composable
private fun ShareRuntimeCard(
    dashboardState: RuntimeDashboardUiState,
    selectedBackend: HomeBackendMode,
    showBackendLabel: Boolean,
    onStartRuntime: () -> Unit,
    onOpenSetup: () -> Unit
) {
    // AppLocal counts as online if the status is Connected or if any agent_core or
    // app_local_runtime check is Online. OpenClaw needs both Connected and an Online state on the
    // first check whose id matches; firstOrNull follows list order, so an Online "runtime" check
    // listed after an offline "gateway" check still gives false.
    val runtimeOnline = when (selectedBackend) {
        HomeBackendMode.AppLocal -> dashboardState.status == RuntimeConnectionStatus.Connected ||
            dashboardState.checks.any {
                it.id in setOf("agent_core", "app_local_runtime") &&
                    it.state == RuntimeHealthCheckState.Online
            }

        HomeBackendMode.OpenClaw -> {
            val gatewayCheck = dashboardState.checks.firstOrNull {
                it.id in setOf("openclaw_gateway", "gateway", "runtime")
            }
            dashboardState.status == RuntimeConnectionStatus.Connected &&
                gatewayCheck?.state == RuntimeHealthCheckState.Online
        }
    }
    // When the runtime is online the card returns before emitting anything, so it takes no space
    // on the screen.
    if (runtimeOnline) return

    SectionCard(title = "Runtime Status") {
        val backendLabel = if (showBackendLabel) {
            selectedBackend.displayName()
        } else {
            "Runtime"
        }
        Text(
            text = when (selectedBackend) {
                // AppLocal has only this one message, whatever its connection status, and is
                // always paired below with the start button.
                HomeBackendMode.AppLocal -> "$backendLabel is paused. Start it before running shared actions."
                HomeBackendMode.OpenClaw -> {
                    // For OpenClaw, Connected here means the gateway check was not Online; this
                    // split matches the button choice below.
                    val isConnected = dashboardState.status == RuntimeConnectionStatus.Connected
                    if (isConnected) {
                        "$backendLabel is not running yet. Start it before sending the generated task."
                    } else {
                        "$backendLabel is not reachable. Open setup before running shared actions."
                    }
                }
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // There are three cases. AppLocal always gets Start, OpenClaw while Connected gets Start,
        // and OpenClaw while not Connected gets Open Setup, which calls onOpenSetup instead of
        // onStartRuntime.
        if (selectedBackend == HomeBackendMode.AppLocal) {
            Button(
                onClick = onStartRuntime,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Start $backendLabel")
            }
        } else if (dashboardState.status == RuntimeConnectionStatus.Connected) {
            Button(
                onClick = onStartRuntime,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Start $backendLabel")
            }
        } else {
            Button(
                onClick = onOpenSetup,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Open Setup")
            }
        }
    }
}

@Composable
private fun SharedContentCard(share: IncomingShare) {
    // Computed once per composition and drives the icon, label and subtitle of the header row.
    val kind = shareKind(share)
    SectionCard(title = "Shared Content") {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = kind.icon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = kind.label,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = kind.subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // The preview is trimmed and clipped to SHARE_TEXT_PREVIEW_LINES with an ellipsis; blank
        // text hides the box entirely.
        if (share.text.isNotBlank()) {
            Text(
                text = share.text.trim(),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f),
                        RoundedCornerShape(8.dp)
                    )
                    .padding(12.dp),
                maxLines = SHARE_TEXT_PREVIEW_LINES,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // One row per attachment, in share order, each with its own thumbnail lookup.
        if (share.attachments.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                share.attachments.forEach { attachment ->
                    AttachmentRow(attachment = attachment)
                }
            }
        }
    }
}

@Composable
private fun AttachmentRow(attachment: IntentAttachment) {
    // Null when the attachment has no local path or the file cannot be decoded, and the thumbnail
    // then falls back to an icon.
    val thumbnail = rememberAttachmentThumbnail(attachment)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface,
        border = androidx.compose.foundation.BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outlineVariant
        )
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AttachmentThumbnail(attachment = attachment, thumbnail = thumbnail)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = attachment.displayName,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Joins the MIME type, if not blank, and the formatted size, if known, with a
                // middle dot, for example "image/png · 2.3 MB"; when both are missing the line is
                // empty.
                Text(
                    text = listOfNotNull(
                        attachment.mimeType.takeIf(String::isNotBlank),
                        attachment.sizeBytes?.let(::formatBytes)
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

@Composable
private fun AttachmentThumbnail(
    attachment: IntentAttachment,
    thumbnail: Bitmap?
) {
    Surface(
        modifier = Modifier.size(58.dp),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        // A decoded bitmap is center-cropped to fill the 58dp square.
        if (thumbnail != null) {
            Image(
                bitmap = thumbnail.asImageBitmap(),
                contentDescription = attachment.displayName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (attachment.mimeType.startsWith("image/")) {
                        Icons.Filled.Image
                    } else {
                        Icons.Filled.Attachment
                    },
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

@Composable
private fun rememberAttachmentThumbnail(attachment: IntentAttachment): Bitmap? {
    val localPath = attachment.localPath
    // Decoding runs again only when the local path changes; a null path gives null without
    // touching the file system.
    return remember(localPath) {
        attachment.localPath?.let { loadAttachmentThumbnail(it) }
    }
}

@Composable
private fun ShareActionCard(
    action: ShareAction,
    onClick: () -> Unit
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        border = androidx.compose.foundation.BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outlineVariant
        )
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = action.icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(
                    text = action.title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = action.subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

@Composable
private fun rememberShareActions(share: IncomingShare): List<ShareAction> {
    // A link counts here only if the URL regex finds a match in the share text; attachment names
    // are not searched.
    val hasUrl = extractFirstUrl(share.text) != null
    val hasImage = share.attachments.any { it.mimeType.startsWith("image/") }
    // Lowercases the text together with the attachment names using the root locale, so keyword
    // matching does not depend on the device language.
    val text = (share.text + " " + share.attachments.joinToString(" ") { it.displayName }).lowercase(Locale.ROOT)
    // This is a substring match, so an attachment named "Orders.png" or text containing "billing"
    // counts as expense-like.
    val looksLikeExpense = listOf("receipt", "invoice", "order", "bill").any(text::contains)

    // Branches are checked in order: an image share never gets the link actions even when the text
    // also has a URL, and expense keywords only matter when an image is present.
    return when {
        hasImage && looksLikeExpense -> listOf(
            ShareAction.ReceiptFields,
            ShareAction.ExpenseNote,
            ShareAction.ImageInspect
        )

        hasImage -> listOf(
            ShareAction.ImageInspect,
            ShareAction.ExtractTodos,
            ShareAction.Summarize
        )

        hasUrl -> listOf(
            ShareAction.WebSummarize,
            ShareAction.SaveLinkResource,
            ShareAction.ExtractTodos,
            ShareAction.DraftReply
        )

        else -> listOf(
            ShareAction.Summarize,
            ShareAction.SaveMemory,
            ShareAction.ExtractTodos,
            ShareAction.DraftReply
        )
    }
}

/**
 * Uses the same priority as rememberShareActions, images before links, so the header and the
 * suggested actions agree.
 */
private fun shareKind(share: IncomingShare): ShareKind {
    val url = extractFirstUrl(share.text)
    // Only image attachments are counted; other attachment types do not affect this count.
    val imageCount = share.attachments.count { it.mimeType.startsWith("image/") }
    return when {
        // Pluralises by count, so 1 gives "1 attachment" and 3 gives "3 attachments".
        imageCount > 0 && share.text.isNotBlank() -> ShareKind(
            "Text and image",
            "$imageCount attachment${if (imageCount == 1) "" else "s"}",
            Icons.Filled.Image
        )
        imageCount > 0 -> ShareKind(
            "Image",
            "$imageCount attachment${if (imageCount == 1) "" else "s"}",
            Icons.Filled.Image
        )
        // The subtitle is the first URL after trailing punctuation is trimmed, the same value
        // taskContextLine uses.
        url != null -> ShareKind("Link", extractFirstUrl(share.text).orEmpty(), Icons.Filled.Link)
        else -> ShareKind(
            "Text",
            "${share.text.trim().length} characters",
            Icons.AutoMirrored.Filled.TextSnippet
        )
    }
}

/**
 * Builds a fixed instruction line, a blank line, "Request: question", then the shared-content
 * sections; the final trim removes the trailing newline that appendSharedContent leaves.
 */
private fun buildCustomPrompt(share: IncomingShare, question: String): String {
    val builder = StringBuilder()
    builder.append("Please answer this request about the shared content.\n\n")
    builder.append("Request: $question").append('\n')
    builder.appendSharedContent(share)
    return builder.toString().trim()
}

private fun buildRawPrompt(share: IncomingShare): String {
    // An attachment-only share gets a fixed inspection request; otherwise the trimmed text is
    // returned, which is empty when the share has neither text nor attachments.
    if (share.text.isBlank() && share.attachments.isNotEmpty()) {
        return "Please inspect the shared attachment."
    }
    return share.text.trim()
}

/**
 * Joins the trimmed action text and the context line with a newline, dropping whichever is
 * missing, so the result is the context line alone when the action text is blank, and an empty
 * string when both are missing.
 */
internal fun buildTaskDisplayText(actionText: String, share: IncomingShare): String =
    listOfNotNull(
        actionText.trim().takeIf { it.isNotBlank() },
        share.taskContextLine()
    ).joinToString("\n")

// Short context for the task: the first link, else a quoted text excerpt, else attachment names.
private fun IncomingShare.taskContextLine(): String? {
    val url = extractFirstUrl(text)
    if (!url.isNullOrBlank()) {
        return url
    }
    // Whitespace runs, newlines included, are collapsed before truncation, so a multi-line share
    // becomes a single-line excerpt counted in visible characters.
    val excerpt = text.trim().compactWhitespace().ellipsize(SHARE_TASK_CONTEXT_MAX_CHARS)
    if (excerpt.isNotBlank()) {
        return "\"$excerpt\""
    }
    if (attachments.isEmpty()) {
        return null
    }
    // Names at most two attachments; with three named A, B and C the result is "Attachment: A, B
    // +1 more".
    val names = attachments.take(2)
        .joinToString(", ") { it.displayName }
        .takeIf { it.isNotBlank() }
        ?: return null
    return "Attachment: $names" + if (attachments.size > 2) " +${attachments.size - 2} more" else ""
}

/**
 * Each section begins with its own newline; since the line before already ends in a newline,
 * sections are separated by a blank line.
 */
internal fun StringBuilder.appendSharedContent(share: IncomingShare) {
    if (share.text.isNotBlank()) {
        append('\n')
        append("Shared text:").append('\n')
        append(share.text.trim()).append('\n')
    }
    if (share.attachments.isNotEmpty()) {
        append('\n')
        append("Attachments:").append('\n')
        // Writes one line per attachment, such as "- scan.jpg (image/jpeg, 2.3 MB)", and leaves
        // out the parentheses when neither type nor size is known.
        share.attachments.forEach { attachment ->
            val details = listOfNotNull(
                attachment.mimeType.takeIf { it.isNotBlank() },
                attachment.sizeBytes?.let { formatBytes(it) }
            ).joinToString(", ")
            append("- ${attachment.displayName}${if (details.isBlank()) "" else " ($details)"}").append('\n')
        }
    }
}

/**
 * Strips any run of trailing . , ) ] " and ' characters, so a URL written inside parentheses at
 * the end of a sentence loses both the ")" and the ".".
 */
private fun extractFirstUrl(text: String): String? =
    urlRegex.find(text)?.value?.trimEnd('.', ',', ')', ']', '"', '\'')

/**
 * Replaces every run of whitespace, including tabs and newlines, with a single space.
 */
private fun String.compactWhitespace(): String = Regex("\\s+").replace(this, " ")

/**
 * Strings at or under the limit come back unchanged; longer ones keep maxLength - 1 characters,
 * lose any trailing spaces and gain three dots.
 */
private fun String.ellipsize(maxLength: Int): String {
    if (length <= maxLength) {
        return this
    }
    return take(maxLength - 1).trimEnd() + "..."
}

// Reads the image bounds first, then decodes a downsampled copy for the thumbnail.
private fun loadAttachmentThumbnail(path: String): Bitmap? {
    // A missing file gives null before BitmapFactory is called.
    if (!File(path).exists()) {
        return null
    }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This pass fills only outWidth and outHeight and allocates no pixels; for an unreadable file
    // both stay at -1.
    BitmapFactory.decodeFile(path, bounds)
    // Divides the longer side by 512 and never goes below 1: a 4000x3000 photo gives 7, and the
    // decoder may use a lower power of two; a side of at most 1023 gives 1, and so does a failed
    // bounds pass (-1 is raised to 1, then 1/512 = 0 is raised to 1).
    val sampleSize = (maxOf(bounds.outWidth, bounds.outHeight).coerceAtLeast(1) / 512).coerceAtLeast(1)
    val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
    // Returns null if the file cannot be decoded as an image, which the thumbnail treats as having
    // no bitmap.
    return BitmapFactory.decodeFile(path, options)
}

/**
 * Uses decimal units with one decimal place, and Locale.US fixes the dot as the separator:
 * 1_500_000 gives "1.5 MB", 1_000 gives "1.0 KB", and 999 gives "999 B".
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1_000_000L -> String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0)
    bytes >= 1_000L -> String.format(Locale.US, "%.1f KB", bytes / 1000.0)
    else -> "$bytes B"
}
