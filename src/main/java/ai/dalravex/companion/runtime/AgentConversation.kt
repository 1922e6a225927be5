/*
 * Holds a listing summary for one agent conversation. Only agentId is required, so with defaults
 * alone it is an untrusted "Contact" with no messages and status "ok".
 */
package ai.dalravex.companion.runtime

data class AgentConversation(
    val agentId: String,
    val pubkey: String? = null,
    val npub: String? = null,
    val label: String = "Contact",
    val trusted: Boolean = false,
    val lastMessage: String = "",
    val lastMessageAt: Long? = null,
    val unreadCount: Int = 0,
    val messageCount: Int = 0,
    val hasPendingSkillImport: Boolean = false,
    val status: String = "ok",
    val updatedAt: Long? = null,
)
