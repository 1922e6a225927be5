package ai.dalravex.companion.ui

import ai.dalravex.companion.model.CompanionDestination
import ai.dalravex.companion.model.RuntimeConnectionStatus
import ai.dalravex.companion.runtime.RuntimeCapability
import ai.dalravex.companion.runtime.RuntimeHealthCheck
import ai.dalravex.companion.runtime.RuntimeHealthCheckState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * What the Home dashboard shows for one backend. RuntimeDashboardStore keeps one per backend key,
 * so each backend reopens with its last known health.
 */
data class RuntimeDashboardUiState(
    val status: RuntimeConnectionStatus = RuntimeConnectionStatus.Unknown,
    val message: String = defaultMessage(status),
    val stage: String? = null,
    val checks: List<RuntimeHealthCheck> = defaultRuntimeHealthChecks(status),
    val capabilities: List<RuntimeCapability> = emptyList(),
    val isChecking: Boolean = false,
)

/**
 * The single check shown before a backend has reported its own: the companion link, in the state
 * that the overall connection status implies.
 */
internal fun defaultRuntimeHealthChecks(status: RuntimeConnectionStatus): List<RuntimeHealthCheck> = listOf(
    RuntimeHealthCheck(
        id = "companion_http",
        label = "Companion",
        state = when (status) {
            RuntimeConnectionStatus.Connected -> RuntimeHealthCheckState.Online
            RuntimeConnectionStatus.Disconnected -> RuntimeHealthCheckState.Offline
            RuntimeConnectionStatus.Unknown -> RuntimeHealthCheckState.Unknown
        },
        detail = defaultMessage(status),
    ),
)

/**
 * The app root: owns the state that the screens and their handlers share and switches between
 * the destinations. A destination whose screen is not built yet says so.
 */
@Composable
fun CompanionApp() {
    val destination: MutableState<CompanionDestination> = remember { mutableStateOf(CompanionDestination.Home) }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.safeDrawingPadding()) {
            ScrollableTabRow(selectedTabIndex = destination.value.ordinal, edgePadding = 8.dp) {
                CompanionDestination.entries.forEach { item ->
                    Tab(
                        selected = item == destination.value,
                        onClick = { destination.value = item },
                        text = { Text(item.title) },
                    )
                }
            }
            Box(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                Text(
                    text = "${destination.value.title} is not built yet.",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}
