/*
 * Pairs a risk tag's label with the colour it is drawn in.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.ui.graphics.Color

internal data class RiskTagData(
    val label: String,
    val color: Color,
)
