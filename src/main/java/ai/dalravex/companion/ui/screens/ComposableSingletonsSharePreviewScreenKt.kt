/*
 * Holds fixed composable content as object-level values, so each lambda is created once and
 * reused; the pieces are icons, a label and row-scoped icon-plus-text contents.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$SharePreviewScreenKt` {
  /**
   * This content is only an icon, so its description is what screen readers announce.
   */
  internal val `lambda$428121255`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  internal val `lambda$_1716036346`: @Composable () -> Unit = {
    Text(text = "Question or instruction")
  }

  /**
   * The icon has no description because the text beside it already names the action, and the 8 dp
   * start padding separates the text from the icon in the row.
   */
  internal val `lambda$_1005528464`: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = null)
    Text(text = "Run Task", modifier = Modifier.padding(start = 8.dp))
  }

  /**
   * Uses the same layout as the lambda above: an icon, then text with start padding.
   */
  internal val `lambda$_1842060250`: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null)
    Text(text = "Open in Tasks", modifier = Modifier.padding(start = 8.dp))
  }

  internal val `lambda$1924812984`: @Composable RowScope.() -> Unit = {
    Text(text = "Open Setup")
  }
}
