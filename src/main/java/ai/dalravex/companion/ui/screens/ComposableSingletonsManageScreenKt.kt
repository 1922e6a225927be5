/*
 * Holds fixed composable content as object-level values, so each lambda is created once and reused
 * wherever it is passed; none reads state.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$ManageScreenKt` {
  internal val `lambda$_2061440398`: @Composable RowScope.() -> Unit = {
    Text(text = "Open")
  }

  internal val `lambda$_1115799609`: @Composable RowScope.() -> Unit = {
    Text(text = "Back to Runtime Tools")
  }

  /**
   * Shows the same text as the lambda above, but is a separate instance.
   */
  internal val `lambda$_711993942`: @Composable RowScope.() -> Unit = {
    Text(text = "Back to Runtime Tools")
  }

  internal val `lambda$1164370284`: @Composable () -> Unit = {
    Text(text = "Command")
  }

  /**
   * A null contentDescription leaves this icon unannounced by accessibility services.
   */
  internal val `lambda$_1027610860`: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.Refresh, contentDescription = null)
  }
}
