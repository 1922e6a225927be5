package ai.dalravex.companion.ui.screens

/**
 * One message as the Social chat and inbox show it, whichever list it came from: the backend's
 * conversation, the relay inbox, or a sent message kept on this phone until the backend lists it.
 * trusted is false for a message that failed (an outgoing one no relay took, an incoming one that
 * did not verify), with trustError saying why.
 */
data class AgentMessageItem(
    val id: String,
    val agentId: String,
    val fromLabel: String,
    val text: String,
    val createdAt: Long?,
    val outgoing: Boolean,
    val pendingImportId: String? = null,
    val trusted: Boolean = true,
    val trustError: String? = null,
)
