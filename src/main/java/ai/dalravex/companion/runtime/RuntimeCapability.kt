/*
 * One runtime capability's identity, state, category and risk, plus whether the user must confirm
 * it and which permissions and tool ids it involves.
 */
package ai.dalravex.companion.runtime

data class RuntimeCapability(
    val id: String,
    val label: String,
    val state: RuntimeCapabilityState,
    val detail: String? = null,
    val setupAction: String? = null,
    val category: RuntimeCapabilityCategory = RuntimeCapabilityCategory.System,
    val risk: RuntimeCapabilityRisk = RuntimeCapabilityRisk.Low,
    val requiresUserConfirmation: Boolean = false,
    val permissions: List<String> = emptyList(),
    val toolIds: List<String> = emptyList(),
)
