/*
 * Outcome of loading one agent's messages, with a success flag and status text.
 */
package ai.dalravex.companion.runtime

data class AgentConversationMessagesResult(
    val success: Boolean = false,
    val message: String = "",
    val agentId: String = "",
    val messages: List<AgentConversationMessage> = emptyList(),
)
