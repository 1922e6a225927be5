/*
 * Outcome of a runtime command as a success flag and a message.
 */
package ai.dalravex.companion.runtime

data class RuntimeCommandResult(
    val success: Boolean,
    val message: String,
)
