/*
 * Immutable Nostr status snapshot; every field has a default, so the no-argument constructor
 * yields an unsuccessful, unconfigured result.
 */
package ai.dalravex.companion.runtime

data class NostrStatusResult(
    val success: Boolean = false,
    val configured: Boolean = false,
    val publicKey: String? = null,
    val npub: String? = null,
    val relays: List<String> = emptyList(),
    val contacts: List<NostrContact> = emptyList(),
    val message: String = ""
)
