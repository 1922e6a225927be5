package ai.dalravex.companion.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The task screen's top bar. On the recent list it shows only the title and backend. A new, empty
 * chat gets a close button; an open transcript gets a back button, its pinned mark and a menu to
 * pin or delete it. Both buttons call onNewSession, which returns to the recent list.
 */
@Composable
internal fun ChatHeader(
    title: String,
    backendLabel: String,
    backendDetail: String,
    showBackendLabel: Boolean,
    isSending: Boolean,
    hasTranscript: Boolean,
    showEmptyTitle: Boolean,
    isPinned: Boolean,
    onNewSession: () -> Unit,
    onTogglePinned: () -> Unit,
    onDeleteSession: () -> Unit
) {
    var menuExpanded by remember { mutableStateOf(false) }
    // hasTranscript also covers a new chat with no entries yet; only a chat with entries can be
    // pinned or deleted.
    val showSessionActions = hasTranscript && !showEmptyTitle
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showEmptyTitle) {
            IconButton(onClick = onNewSession, content = TaskHistoryDetailCloseIconFactory)
        } else if (hasTranscript) {
            IconButton(onClick = onNewSession, content = TaskHistoryDetailBackIconFactory)
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp)
        ) {
            Text(
                text = when {
                    showEmptyTitle -> "New task"
                    hasTranscript -> title
                    else -> "Tasks"
                },
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (showBackendLabel) {
                Text(
                    text = if (backendDetail.isBlank()) backendLabel else "$backendLabel · $backendDetail",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        if (isSending) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .size(18.dp),
                strokeWidth = 2.dp
            )
        }
        if (showSessionActions && isPinned) {
            Surface(
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.primaryContainer,
                content = TaskHistoryDetailPinnedFactory
            )
        }
        if (showSessionActions) {
            Box {
                IconButton(onClick = { menuExpanded = true }, content = TaskHistoryDetailMenuTriggerIconFactory)
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    DropdownMenuItem(
                        text = { Text(if (isPinned) "Unpin" else "Pin") },
                        onClick = {
                            menuExpanded = false
                            onTogglePinned()
                        }
                    )
                    DropdownMenuItem(
                        text = TaskHistoryDetailMenuTrashTextFactory,
                        onClick = {
                            menuExpanded = false
                            onDeleteSession()
                        }
                    )
                }
            }
        }
    }
}
