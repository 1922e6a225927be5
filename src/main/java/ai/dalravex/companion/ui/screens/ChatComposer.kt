package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.ui.components.VoiceInputButton
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The message field with its pending attachments. Tapping an attachment chip removes it. Send is
 * enabled for text or attachments while nothing is sending; the keyboard's send action calls
 * onSend too, which ignores the same cases. A spoken request is added to the end of the draft.
 */
@Composable
internal fun ChatComposer(
    draft: String,
    attachments: List<IntentAttachment>,
    isSending: Boolean,
    onDraftChanged: (String) -> Unit,
    onAttachmentRemoved: (IntentAttachment) -> Unit,
    onSend: () -> Unit,
    onFocusChanged: (Boolean) -> Unit
) {
    val canSend = !isSending && (draft.isNotBlank() || attachments.isNotEmpty())
    val focusManager = LocalFocusManager.current
    Surface(color = MaterialTheme.colorScheme.surface) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            if (attachments.isNotEmpty()) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    attachments.forEach { attachment ->
                        InputChip(
                            selected = false,
                            onClick = { onAttachmentRemoved(attachment) },
                            label = {
                                Text(attachment.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            },
                            trailingIcon = AttachmentChipRemoveIconFactory
                        )
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = onDraftChanged,
                    modifier = Modifier
                        .weight(1f)
                        .onFocusChanged { onFocusChanged(it.isFocused) },
                    placeholder = { Text("Describe a task") },
                    maxLines = 5,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { onSend() })
                )
                VoiceInputButton(
                    enabled = !isSending,
                    onBeforeLaunch = { focusManager.clearFocus() },
                    onResult = { spoken -> onDraftChanged(listOf(draft.trim(), spoken).filter { it.isNotBlank() }.joinToString(" ")) }
                )
                IconButton(onClick = onSend, enabled = canSend) {
                    if (isSending) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
                    }
                }
            }
        }
    }
}
