package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.model.RuntimeConnectionStatus
import ai.dalravex.companion.runtime.RuntimeHealthCheck
import ai.dalravex.companion.runtime.RuntimeHealthCheckState
import ai.dalravex.companion.ui.RuntimeDashboardUiState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The Home dashboard: the active backend's status with the actions that bring it up (start,
 * recover, runtime log), a few overview figures and the capability rows. Everything shown comes
 * from [dashboardState]; the callbacks do the work.
 */
@Composable
fun HomeScreen(
    dashboardState: RuntimeDashboardUiState,
    selectedBackend: HomeBackendMode,
    backendSwitchingEnabled: Boolean,
    skillCount: Int,
    shellSetupVerified: Boolean,
    isStartingRuntime: Boolean,
    contentPadding: PaddingValues,
    onRefreshStatus: () -> Unit,
    onStartRuntime: () -> Unit,
    onRecoverSetup: () -> Unit,
    onOpenRuntimeLog: () -> Unit,
    onOpenSetup: () -> Unit,
    onSelectBackend: (HomeBackendMode) -> Unit = {},
) {
    // Same rule as the other screens: backend names are shown when the user can switch backends
    // or is on the shell runtime.
    val showBackendLabels = backendSwitchingEnabled || selectedBackend == HomeBackendMode.OpenClaw
    val profile = dashboardState.homeCapabilityProfile(
        skillCount = skillCount,
        backendMode = selectedBackend,
        showBackendLabels = showBackendLabels,
        shellSetupVerified = shellSetupVerified,
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenHeader(
            title = "Home",
            subtitle = if (showBackendLabels) {
                "${selectedBackend.displayName()} status and capabilities."
            } else {
                "Runtime status and capabilities."
            },
            trailing = {
                // While a check runs the refresh control gives way to a spinner, so it can't be
                // queued twice.
                if (dashboardState.isChecking) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                } else {
                    IconButton(onClick = onRefreshStatus) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Refresh status")
                    }
                }
            },
        )
        // With advanced backend switching on, the backend is chosen here.
        if (backendSwitchingEnabled) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HomeBackendMode.entries.forEach { mode ->
                    FilterPill(mode.displayName(), selected = mode == selectedBackend, onClick = { onSelectBackend(mode) })
                }
            }
        }
        BackendStatusCard(
            status = profile.status,
            backendMode = selectedBackend,
            isStartingRuntime = isStartingRuntime,
            onStartRuntime = onStartRuntime,
            onRecoverSetup = onRecoverSetup,
            onOpenRuntimeLog = onOpenRuntimeLog,
        )
        OverviewPills(dashboardState.overviewPills(skillCount))
        SectionCard(title = "Capabilities") {
            profile.signals.forEach { signal -> CapabilitySignalRow(signal) }
        }
        // The shell runtime can't start before Termux is set up; until the runtime is online the
        // way there stays on Home.
        if (selectedBackend == HomeBackendMode.OpenClaw &&
            !shellSetupVerified &&
            profile.status.state != RuntimeHealthCheckState.Online
        ) {
            TermuxSetupCard(onOpenSetup = onOpenSetup)
        }
    }
}

@Composable
private fun BackendStatusCard(
    status: BackendHomeStatus,
    backendMode: HomeBackendMode,
    isStartingRuntime: Boolean,
    onStartRuntime: () -> Unit,
    onRecoverSetup: () -> Unit,
    onOpenRuntimeLog: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                HealthStateDot(status.state)
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(status.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(
                        status.summary,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    status.footer?.let { footer ->
                        Text(
                            footer,
                            style = MaterialTheme.typography.bodySmall,
                            color = healthStateColor(status.state),
                        )
                    }
                }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A runtime that is already online needs no start; recovery and the log stay
                // available for one that misbehaves.
                if (status.state != RuntimeHealthCheckState.Online) {
                    Button(onClick = onStartRuntime, enabled = !isStartingRuntime) {
                        if (isStartingRuntime) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = MaterialTheme.colorScheme.onPrimary,
                            )
                            Text("Starting...", modifier = Modifier.padding(start = 8.dp))
                        } else {
                            Text("Start Runtime")
                        }
                    }
                }
                // Recovery restarts the companion server over the shell runtime's SSH link, so it
                // is offered only there. It shares the start flag, so it waits for a start too.
                if (backendMode == HomeBackendMode.OpenClaw) {
                    OutlinedButton(onClick = onRecoverSetup, enabled = !isStartingRuntime) {
                        Icon(Icons.Filled.Refresh, contentDescription = null)
                        Text("Recover Setup", modifier = Modifier.padding(start = 8.dp))
                    }
                }
                OutlinedButton(onClick = onOpenRuntimeLog) {
                    Icon(Icons.Filled.OpenInBrowser, contentDescription = null)
                    Text("Runtime Log", modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}

/**
 * The connection status, the skill count and how many of the reported capabilities can be used
 * now.
 */
@Composable
private fun RuntimeDashboardUiState.overviewPills(skillCount: Int): List<OverviewPillData> {
    val statusState = when (status) {
        RuntimeConnectionStatus.Connected -> RuntimeHealthCheckState.Online
        RuntimeConnectionStatus.Disconnected -> RuntimeHealthCheckState.Offline
        RuntimeConnectionStatus.Unknown -> RuntimeHealthCheckState.Unknown
    }
    val readyCount = capabilities.count { isAvailableNow(it.state) }
    return listOf(
        OverviewPillData(label = "Runtime", value = status.label, tint = healthStateColor(statusState)),
        OverviewPillData(label = "Skills", value = skillCount.toString(), tint = MaterialTheme.colorScheme.primary),
        OverviewPillData(
            label = "Ready",
            value = "$readyCount/${capabilities.size}",
            tint = if (capabilities.isNotEmpty() && readyCount == capabilities.size) {
                healthStateColor(RuntimeHealthCheckState.Online)
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        ),
    )
}

@Composable
private fun OverviewPills(pills: List<OverviewPillData>) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        pills.forEach { pill ->
            Surface(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                color = pill.tint.copy(alpha = 0.1f),
            ) {
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    Text(pill.value, style = MaterialTheme.typography.titleMedium, color = pill.tint, maxLines = 1)
                    Text(
                        pill.label,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

@Composable
private fun CapabilitySignalRow(signal: RuntimeHealthCheck) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        HealthStateDot(signal.state)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(signal.label, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            signal.detail?.takeIf { it.isNotBlank() }?.let { detail ->
                Text(
                    detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun TermuxSetupCard(onOpenSetup: () -> Unit) {
    SectionCard(title = "Termux Setup") {
        Text(
            "The shell runtime runs in Termux. Set it up once from this phone, then start the runtime here.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Button(onClick = onOpenSetup) {
            Icon(Icons.Filled.Settings, contentDescription = null)
            Text("Set Up Termux", modifier = Modifier.padding(start = 8.dp))
        }
    }
}
