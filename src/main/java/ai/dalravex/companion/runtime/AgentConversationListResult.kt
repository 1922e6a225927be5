/*
 * Wraps a conversation list with a success flag and message; defaults give false and none.
 */
package ai.dalravex.companion.runtime

data class AgentConversationListResult(
    val success: Boolean = false,
    val message: String = "",
    val conversations: List<AgentConversation> = emptyList(),
)
