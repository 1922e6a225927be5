/*
 * Builds the home screen's headline backend status and its list of health rows from the dashboard
 * state's checks and capabilities. homeCapabilityProfile branches on the backend mode for both
 * parts. The status combines checks found by id, trying fallback ids in order. Each row prefers a
 * capability with a matching id, then an existing check relabelled, then a placeholder check. In
 * OpenClaw mode, a verified shell lifts the state to Degraded when no gateway check is online. The
 * verified shell comes from the caller's flag or an online shell check. The private helpers turn
 * states, stage names and free-text details into short card strings.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.model.RuntimeConnectionStatus
import ai.dalravex.companion.runtime.RuntimeCapability
import ai.dalravex.companion.runtime.RuntimeHealthCheck
import ai.dalravex.companion.runtime.RuntimeHealthCheckState
import ai.dalravex.companion.runtime.toHealthCheckState
import ai.dalravex.companion.ui.RuntimeDashboardUiState
import java.util.Locale

/**
 * Pairs the headline status for the selected backend with the rows shown beneath it.
 */
internal data class HomeCapabilityProfile(
    val status: BackendHomeStatus,
    val signals: List<RuntimeHealthCheck>,
)

internal fun RuntimeDashboardUiState.homeCapabilityProfile(
    skillCount: Int,
    backendMode: HomeBackendMode,
    showBackendLabels: Boolean = true,
    shellSetupVerified: Boolean = false,
): HomeCapabilityProfile {
    /**
     * Returns the first check or capability with the given id, or null; later entries with the
     * same id are ignored.
     */
    fun check(id: String): RuntimeHealthCheck? = checks.firstOrNull { it.id == id }
    fun capability(id: String): RuntimeCapability? = capabilities.firstOrNull { it.id == id }

    fun backendStatus(): BackendHomeStatus {
        // Tries the ids in order and returns the first one that has a check, so an earlier id wins
        // even when a later check is healthier.
        fun backendStatusCheck(vararg ids: String): RuntimeHealthCheck? {
            return ids.firstNotNullOfOrNull { id -> checks.firstOrNull { it.id == id } }
        }
        return when (backendMode) {
            HomeBackendMode.AppLocal -> {
                val agentCheck = backendStatusCheck("agent_core", "app_local_runtime", "companion_http")
                // Without an agent check, the overall connection status stands in; e.g. Connected
                // maps to Online.
                var state = agentCheck?.state ?: status.toHealthState()
                val modelCheck = backendStatusCheck("model_provider", "model_key")
                // A model check in any state other than Online counts as degraded; a missing model
                // check does not.
                val modelDegraded = modelCheck?.state != null && modelCheck.state != RuntimeHealthCheckState.Online
                // An online agent with an unready model is shown as Degraded.
                if (state == RuntimeHealthCheckState.Online && modelDegraded) {
                    state = RuntimeHealthCheckState.Degraded
                }
                val title = if (showBackendLabels) {
                    when {
                        // Placed before the plain Degraded branch so that a degraded state with an
                        // unready model reads as Not Ready, not Needs Setup.
                        state == RuntimeHealthCheckState.Degraded && modelDegraded -> "Built-in Runtime Not Ready"
                        state == RuntimeHealthCheckState.Online -> "Built-in Runtime Ready"
                        state == RuntimeHealthCheckState.Degraded -> "Built-in Runtime Needs Setup"
                        state == RuntimeHealthCheckState.Offline -> "Built-in Runtime Offline"
                        else -> "Built-in Runtime Not Checked"
                    }
                } else {
                    when {
                        state == RuntimeHealthCheckState.Degraded && modelDegraded -> "Not Ready"
                        state == RuntimeHealthCheckState.Online -> "Ready"
                        state == RuntimeHealthCheckState.Degraded -> "Needs Setup"
                        state == RuntimeHealthCheckState.Offline -> "Offline"
                        else -> "Not Checked"
                    }
                }
                val detail = when {
                    state == RuntimeHealthCheckState.Degraded && modelDegraded -> "Core tools ready"
                    // A non-null stage takes priority over the agent check's detail, which would
                    // otherwise be shortened before display.
                    stage != null -> stage.toRuntimeLevelSummary()
                    else -> agentCheck?.detail?.takeIf { it.isNotBlank() }?.shortHomeDetail() ?: homeStatusSummary()
                }
                val footer = when {
                    state == RuntimeHealthCheckState.Degraded && modelDegraded -> "Core tools ready"
                    stage != null -> stage.toRuntimeLevelFooter(message)
                    else -> null
                }
                BackendHomeStatus(state, title, detail, footer)
            }
            HomeBackendMode.OpenClaw -> {
                val backendCheck = backendStatusCheck("optional_openclaw_backend", "openclaw_gateway")
                val gatewayCheck = backendStatusCheck("openclaw_gateway")
                // The shell counts as verified from the caller's flag or from an online shell
                // check, even when no gateway is reachable.
                val shellVerified = shellSetupVerified || (
                    backendStatusCheck("termux_backend", "termux_shell")?.state == RuntimeHealthCheckState.Online
                )
                // Either gateway check being online wins. Otherwise a verified shell gives
                // Degraded, and only then is the first found check's own state used. E.g. backend
                // Offline, no gateway check and shell Online gives Degraded.
                val state = when {
                    backendCheck?.state == RuntimeHealthCheckState.Online -> RuntimeHealthCheckState.Online
                    gatewayCheck?.state == RuntimeHealthCheckState.Online -> RuntimeHealthCheckState.Online
                    shellVerified -> RuntimeHealthCheckState.Degraded
                    backendCheck != null -> backendCheck.state
                    gatewayCheck != null -> gatewayCheck.state
                    else -> RuntimeHealthCheckState.Unknown
                }
                val title = when (state) {
                    RuntimeHealthCheckState.Online -> "Shell Runtime Connected"
                    // Degraded without a verified shell can only come from a check that is itself
                    // Degraded.
                    RuntimeHealthCheckState.Degraded -> if (shellVerified) "Shell Runtime Ready to Start" else "Shell Runtime Not Connected"
                    RuntimeHealthCheckState.Offline -> "Shell Runtime Offline"
                    RuntimeHealthCheckState.Unknown -> "Shell Runtime Not Checked"
                }
                val detail = when (state) {
                    RuntimeHealthCheckState.Online -> {
                        // Online through the gateway check reads as connected; Online only through
                        // the backend check reads as merely reachable.
                        if (gatewayCheck?.state == RuntimeHealthCheckState.Online) {
                            "Shell runtime connected."
                        } else {
                            "Shell backend reachable."
                        }
                    }
                    // Degraded and Offline share text; the verified shell decides whether to
                    // suggest starting the runtime or running setup.
                    RuntimeHealthCheckState.Degraded, RuntimeHealthCheckState.Offline -> {
                        if (shellVerified) {
                            "Setup looks ready. Start the runtime to connect the shell backend."
                        } else {
                            "Use Termux setup or recovery to connect the shell backend."
                        }
                    }
                    RuntimeHealthCheckState.Unknown -> "Refresh status or open setup to check the shell backend."
                }
                val footer = when (state) {
                    RuntimeHealthCheckState.Online -> if (gatewayCheck?.state == RuntimeHealthCheckState.Online) {
                        "Shell runtime connected"
                    } else {
                        "Shell backend reachable"
                    }
                    RuntimeHealthCheckState.Degraded, RuntimeHealthCheckState.Offline -> {
                        if (shellVerified) {
                            "Shell setup ready"
                        } else {
                            "Termux setup needed"
                        }
                    }
                    // No footer is shown when nothing has been checked.
                    RuntimeHealthCheckState.Unknown -> null
                }
                BackendHomeStatus(state, title, detail, footer)
            }
        }
    }

    /**
     * Without a detail override, the row falls back to the capability's detail, then to its setup
     * action.
     */
    fun RuntimeCapability.toHomeCheck(labelOverride: String? = null, detailOverride: String? = null): RuntimeHealthCheck {
        return RuntimeHealthCheck(
            id = id,
            label = labelOverride ?: label,
            state = state.toHealthCheckState(),
            detail = detailOverride ?: detail ?: setupAction,
        )
    }

    /**
     * Returns five rows in fixed order: Agent, Model, Tools, Screen, ADB. Each row uses a
     * capability if present, then a relabelled check, then a placeholder.
     */
    fun appLocalChecks(): List<RuntimeHealthCheck> {
        val agentCheck = check("agent_core") ?: check("companion_http")
        val modelCheck = check("model_provider") ?: check("model_key")
        val toolCheck = check("tool_registry")
        val screenCheck = check("phone_control") ?: check("adb_control")
        val adbBridge = check("app_local_adb_bridge")
        // The placeholder Agent row takes its state from the overall connection status, so an
        // unchecked runtime shows Not checked.
        val state = status.toHealthState()
        // The ADB detail comes from the bridge check's state even when the capability supplies the
        // row. So with no bridge check it reads Not checked.
        return listOf(
            capability("agent_core")?.toHomeCheck("Agent")
                ?: agentCheck?.copy(
                    label = "Agent",
                    detail = homeCompanionDetail(agentCheck.detail, agentCheck.state),
                )
                ?: RuntimeHealthCheck(
                    id = "agent_core",
                    label = "Agent",
                    state = state,
                    detail = state.homeStateDetail(),
                ),
            capability("model")?.toHomeCheck("Model")
                ?: modelCheck?.copy(label = "Model")
                ?: RuntimeHealthCheck(
                    id = "model_key",
                    label = "Model",
                    state = RuntimeHealthCheckState.Unknown,
                    detail = "Not checked",
                ),
            capability("app_local_tools")?.toHomeCheck("Tools")
                ?: toolCheck?.copy(label = "Tools", detail = toolCheck.detail ?: "$skillCount skills")
                ?: RuntimeHealthCheck("tool_registry", "Tools", RuntimeHealthCheckState.Unknown, "$skillCount skills"),
            capability("screen_read")?.toHomeCheck("Screen")
                ?: screenCheck?.copy(label = "Screen", detail = screenCheck.detail.localHomeDetail("Accessibility optional"))
                ?: RuntimeHealthCheck("phone_control", "Screen", RuntimeHealthCheckState.Degraded, "Accessibility optional"),
            capability("adb")?.toHomeCheck("ADB", homeBackendDetail("ADB", adbBridge?.state))
                ?: adbBridge?.copy(label = "ADB", detail = homeBackendDetail("ADB", adbBridge.state))
                ?: RuntimeHealthCheck("app_local_adb_bridge", "ADB", RuntimeHealthCheckState.Unknown, "Optional bridge"),
        )
    }

    /**
     * Returns six rows in fixed order: Shell, Runtime, Shell, Model, Skills, ADB. Here the model
     * row prefers an existing check over the capability, unlike the built-in list.
     */
    fun openClawChecks(): List<RuntimeHealthCheck> {
        // Yields the same id string whether or not that check exists.
        val gatewayId = check("optional_openclaw_backend")?.id ?: "optional_openclaw_backend"
        val gatewayCheck = check("optional_openclaw_backend")
        val gatewayRuntimeCheck = check("openclaw_gateway")
        val shellCheck = check("termux_shell") ?: check("termux_backend")
        val modelCheck = check("model_key") ?: check("model_provider")
        val skillsCheck = check("adb_control")
        val shellVerified = shellSetupVerified || shellCheck?.state == RuntimeHealthCheckState.Online
        // The precedence matches the status card, except that the gateway runtime check's own
        // state is never a fallback. Also, having no checks gives Degraded instead of Unknown.
        val gatewayState = when {
            gatewayCheck?.state == RuntimeHealthCheckState.Online -> RuntimeHealthCheckState.Online
            gatewayRuntimeCheck?.state == RuntimeHealthCheckState.Online -> RuntimeHealthCheckState.Online
            shellVerified -> RuntimeHealthCheckState.Degraded
            gatewayCheck != null -> gatewayCheck.state
            else -> RuntimeHealthCheckState.Degraded
        }
        // Skills are Online only with an online gateway and at least one counted skill; an online
        // gateway with zero skills gives Degraded.
        val skillsState = when {
            gatewayState == RuntimeHealthCheckState.Online && skillCount > 0 -> RuntimeHealthCheckState.Online
            gatewayState == RuntimeHealthCheckState.Online -> RuntimeHealthCheckState.Degraded
            else -> gatewayState
        }
        // A remote_openclaw capability, when present, replaces the computed gateway row entirely.
        val gatewaySignal = capability("remote_openclaw")
        return listOf(
            gatewaySignal?.toHomeCheck("Shell")
                ?: RuntimeHealthCheck(
                    id = gatewayId,
                    label = "Shell",
                    state = gatewayState,
                    detail = when {
                        // An online gateway keeps the options check's detail; with no such check
                        // it reads Connected.
                        gatewayState == RuntimeHealthCheckState.Online -> gatewayCheck?.detail ?: "Connected"
                        shellVerified -> "Ready to start"
                        else -> gatewayCheck?.detail ?: "Not connected"
                    },
                ),
            gatewayRuntimeCheck
                ?.copy(label = "Runtime", detail = gatewayRuntimeCheck.detail ?: gatewayRuntimeCheck.state.label())
                ?: RuntimeHealthCheck("openclaw_gateway", "Runtime", RuntimeHealthCheckState.Unknown, "Not checked"),
            shellCheck
                ?.copy(label = "Shell", detail = homeBackendDetail("Shell", shellCheck.state))
                ?: RuntimeHealthCheck(
                    "termux_shell",
                    "Shell",
                    if (shellVerified) RuntimeHealthCheckState.Degraded else RuntimeHealthCheckState.Unknown,
                    if (shellVerified) "Setup verified" else "Not checked",
                ),
            modelCheck
                ?.copy(label = "Model")
                ?: capability("model")?.toHomeCheck("Model")
                ?: RuntimeHealthCheck("model_key", "Model", RuntimeHealthCheckState.Unknown, "Not checked"),
            RuntimeHealthCheck(
                id = "openclaw_skills",
                label = "Skills",
                state = skillsState,
                detail = when {
                    // E.g. an online gateway with 3 skills gives the detail "3 loaded".
                    gatewayState == RuntimeHealthCheckState.Online && skillCount > 0 -> "$skillCount loaded"
                    gatewayState == RuntimeHealthCheckState.Online -> "Not loaded"
                    shellVerified -> "Start runtime"
                    else -> "Connect backend"
                },
            ),
            skillsCheck
                ?.copy(label = "ADB", detail = homeBackendDetail("ADB", skillsCheck.state))
                ?: RuntimeHealthCheck("adb_control", "ADB", RuntimeHealthCheckState.Unknown, "Not checked"),
        )
    }

    /**
     * The status and the rows are computed independently from the same backend mode and checks.
     */
    return HomeCapabilityProfile(
        status = backendStatus(),
        signals = when (backendMode) {
            HomeBackendMode.AppLocal -> appLocalChecks()
            HomeBackendMode.OpenClaw -> openClawChecks()
        },
    )
}

/**
 * A Connected runtime counts as Online; the mapping is one-to-one.
 */
private fun RuntimeConnectionStatus.toHealthState(): RuntimeHealthCheckState = when (this) {
    RuntimeConnectionStatus.Unknown -> RuntimeHealthCheckState.Unknown
    RuntimeConnectionStatus.Connected -> RuntimeHealthCheckState.Online
    RuntimeConnectionStatus.Disconnected -> RuntimeHealthCheckState.Offline
}

/**
 * Degraded reads as Setup needed in the generic label.
 */
private fun RuntimeHealthCheckState.label(): String = when (this) {
    RuntimeHealthCheckState.Online -> "Online"
    RuntimeHealthCheckState.Degraded -> "Setup needed"
    RuntimeHealthCheckState.Offline -> "Offline"
    RuntimeHealthCheckState.Unknown -> "Unknown"
}

/**
 * A connected runtime shows its own message verbatim.
 */
private fun RuntimeDashboardUiState.homeStatusSummary(): String = when (status) {
    RuntimeConnectionStatus.Unknown -> "Runtime has not been checked yet."
    RuntimeConnectionStatus.Connected -> message
    RuntimeConnectionStatus.Disconnected -> "Companion is not reachable."
}

private fun RuntimeHealthCheckState.homeStateDetail(): String = when (this) {
    RuntimeHealthCheckState.Online -> "Online"
    RuntimeHealthCheckState.Degraded -> "Setup needed"
    RuntimeHealthCheckState.Offline -> "Not reachable"
    RuntimeHealthCheckState.Unknown -> "Not checked"
}

/**
 * Only an online check keeps its own detail, shortened, or Online if blank. Any other state
 * replaces the detail with generic state text.
 */
private fun homeCompanionDetail(detail: String?, state: RuntimeHealthCheckState): String {
    if (state == RuntimeHealthCheckState.Online) {
        return detail?.takeIf { it.isNotBlank() }?.shortHomeDetail() ?: "Online"
    }
    return state.homeStateDetail()
}

/**
 * Known stage names map to fixed labels; others are title-cased word by word and then rewritten.
 * E.g. app_local_adb_screen becomes App Local Adb Screen, then Local ADB Screen, and finally
 * Level: local ADB Screen.
 */
private fun String.toRuntimeLevelSummary(): String {
    val label = when (this) {
        "app_local" -> "base tools"
        "app_local_shell" -> "shell tools"
        "app_local_accessibility" -> "screen control"
        "app_local_adb" -> "ADB bridge"
        "app_local_accessibility_shell" -> "screen + shell"
        else -> replace('_', ' ')
            .split(' ')
            .filter { it.isNotBlank() }
            .joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
            .replace("App Local", "Local")
            .replace("Accessibility", "Screen control")
            .replace("Adb", "ADB")
            .replace("Shell", "shell")
            .replaceFirstChar { it.lowercase(Locale.ROOT) }
    }
    return "Level: $label"
}

private fun String.toRuntimeLevelFooter(message: String): String {
    // Keeps the " · v<version>" tail of the runtime message, if there is one.
    val versionSuffix = message
        .substringAfter(" · v", missingDelimiterValue = "")
        .takeIf { it != message }
        ?.let { " · v$it" }
        .orEmpty()
    // Unknown stages reuse the message's text before the version. E.g. "Runtime is ready with
    // shell tools. · v1.2" gives "shell tools", and the footer becomes "shell tools · v1.2".
    val intro = when (this) {
        "app_local" -> "Core tools ready"
        "app_local_shell" -> "Shell paired"
        "app_local_accessibility" -> "Screen control ready"
        "app_local_adb" -> "ADB ready"
        "app_local_accessibility_shell" -> "Screen + shell ready"
        else -> message.substringBefore(" · v")
            .replace("Runtime is ready with ", "")
            .removeSuffix(".")
    }
    return "$intro$versionSuffix"
}

/**
 * Collapses whitespace runs, newlines included, to single spaces. Text of up to 46 characters is
 * kept whole. Longer text is cut to 45, trailing spaces are trimmed and "..." is appended, so the
 * result is at most 48 characters.
 */
private fun String.shortHomeDetail(): String {
    val normalized = replace('\n', ' ').replace(Regex("\\s+"), " ").trim()
    if (normalized.length <= 46) return normalized
    return normalized.take(45).trimEnd() + "..."
}

/**
 * A null or blank detail falls back to the given text.
 */
private fun String?.localHomeDetail(fallback: String): String =
    this?.takeIf { it.isNotBlank() }?.shortHomeDetail() ?: fallback

/**
 * Only Shell and ADB get tailored wording; other names use the generic state label, and a null
 * state reads as Not checked.
 */
private fun homeBackendDetail(backendName: String, state: RuntimeHealthCheckState?): String = when (backendName) {
    "Shell" -> when (state) {
        RuntimeHealthCheckState.Online -> "Ready"
        // A degraded shell asks the user to pair SSH.
        RuntimeHealthCheckState.Degraded -> "Pair SSH"
        RuntimeHealthCheckState.Offline -> "Optional"
        RuntimeHealthCheckState.Unknown, null -> "Not checked"
    }
    "ADB" -> when (state) {
        RuntimeHealthCheckState.Online -> "Ready"
        RuntimeHealthCheckState.Degraded -> "Needs setup"
        RuntimeHealthCheckState.Offline -> "Optional"
        RuntimeHealthCheckState.Unknown, null -> "Not checked"
    }
    else -> state?.label() ?: "Not checked"
}
