/*
 * One relay's fetch outcome: collected events, notices, success flag and status text.
 */
package ai.dalravex.companion.runtime.local

data class LocalNostrFetchResult(
    val relayUrl: String,
    val events: List<LocalNostrEvent>,
    val notices: List<String>,
    val ok: Boolean,
    val message: String,
)
