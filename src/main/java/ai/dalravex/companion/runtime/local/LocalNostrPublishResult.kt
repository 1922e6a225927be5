/*
 * One relay's answer to a publish: an accepted flag and readable message.
 */
package ai.dalravex.companion.runtime.local

data class LocalNostrPublishResult(
    val relayUrl: String,
    val accepted: Boolean,
    val message: String,
)
