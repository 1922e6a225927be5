/*
 * Describes one received event and its sender; ok and error let a failed entry sit among
 * successful ones.
 */
package ai.dalravex.companion.runtime

data class NostrInboxMessage(
    val eventId: String,
    val fromPubkey: String,
    val fromNpub: String,
    val fromLabel: String? = null,
    val trustedContact: Boolean = false,
    val createdAt: Long? = null,
    val text: String = "",
    val pendingImportId: String? = null,
    val ok: Boolean = true,
    val error: String? = null,
)
