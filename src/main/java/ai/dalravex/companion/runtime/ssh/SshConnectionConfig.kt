/*
 * Holds the SSH target and credentials, and runShell skips any blank password or key.
 */
package ai.dalravex.companion.runtime.ssh

data class SshConnectionConfig(
    val host: String = "127.0.0.1",
    val port: Int = 8022,
    val username: String = "",
    val password: String = "",
    val privateKeyPem: String = "",
)
