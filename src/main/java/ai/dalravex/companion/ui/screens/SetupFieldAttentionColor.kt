package ai.dalravex.companion.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * The amber the other screens use for "needs attention" states, so a setup hint under a field
 * reads as something to fill in rather than as an error.
 */
internal val SetupFieldAttentionColor = Color(0xFF8A5A00)
