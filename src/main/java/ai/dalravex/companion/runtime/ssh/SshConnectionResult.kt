/*
 * Outcome of an SSH operation, where exitCode is set only after a remote exit.
 */
package ai.dalravex.companion.runtime.ssh

data class SshConnectionResult(
    val success: Boolean,
    val message: String,
    val output: String = "",
    val exitCode: Int? = null,
)
