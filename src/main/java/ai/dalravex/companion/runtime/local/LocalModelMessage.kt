/*
 * A single chat message: a role string paired with its text content.
 */
package ai.dalravex.companion.runtime.local

data class LocalModelMessage(
    val role: String,
    val content: String,
)
