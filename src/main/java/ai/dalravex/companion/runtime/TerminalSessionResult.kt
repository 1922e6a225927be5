/*
 * Holds a session result with a required success flag and message; running defaults to false,
 * output to empty, and cwd, pid and updatedAt to null.
 */
package ai.dalravex.companion.runtime

data class TerminalSessionResult(
    val success: Boolean,
    val message: String,
    val output: String = "",
    val cwd: String? = null,
    val running: Boolean = false,
    val pid: Int? = null,
    val updatedAt: Long? = null,
)
