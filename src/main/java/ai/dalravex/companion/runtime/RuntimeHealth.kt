/*
 * Immutable snapshot of runtime health: a connection status and message, with optional version and
 * stage, and empty check and capability lists by default.
 */
package ai.dalravex.companion.runtime

import ai.dalravex.companion.model.RuntimeConnectionStatus

data class RuntimeHealth(
    val status: RuntimeConnectionStatus,
    val message: String,
    val version: String? = null,
    val stage: String? = null,
    val checks: List<RuntimeHealthCheck> = emptyList(),
    val capabilities: List<RuntimeCapability> = emptyList(),
)
