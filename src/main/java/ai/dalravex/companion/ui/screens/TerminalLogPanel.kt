/*
 * Renders a terminal-styled log view in Compose: a toolbar with three coloured dots and a title,
 * above a monospaced, scrollable body in which each line of the text is tinted by keyword
 * matching. TerminalLogPanel creates one ScrollState and shares it between the scrolling Column
 * and the scrollbar drawn over the surrounding Box. When followTail is true, an effect re-runs
 * whenever the text changes and jumps to the bottom. Each line's colour comes from
 * terminalLineColor, which checks its rules in a fixed order, so earlier categories take
 * precedence.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.yield

/**
 * Default panel height. Passing null instead adds no height modifier, so the caller's modifier and
 * the content decide the size.
 */
private val DEFAULT_TERMINAL_LOG_PANEL_HEIGHT = 220.dp

@Composable
fun TerminalLogPanel(
    title: String,
    text: String,
    height: Dp? = DEFAULT_TERMINAL_LOG_PANEL_HEIGHT,
    followTail: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val scrollState = rememberScrollState()
    val palette = TerminalPalette(
        Color(0xFF101418),
        Color(0xFF1A2026),
        Color(0xFFE6EDF3),
        Color(0xFF8B949E),
        Color(0xFF7EE787),
        Color(0xFFFFC857),
        Color(0xFFFF7B72),
        Color(0xFFA5D6FF),
        Color(0xFFD2A8FF),
        Color(0xFF6E7681),
    )
    // Keyed on both text and followTail, so each new text, or turning following back on, scrolls
    // to the end. yield() suspends once before reading maxValue, which gives layout a chance to
    // account for the newly added lines first.
    LaunchedEffect(text, followTail) {
        if (followTail) {
            yield()
            scrollState.scrollTo(scrollState.maxValue)
        }
    }
    // The height modifier is applied before background, so the rounded background covers exactly
    // the fixed height.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (height != null) Modifier.height(height) else Modifier)
            .background(palette.background, MaterialTheme.shapes.small),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TerminalToolbar(title, palette)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 10.dp)
                .verticalScrollbar(scrollState, palette.scrollbar),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // lineSequence splits on \n, \r\n and \r. Empty lines are rendered as a single
                // space so they keep a line's height, including the empty last line left by a
                // trailing newline.
                text.lineSequence().forEach { line ->
                    Text(
                        text = line.ifEmpty { " " },
                        color = terminalLineColor(line, palette),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Draws a 32dp header strip with three fixed-colour dots followed by the title in the palette's
 * dim colour.
 */
@Composable
private fun TerminalToolbar(title: String, palette: TerminalPalette) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .background(palette.toolbar, MaterialTheme.shapes.small)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TerminalDot(Color(0xFFFF5F57))
        TerminalDot(Color(0xFFFFBD2E))
        TerminalDot(Color(0xFF28C840))
        Text(
            text = title,
            modifier = Modifier.padding(start = 4.dp),
            color = palette.dim,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun TerminalDot(color: Color) {
    Box(
        modifier = Modifier
            .size(8.dp)
            .background(color, CircleShape),
    )
}

/**
 * Checks run top to bottom and the first match wins, on trimmed, lowercased text. "retry failed"
 * is coloured as an error, not a warning. "host not reachable" is caught by the warning rule
 * before the success rule's "reachable". "curl ... failed" is coloured as a command because the
 * prefix check comes first. "[lite] error" is coloured as an error, since the dim-prefix rule is
 * checked near the end.
 */
private fun terminalLineColor(line: String, palette: TerminalPalette): Color {
    val normalized = line.trim().lowercase()
    return when {
        normalized.isBlank() -> palette.dim
        normalized.startsWith("export ") ||
            normalized.startsWith("curl ") ||
            normalized.startsWith("apt ") ||
            normalized.startsWith("dpkg ") ||
            normalized.startsWith("bash ") ||
            normalized.startsWith("./") -> palette.command
        normalized.contains("error") ||
            normalized.contains("failed") ||
            normalized.contains("cannot ") ||
            normalized.contains("command exited") ||
            normalized.contains("permission denied") ||
            normalized.contains("unexpected eof") -> palette.error
        normalized.contains("warning") ||
            normalized.contains("retry") ||
            normalized.contains("fallback") ||
            normalized.contains("not reachable") -> palette.warning
        normalized.contains("health check") ||
            normalized.contains("downloading") ||
            normalized.contains("reading package") ||
            normalized.contains("unpacking") ||
            normalized.contains("setting up") -> palette.progress
        normalized.contains("completed") ||
            normalized.contains("finished") ||
            normalized.contains("succeeded") ||
            normalized.contains("reachable") ||
            normalized.contains("already installed") -> palette.success
        normalized.startsWith("[lite]") ||
            normalized.startsWith("hit:") ||
            normalized.startsWith("get:") -> palette.dim
        else -> palette.text
    }
}

/**
 * Draws a 3dp-wide rounded thumb along the right edge, on top of the content, using the same
 * ScrollState as the scrolling Column.
 */
private fun Modifier.verticalScrollbar(
    state: ScrollState,
    color: Color,
): Modifier = drawWithContent {
    drawContent()
    // When the content does not overflow, no thumb is drawn. This also keeps the division on the
    // thumbOffset line from dividing by zero.
    if (state.maxValue <= 0) return@drawWithContent
    val width = 3.dp.toPx()
    val trackHeight = size.height
    // Thumb length follows the visible share of the content, with a minimum size.
    val thumbHeight = (trackHeight * trackHeight / (state.maxValue + trackHeight))
        .coerceIn(24.dp.toPx(), trackHeight)
    // The offset is the scroll fraction times the free track. For example, with a 200px track and
    // maxValue 600, the thumb is 200*200/800 = 50px; at value 300 it sits at 0.5*(200-50) = 75px.
    val thumbOffset = (state.value.toFloat() / state.maxValue) * (trackHeight - thumbHeight)
    drawRoundRect(
        color = color,
        topLeft = Offset(size.width - width, thumbOffset),
        size = Size(width, thumbHeight),
        cornerRadius = CornerRadius(width / 2, width / 2),
    )
}
