/*
 * Runs maintenance scripts on a remote host over SSH with JSch and reports each run as an
 * SshConnectionResult. Each public operation returns early with whatever result validate gives,
 * and otherwise hands a script to runShell. Two of them then reword the message according to
 * success. runShell opens a new session for every call on the IO dispatcher and pipes the script
 * into an exec channel. It polls stdout into onOutput and joins stdout and stderr into the result,
 * turning any thrown error into a failed result.
 */
package ai.dalravex.companion.runtime.ssh

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JschSshMaintenanceClient : SshMaintenanceClient {
    override suspend fun testConnection(config: SshConnectionConfig): SshConnectionResult {
        config.validate()?.let { return it }
        // Success depends only on the exit code, and the printed marker is never checked.
        val result = runShell(config, "printf 'dalravex-ssh-ok\\n'")
        return if (result.success) {
            result.copy(message = "SSH connection succeeded.")
        } else {
            result.copy(message = "SSH connection failed: ${result.message}")
        }
    }

    override suspend fun runInstall(
        config: SshConnectionConfig,
        installConfig: DalraVexInstallConfig,
        onOutput: (String) -> Unit,
    ): SshConnectionResult {
        config.validate()?.let { return it }
        // The message is passed through unchanged, either "Command completed." or the exit code.
        return runShell(config, buildInstallScript(installConfig, false), onOutput)
    }

    override suspend fun startCompanionServer(
        config: SshConnectionConfig,
        installDir: String,
        companionPort: Int,
        onOutput: (String) -> Unit,
    ): SshConnectionResult {
        config.validate()?.let { return it }
        val result =
            runShell(
                config,
                buildCompanionServerStartScript(installDir, companionPort),
                onOutput,
            )
        return if (result.success) {
            result.copy(message = "Companion server is reachable.")
        } else {
            result.copy(message = "Unable to recover companion server: ${result.message}")
        }
    }

    private suspend fun runShell(
        config: SshConnectionConfig,
        script: String,
        onOutput: (String) -> Unit = {},
    ): SshConnectionResult =
        withContext(Dispatchers.IO) {
            try {
                val jsch = JSch()
                // The key is passed with a null public key and a null passphrase, so it must be
                // unencrypted.
                if (config.privateKeyPem.isNotBlank()) {
                    jsch.addIdentity(
                        "dalravex-companion",
                        config.privateKeyPem.toByteArray(Charsets.UTF_8),
                        null,
                        null,
                    )
                }
                val session = jsch.getSession(config.username, config.host, config.port)
                if (config.password.isNotBlank()) {
                    session.setPassword(config.password)
                }
                session.setConfig("StrictHostKeyChecking", "no")
                session.setConfig("PreferredAuthentications", config.preferredAuthentications())
                // The timeout is in milliseconds, here 12 seconds for the handshake and
                // authentication.
                session.connect(12000)
                try {
                    val channel = (session.openChannel("exec") as ChannelExec)
                    val stdout = StringBuilder()
                    val stderr = StringBuilder()
                    channel.setCommand(remoteScriptCommand())
                    // The script is fed to the remote shell through stdin.
                    channel.inputStream = ByteArrayInputStream(script.toByteArray(Charsets.UTF_8))
                    channel.setErrStream(
                        StreamingOutput(stderr, onOutput))
                    // In JSch this getter returns the remote stdout stream, not the script stream
                    // set above, and it must be taken before connect.
                    val input = channel.inputStream
                    val decoder = Utf8ChunkDecoder()
                    channel.connect(8_000)
                    // Reads are non-blocking, so the loop polls every 150 ms until the remote side
                    // closes the channel.
                    while (!channel.isClosed) {
                        val text = input!!.readAvailableText(decoder)
                        if (text.isNotEmpty()) {
                            stdout.append(text)
                            onOutput(text)
                        }
                        Thread.sleep(150)
                    }
                    // A final drain catches output that arrived between the last poll and the
                    // close.
                    val rest = input!!.readAvailableText(decoder)
                    if (rest.isNotEmpty()) {
                        stdout.append(rest)
                        onOutput(rest)
                    }
                    val errorOutput = synchronized(stderr) {
                        stderr.toString().trim()
                    }
                    // For example, stdout "ok\n" with blank stderr gives "ok", and both non-blank
                    // give "ok\nerr".
                    val outputBundle =
                        listOf(stdout.toString().trim(), errorOutput).filter { it.isNotBlank() }
                            .joinToString(separator = "\n")
                    // JSch reports -1 when no exit status was received, which yields "Command
                    // exited with -1.".
                    val exitCode = channel.exitStatus
                    channel.disconnect()
                    SshConnectionResult(
                        success = exitCode == 0,
                        message = if (exitCode == 0) "Command completed." else "Command exited with $exitCode.",
                        output = outputBundle,
                        exitCode = exitCode,
                    )
                } finally {
                    // The session is released even if the channel work throws.
                    session.disconnect()
                }
            } catch (e: Throwable) {
                // exitCode stays null here, which separates local failures from remote exits.
                SshConnectionResult(
                    success = false,
                    message = e.toFriendlySshMessage(),
                    output = "SSH error: ${e.message ?: e::class.java.simpleName}",
                )
            }
        }
}
