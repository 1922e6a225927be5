/*
 * Pairs a label and subtitle with an icon for showing a kind of share.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ShareKind(
    val label: String,
    val subtitle: String,
    val icon: ImageVector,
)
