/*
 * Groups the colors of a terminal-style view: background, toolbar, text, dimmed text, success,
 * warning, error, command, progress and scrollbar.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.ui.graphics.Color

internal data class TerminalPalette(
    val background: Color,
    val toolbar: Color,
    val text: Color,
    val dim: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
    val command: Color,
    val progress: Color,
    val scrollbar: Color
)
