/*
 * Reports the outcome of a setup attempt and its key material; success and configured are separate
 * flags, both false by default.
 */
package ai.dalravex.companion.runtime

data class NostrSetupResult(
    val success: Boolean = false,
    val configured: Boolean = false,
    val publicKey: String? = null,
    val npub: String? = null,
    val nsec: String? = null,
    val relays: List<String> = emptyList(),
    val message: String = "",
)
