/*
 * Result of reading a log: a success flag and message, with text, path, existence, size,
 * truncation and timestamp defaulting to empty.
 */
package ai.dalravex.companion.runtime

data class RuntimeLogResult(
    val success: Boolean,
    val message: String,
    val text: String = "",
    val path: String? = null,
    val exists: Boolean = false,
    val size: Long = 0,
    val truncated: Boolean = false,
    val updatedAt: Long? = null,
)
