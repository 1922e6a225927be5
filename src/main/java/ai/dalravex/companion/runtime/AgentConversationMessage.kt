/*
 * Holds one message in a conversation with another agent, keyed by id and agentId. Unset fields
 * default to an incoming, unread message with status "received" and empty text.
 */
package ai.dalravex.companion.runtime

data class AgentConversationMessage(
    val id: String,
    val agentId: String,
    val pubkey: String? = null,
    val npub: String? = null,
    val label: String? = null,
    val direction: String = "incoming",
    val text: String = "",
    val createdAt: Long? = null,
    val remoteCreatedAt: Long? = null,
    val updatedAt: Long? = null,
    val status: String = "received",
    val read: Boolean = false,
    val eventId: String? = null,
    val pendingImportId: String? = null,
    val envelopeType: String? = null,
    val error: String? = null,
)
