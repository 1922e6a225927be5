/*
 * Holds one agent's display identity; keys are optional and trust defaults to true.
 */
package ai.dalravex.companion.ui.screens

data class AgentPeer(
    val agentId: String,
    val label: String,
    val pubkey: String? = null,
    val npub: String? = null,
    val trusted: Boolean = true
)
