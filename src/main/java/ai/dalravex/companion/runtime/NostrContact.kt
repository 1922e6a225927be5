/*
 * Holds one contact's key forms, label, relay list and trust flag; contacts are trusted unless
 * stated otherwise.
 */
package ai.dalravex.companion.runtime

data class NostrContact(
    val id: String,
    val pubkey: String,
    val npub: String,
    val label: String,
    val relays: List<String> = emptyList(),
    val trusted: Boolean = true,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
)
