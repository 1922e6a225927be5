/*
 * Wraps the outcome of an inbox fetch; with defaults it describes a failed, empty result.
 */
package ai.dalravex.companion.runtime

data class NostrInboxResult(
    val success: Boolean = false,
    val message: String = "",
    val messages: List<NostrInboxMessage> = emptyList(),
)
