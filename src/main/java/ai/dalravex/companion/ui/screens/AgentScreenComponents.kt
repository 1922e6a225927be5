package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.AgentConversation
import ai.dalravex.companion.runtime.NostrContact
import ai.dalravex.companion.runtime.NostrStatusResult
import ai.dalravex.companion.runtime.SkillImportRecord
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The Agent ID this phone uses on the relays, or a prompt to create one. Identity is set up in
 * Settings, which "Identity Settings" opens.
 */
@Composable
internal fun AgentIdentityCard(
    status: NostrStatusResult?,
    hasChecked: Boolean,
    onOpenIdentitySettings: () -> Unit,
) {
    SectionCard(title = "Agent ID") {
        val npub = status?.npub.orEmpty()
        Text(
            when {
                !hasChecked -> "Checking Social identity..."
                status?.configured == true && npub.isNotBlank() -> npub
                status?.configured == true -> "Agent identity is saved on this phone."
                else -> "Create an Agent ID before using Social messaging."
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (status != null && status.relays.isNotEmpty()) {
            LabelValue("Relays", status.relays.joinToString("\n"))
        }
        OutlinedButton(
            onClick = onOpenIdentitySettings,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsAgentScreenComponents.lambda93830000,
        )
    }
}

/**
 * Messages the relays delivered to this Agent ID, newest first, with the refresh that pulls new
 * ones from the relays.
 */
@Composable
internal fun RelayInboxCard(
    messages: List<AgentMessageItem>,
    isLoading: Boolean,
    onRefresh: () -> Unit,
) {
    SectionCard(title = "Relay Inbox") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (messages.isEmpty()) "No messages from trusted contacts yet." else "${messages.size} messages",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            IconButton(
                onClick = onRefresh,
                enabled = !isLoading,
                content = ComposableSingletonsAgentScreenComponents.lambda304266359,
            )
        }
        if (isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        messages.forEach { item ->
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(item.fromLabel, style = MaterialTheme.typography.labelLarge)
                Text(item.text, style = MaterialTheme.typography.bodyMedium)
                AgentMessageMeta(item)
            }
        }
    }
}

/**
 * One Social section on the landing list, opened with "Open".
 */
@Composable
internal fun AgentSectionEntryCard(
    section: AgentSection,
    badge: Int,
    onOpen: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(section.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    section.subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (badge > 0) {
                Badge { Text(badge.taskBadgeText()) }
            }
            Button(onClick = onOpen, content = ComposableSingletonsAgentScreenComponents.lambda1511622525)
        }
    }
}

/**
 * A conversation in the Chats list: its contact, the last message and the unread count.
 */
@Composable
internal fun AgentConversationRow(
    conversation: AgentConversation,
    unreadCount: Int,
    onOpen: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                conversation.label.ifBlank { conversation.agentId.shortAgentAddress() },
                style = MaterialTheme.typography.titleSmall,
                fontWeight = if (unreadCount > 0) FontWeight.Bold else FontWeight.SemiBold,
            )
            Text(
                conversation.lastMessage.ifBlank {
                    if (conversation.hasPendingSkillImport) "Shared a skill." else "No messages yet."
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            conversation.lastMessageAt?.let { at ->
                Text(
                    at.relativeTimeText(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (unreadCount > 0) {
            Badge { Text(unreadCount.taskBadgeText()) }
        }
        Button(onClick = onOpen, content = ComposableSingletonsAgentScreenComponents.lambda1511622525)
    }
}

/**
 * A trusted contact with its Agent ID and the delete button; the caller confirms the delete.
 */
@Composable
internal fun TrustedContactRow(
    contact: NostrContact,
    enabled: Boolean,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(contact.label.ifBlank { contact.agentAddress().shortAgentAddress() }, style = MaterialTheme.typography.titleSmall)
            Text(
                contact.agentAddress().shortAgentAddress(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        IconButton(
            onClick = onDelete,
            enabled = enabled,
            content = ComposableSingletonsAgentScreenComponents.lambda1892066745,
        )
    }
}

/**
 * Adds a contact by the Agent ID (npub or public key) they shared, under a name kept on this
 * phone. The keyboard's done action saves too.
 */
@Composable
internal fun AddTrustedAgentCard(
    agentId: String,
    label: String,
    isSaving: Boolean,
    onAgentIdChanged: (String) -> Unit,
    onLabelChanged: (String) -> Unit,
    onSave: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val save = AddTrustedAgentCardAction(agentId, isSaving, focusManager, keyboardController, onSave)
    SectionCard(title = "Add Trusted Contact") {
        Text(
            "Only messages from trusted contacts are shown. Both of you need at least one relay in common.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            value = agentId,
            onValueChange = onAgentIdChanged,
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsAgentScreenComponents.lambda1162741852,
            placeholder = ComposableSingletonsAgentScreenComponents.lambda38399491,
            singleLine = true,
        )
        OutlinedTextField(
            value = label,
            onValueChange = onLabelChanged,
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsAgentScreenComponents.lambda1619438619,
            placeholder = ComposableSingletonsAgentScreenComponents.lambda570066618,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { save() }),
        )
        Button(
            onClick = save,
            modifier = Modifier.fillMaxWidth(),
            enabled = agentId.isNotBlank() && !isSaving,
        ) {
            Text(if (isSaving) "Saving..." else "Save Contact")
        }
    }
}

/**
 * Blank IDs and a save already running are ignored; otherwise the keyboard goes away before
 * saving, so the result message is not hidden behind it.
 */
internal fun `AddTrustedAgentCard$save`(
    agentId: String,
    isSaving: Boolean,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    onSave: () -> Unit,
) {
    if (agentId.isBlank() || isSaving) return
    focusManager.clearFocus()
    keyboardController?.hide()
    onSave()
}

/**
 * The open chat's header: back to the Social list, the contact, a refresh from the relays, and
 * clearing the chat on this phone after a confirmation.
 */
@Composable
internal fun AgentChatHeader(
    peer: AgentPeer,
    isLoading: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onClear: () -> Unit,
) {
    var showClearDialog by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = ComposableSingletonsAgentScreenComponents.lambda1196721868)
            Spacer(modifier = Modifier.weight(1f))
            IconButton(
                onClick = onRefresh,
                enabled = !isLoading,
                content = ComposableSingletonsAgentScreenComponents.lambda304266359,
            )
            TextButton(
                onClick = { showClearDialog = true },
                content = ComposableSingletonsAgentScreenComponents.lambda973295902,
            )
        }
        Text(peer.label, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Text(
            peer.agentId.shortAgentAddress() + if (peer.trusted) "" else " (not trusted)",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = ComposableSingletonsAgentScreenComponents.lambda988040910,
            text = ComposableSingletonsAgentScreenComponents.lambda1442709555,
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearDialog = false
                        onClear()
                    },
                ) {
                    Text("Clear", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showClearDialog = false },
                    content = ComposableSingletonsAgentScreenComponents.lambda2145204653,
                )
            },
        )
    }
}

/**
 * One chat message: outgoing ones on the right. A failed one says why.
 */
@Composable
internal fun AgentMessageBubble(item: AgentMessageItem) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (item.outgoing) Arrangement.End else Arrangement.Start,
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 320.dp),
            shape = RoundedCornerShape(12.dp),
            color = if (item.outgoing) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(item.text, style = MaterialTheme.typography.bodyMedium)
                AgentMessageMeta(item)
            }
        }
    }
}

/**
 * The time, a shared-skill note, and for a failed message its error.
 */
@Composable
private fun AgentMessageMeta(item: AgentMessageItem) {
    val time = item.createdAt?.messageTimeText()
    val note = listOfNotNull(time, "Shared skill".takeIf { item.pendingImportId != null }).joinToString(" · ")
    if (note.isNotBlank()) {
        Text(note, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    if (!item.trusted) {
        Text(
            item.trustError?.ifBlank { null } ?: if (item.outgoing) "Not delivered." else "Could not be verified.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
}

/**
 * The chat's message field and send button. The keyboard's send action sends too.
 */
@Composable
internal fun AgentMessageComposer(
    draft: String,
    isSending: Boolean,
    onDraftChanged: (String) -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    onSend: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val send = AgentMessageComposerSendAction(draft, isSending, focusManager, keyboardController, onFocusChanged, onSend)
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = draft,
            onValueChange = onDraftChanged,
            modifier = Modifier
                .weight(1f)
                .onFocusChanged { onFocusChanged(it.isFocused) },
            placeholder = { Text("Message") },
            maxLines = 5,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { send() }),
        )
        IconButton(onClick = send, enabled = draft.isNotBlank() && !isSending) {
            if (isSending) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
            }
        }
    }
}

/**
 * Blank drafts and a send already running are ignored; otherwise the field gives up focus and the
 * keyboard goes away before sending.
 */
internal fun `AgentMessageComposer$send`(
    draft: String,
    isSending: Boolean,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    onFocusChanged: (Boolean) -> Unit,
    onSend: () -> Unit,
) {
    if (draft.isBlank() || isSending) return
    focusManager.clearFocus()
    keyboardController?.hide()
    onFocusChanged(false)
    onSend()
}

/**
 * A skill a contact shared, waiting for review: open it in Skills, import it as a draft skill, or
 * reject it.
 */
@Composable
internal fun SkillImportCard(
    record: SkillImportRecord,
    senderLabel: String,
    busy: Boolean,
    onReview: () -> Unit,
    onImport: () -> Unit,
    onReject: () -> Unit,
) {
    val info = record.packageInfo
    SectionCard(title = info.name) {
        val summary = info.primaryUse.ifBlank { info.description }
        if (summary.isNotBlank()) {
            Text(summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LabelValue("From", senderLabel)
        if (info.risk.isNotBlank()) {
            LabelValue("Risk", info.risk)
        }
        OutlinedButton(
            onClick = onReview,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsAgentScreenComponents.lambda383949500,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = onImport,
                enabled = !busy,
                modifier = Modifier.weight(1f),
                content = ComposableSingletonsAgentScreenComponents.lambda874789828,
            )
            OutlinedButton(
                onClick = onReject,
                enabled = !busy,
                modifier = Modifier.weight(1f),
                content = ComposableSingletonsAgentScreenComponents.lambda1080262790,
            )
        }
    }
}
