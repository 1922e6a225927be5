/*
 * Holds a terminal command's outcome; only success and message are required, and the other fields
 * default to an empty string or null.
 */
package ai.dalravex.companion.runtime

data class TerminalCommandResult(
    val success: Boolean,
    val message: String,
    val command: String = "",
    val cwd: String? = null,
    val output: String = "",
    val exitCode: Int? = null,
    val durationMs: Long? = null,
)
