package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.RuntimeHealthCheck

/**
 * Pairs a backend status with the runtime health checks listed alongside it.
 */
internal data class HomeCapabilityProfile(
    val status: BackendHomeStatus,
    val signals: List<RuntimeHealthCheck>,
)
