/*
 * Holds fixed pieces of task-console UI, each a top-level composable lambda stored in a val, so
 * every caller reuses one instance instead of building a new lambda. Each renders only a constant
 * icon, label or small badge, takes no parameters and keeps no state. Callers pass them into
 * slots. Values typed with a RowScope receiver match the content slot of Material 3 buttons; the
 * plain ones suit icon or menu-item slots. Theme colours are read when the lambda runs, so they
 * follow whichever MaterialTheme surrounds the call site.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The contentDescription is what accessibility services announce, since this icon has no visible
 * label.
 */
internal val TaskHistoryBackIconFactory: @Composable () -> Unit = @Composable {
  Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Recent tasks")
}

/**
 * The tint is looked up from the colour scheme on each composition, so a theme change recolours
 * the trigger.
 */
internal val TaskHistoryRowMenuTriggerIconFactory: @Composable () -> Unit = @Composable {
  Icon(
    Icons.Filled.MoreVert,
    contentDescription = "Task options",
    tint = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}

internal val TaskHistoryRowMenuTrashTextFactory: @Composable () -> Unit = @Composable {
  Text("Delete")
}

internal val TaskHistoryDetailBackIconFactory: @Composable () -> Unit = @Composable {
  Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to recent tasks")
}

/**
 * The icon's description is null because the "New task" text beside it already names the action;
 * 18dp plus 6dp start padding on the text sets the spacing.
 */
internal val TaskHistoryNewTaskFactory: @Composable RowScope.() -> Unit = @Composable {
  Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp))
  Text("New task", modifier = Modifier.padding(start = 6.dp))
}

internal val TaskHistoryDetailMenuTriggerIconFactory: @Composable () -> Unit = @Composable {
  Icon(
    Icons.Filled.MoreVert,
    contentDescription = "Task options",
    tint = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}

internal val TaskHistoryDetailMenuTrashTextFactory: @Composable () -> Unit = @Composable {
  Text("Delete")
}

/**
 * Star and label sit 4dp apart inside 7dp by 3dp padding, both drawn in the primary colour.
 */
internal val TaskHistoryDetailPinnedFactory: @Composable () -> Unit = @Composable {
  Row(
    modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // No description here because the "Pinned" text in the same row conveys the meaning.
    Icon(
      Icons.Filled.Star,
      contentDescription = null,
      modifier = Modifier.size(12.dp),
      tint = MaterialTheme.colorScheme.primary,
    )
    Text(
      "Pinned",
      color = MaterialTheme.colorScheme.primary,
      style = MaterialTheme.typography.labelSmall,
    )
  }
}

internal val TaskHistoryDetailCloseIconFactory: @Composable () -> Unit = @Composable {
  Icon(Icons.Filled.Close, contentDescription = "Close")
}

/**
 * The RowScope receiver lets this lambda be passed directly as a button's content.
 */
internal val TaskFailureCopyFactory: @Composable RowScope.() -> Unit = @Composable {
  Text("Copy")
}

internal val TaskFailureSaveFactory: @Composable RowScope.() -> Unit = @Composable {
  Text("Save")
}

internal val TaskFailureOpenWithFactory: @Composable RowScope.() -> Unit = @Composable {
  Text("Open with")
}

internal val TaskFailureShareFactory: @Composable RowScope.() -> Unit = @Composable {
  Text("Share")
}

internal val TaskAttachmentRetryFactory: @Composable RowScope.() -> Unit = @Composable {
  Text("Retry last message")
}

internal val TaskSetupStartFactory: @Composable RowScope.() -> Unit = @Composable {
  Text("Start")
}

internal val TaskSetupLogsFactory: @Composable RowScope.() -> Unit = @Composable {
  Text("Logs")
}

internal val TaskSetupSettingsFactory: @Composable RowScope.() -> Unit = @Composable {
  Text("Settings")
}

/**
 * At 14dp this icon stays small inside a chip, and its description tells screen readers what
 * tapping it does.
 */
internal val AttachmentChipRemoveIconFactory: @Composable () -> Unit = @Composable {
  Icon(
    Icons.Filled.Close,
    contentDescription = "Remove image",
    modifier = Modifier.size(14.dp),
  )
}
