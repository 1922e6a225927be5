/*
 * Holds a pill's label, its value and its tint colour.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.ui.graphics.Color

internal data class OverviewPillData(
    val label: String,
    val value: String,
    val tint: Color,
)
