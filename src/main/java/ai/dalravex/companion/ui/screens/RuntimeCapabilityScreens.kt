package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.RuntimeCapability
import ai.dalravex.companion.runtime.RuntimeCapabilityCategory
import ai.dalravex.companion.runtime.RuntimeCapabilityIds
import ai.dalravex.companion.runtime.RuntimeCapabilityRisk
import ai.dalravex.companion.runtime.RuntimeCapabilityState
import ai.dalravex.companion.runtime.RuntimeHealthCheckState
import ai.dalravex.companion.runtime.toHealthCheckState
import ai.dalravex.companion.ui.RuntimeDashboardUiState
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Usable at once: the states that the health mapping reads as Online.
 */
internal fun isAvailableNow(state: RuntimeCapabilityState): Boolean =
    state.toHealthCheckState() == RuntimeHealthCheckState.Online

/**
 * Waiting on the user (a permission, a confirmation or setup): the states that the health mapping
 * reads as Degraded. Planned and Unavailable are not something the user can fix here.
 */
internal fun needsSetupAttention(state: RuntimeCapabilityState): Boolean =
    state.toHealthCheckState() == RuntimeHealthCheckState.Degraded

/**
 * A capability that reaches past the app: high risk or above, personal data, or one that the
 * runtime asks the user to confirm before use.
 */
internal fun isSensitiveCapability(capability: RuntimeCapability): Boolean =
    capability.risk >= RuntimeCapabilityRisk.High ||
        capability.category == RuntimeCapabilityCategory.PersonalData ||
        capability.requiresUserConfirmation

/**
 * High risk and above acts on the phone (control, shell, ADB); other sensitive capabilities read or
 * send the user's data; the rest stay inside the app.
 */
private fun RuntimeCapability.riskClass(): CapabilityRiskClass = when {
    risk >= RuntimeCapabilityRisk.High -> CapabilityRiskClass.Control
    isSensitiveCapability(this) -> CapabilityRiskClass.Sensitive
    else -> CapabilityRiskClass.Local
}

private fun List<RuntimeCapability>.summaryCounts(): CapabilitySummaryCounts = CapabilitySummaryCounts(
    ready = count { isAvailableNow(it.state) },
    setup = count { needsSetupAttention(it.state) },
    sensitive = count { isSensitiveCapability(it) },
)

private fun RuntimeCapabilityState.label(): String = when (this) {
    RuntimeCapabilityState.Available -> "Available"
    RuntimeCapabilityState.Frontend -> "In app"
    RuntimeCapabilityState.RequiresPermission -> "Needs permission"
    RuntimeCapabilityState.RequiresConfirmation -> "Needs confirmation"
    RuntimeCapabilityState.NeedsSetup -> "Needs setup"
    RuntimeCapabilityState.Planned -> "Planned"
    RuntimeCapabilityState.Unavailable -> "Unavailable"
    RuntimeCapabilityState.Unknown -> "Unknown"
}

@Composable
private fun RuntimeCapability.riskTags(): List<RiskTagData> {
    val riskClass = riskClass()
    val classColor = when (riskClass) {
        CapabilityRiskClass.Local -> healthStateColor(RuntimeHealthCheckState.Online)
        CapabilityRiskClass.Sensitive -> healthStateColor(RuntimeHealthCheckState.Degraded)
        CapabilityRiskClass.Control -> MaterialTheme.colorScheme.error
    }
    return listOf(
        RiskTagData(label = riskClass.label, color = classColor),
        RiskTagData(label = "${risk.name} risk", color = MaterialTheme.colorScheme.onSurfaceVariant),
    )
}

/**
 * Every capability the active runtime reports, with counts and filters for the ones that are
 * ready, need setup or are sensitive.
 */
@Composable
fun CapabilitiesScreen(
    dashboardState: RuntimeDashboardUiState,
    selectedBackend: HomeBackendMode,
    backendSwitchingEnabled: Boolean,
    contentPadding: PaddingValues,
    onRefreshStatus: () -> Unit,
    onOpenSystemEntrances: () -> Unit,
) {
    var selectedFilter by rememberSaveable { mutableStateOf(CapabilityFilter.All) }
    val capabilities = dashboardState.capabilities
    val counts = capabilities.summaryCounts()
    val visible = capabilities.filter { selectedFilter.matches(it) }
    val showBackendLabels = backendSwitchingEnabled || selectedBackend == HomeBackendMode.OpenClaw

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
            title = "Capabilities",
            subtitle = if (showBackendLabels) {
                "What the ${selectedBackend.displayName()} can do on this phone."
            } else {
                "What the runtime can do on this phone."
            },
            trailing = {
                if (dashboardState.isChecking) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                } else {
                    IconButton(onClick = onRefreshStatus) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Refresh capabilities")
                    }
                }
            },
        )
        Text(
            "${counts.ready} ready · ${counts.setup} need setup · ${counts.sensitive} sensitive",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CapabilityFilter.entries.forEach { filter ->
                FilterChip(
                    selected = filter == selectedFilter,
                    onClick = { selectedFilter = filter },
                    label = { Text(filter.label) },
                )
            }
        }
        OutlinedButton(onClick = onOpenSystemEntrances) {
            Text("System Entrances")
        }
        when {
            capabilities.isEmpty() -> ManageInfoCard(
                "No capabilities reported",
                "Refresh runtime status to load what the runtime can do.",
            )
            visible.isEmpty() -> ManageInfoCard(
                "Nothing in this filter",
                "No capability matches \"${selectedFilter.label}\" right now.",
            )
            else -> visible.forEach { capability -> CapabilityCard(capability) }
        }
    }
}

@Composable
private fun CapabilityCard(capability: RuntimeCapability) {
    val healthState = capability.state.toHealthCheckState()
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HealthStateDot(healthState)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(capability.label, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(
                    capability.state.label(),
                    style = MaterialTheme.typography.labelMedium,
                    color = healthStateColor(healthState),
                )
                capability.detail?.takeIf { it.isNotBlank() }?.let { detail ->
                    Text(
                        detail,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The setup step matters only while the capability is not usable yet.
                capability.setupAction?.takeIf { it.isNotBlank() && !isAvailableNow(capability.state) }?.let { action ->
                    Text("Next: $action", style = MaterialTheme.typography.bodySmall)
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    capability.riskTags().forEach { tag -> LabelChip(tag.label, tag.color) }
                }
            }
        }
    }
}

/**
 * The places outside the capability list where capabilities are switched on: Android's own
 * settings pages and the app's setup and tools screens. Each entrance lists the current state of
 * the capabilities it controls.
 */
@Composable
fun SystemEntrancesScreen(
    dashboardState: RuntimeDashboardUiState,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onOpenSetup: () -> Unit,
    onOpenRuntimeTools: () -> Unit,
) {
    val context = LocalContext.current
    // Android's Accessibility settings open only after the disclosure is agreed to.
    val showAccessibilityDisclosure = remember { mutableStateOf(false) }
    AccessibilityDisclosureDialog(showAccessibilityDisclosure)
    val entrances = listOf(
        SystemEntrance(
            title = "Accessibility",
            subtitle = "Lets the agent read the screen and act on it.",
            capabilityIds = listOf(RuntimeCapabilityIds.ScreenRead, RuntimeCapabilityIds.PhoneControl),
            actionLabel = "Open Accessibility Settings",
            onClick = { showAccessibilityDisclosure.value = true },
        ),
        SystemEntrance(
            title = "Notifications",
            subtitle = "Lets DalraVex tell you when a task finishes while you are away.",
            capabilityIds = listOf(RuntimeCapabilityIds.Notifications),
            actionLabel = "Open Notification Settings",
            onClick = {
                context.openSystemSettings(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                )
            },
        ),
        SystemEntrance(
            title = "Setup",
            subtitle = "Model provider, Termux shell and the ADB bridge.",
            capabilityIds = listOf(
                RuntimeCapabilityIds.Model,
                RuntimeCapabilityIds.RemoteOpenClaw,
                RuntimeCapabilityIds.Shell,
                RuntimeCapabilityIds.Adb,
            ),
            actionLabel = "Open Setup",
            onClick = onOpenSetup,
        ),
        SystemEntrance(
            title = "Runtime Tools",
            subtitle = "Runtime log, diagnostics and the Termux terminal.",
            capabilityIds = listOf(RuntimeCapabilityIds.AgentCore),
            actionLabel = "Open Runtime Tools",
            onClick = onOpenRuntimeTools,
        ),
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
            title = "System",
            subtitle = "Settings and setup pages behind the runtime's capabilities.",
            trailing = {
                IconButton(onClick = onBack) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to capabilities")
                }
            },
        )
        entrances.forEach { entrance ->
            SystemEntranceCard(
                entrance = entrance,
                capabilities = entrance.capabilityIds.mapNotNull { id -> dashboardState.capabilities.firstOrNull { it.id == id } },
            )
        }
    }
}

@Composable
private fun SystemEntranceCard(
    entrance: SystemEntrance,
    capabilities: List<RuntimeCapability>,
) {
    SectionCard(title = entrance.title) {
        Text(
            entrance.subtitle,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Capabilities the runtime does not report are left out rather than shown as unknown.
        capabilities.forEach { capability ->
            val healthState = capability.state.toHealthCheckState()
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                HealthStateDot(healthState)
                Text(
                    "${capability.label}: ${capability.state.label()}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Button(onClick = entrance.onClick) {
            Text(entrance.actionLabel)
        }
    }
}

/**
 * Some devices ship without one of these settings pages; the tap then does nothing rather than
 * crash the app.
 */
internal fun Context.openSystemSettings(intent: Intent) {
    runCatching { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
