package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.RuntimeHealthCheckState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The colour a health state is drawn in on Home and the capability screens. Online and Degraded
 * use the same fixed green and amber as the diagnostics cards; Offline and Unknown follow the
 * theme.
 */
@Composable
internal fun healthStateColor(state: RuntimeHealthCheckState): Color = when (state) {
    RuntimeHealthCheckState.Online -> Color(0xFF1F7A5C)
    RuntimeHealthCheckState.Degraded -> Color(0xFFB7791F)
    RuntimeHealthCheckState.Offline -> MaterialTheme.colorScheme.error
    RuntimeHealthCheckState.Unknown -> MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * A small dot in the state's colour, nudged down to sit level with the first line of a title.
 */
@Composable
internal fun HealthStateDot(state: RuntimeHealthCheckState) {
    Box(
        modifier = Modifier
            .padding(top = 4.dp)
            .size(10.dp)
            .background(healthStateColor(state), CircleShape),
    )
}
