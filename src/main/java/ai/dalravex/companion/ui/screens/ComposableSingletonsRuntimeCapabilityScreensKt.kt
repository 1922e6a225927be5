/*
 * Keeps one back-arrow icon as a shared composable value; the auto-mirrored icon flips in
 * right-to-left layouts, and its description labels it for screen readers.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object `ComposableSingletons$RuntimeCapabilityScreensKt` {
  internal val `lambda$_1086385897`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to capabilities")
  }
}
