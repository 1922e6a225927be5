// Stand-in for the phone's Termux as the shell runtime's setup reaches it: a Termux-like tree in a
// temp dir (the prefix .../com.termux/files/usr with bin/ and tmp/, and the home beside it) and
// Termux's sshd, which is Debian's openssh-server run as a child (-D) on 127.0.0.1 at the given
// port with its own host key and config. It accepts the keys in the Termux home's
// ~/.ssh/authorized_keys, where the app's pairing command puts the app's key, and gives each
// session Termux's HOME, PREFIX, TMPDIR and a PATH with the prefix's bin first. That bin holds the
// Termux commands the app's scripts call and the host can't run as Termux would: pkg and apt check
// the packages asked for against the commands on PATH instead of downloading them, dpkg has
// nothing left to configure, and am records the link it is asked to open (the test opens it, as
// Android would). The home holds the DalraVex checkout the install expects, cloned from a local
// copy of the repo (repoUrl, which the repo URL setting points at); its
// installer/termux-lite/dalravex saves the setup's model key and Telegram token in
// ~/.openclaw/.env (setup) and runs CompanionServerStandIn (server).
package ai.dalravex.companion.stubs

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

class TermuxStandIn(val sshPort: Int = 8022) : AutoCloseable {
    val root: File = Files.createTempDirectory("termux-stand-in").toFile()
    val prefix = File(root, "data/data/com.termux/files/usr")
    val home = File(root, "data/data/com.termux/files/home")
    val repoUrl: String = File(root, "DalraVex.git").path
    private val links = File(root, "am-links")
    private val environment = mapOf(
        "HOME" to home.path,
        "PREFIX" to prefix.path,
        "TMPDIR" to "${prefix.path}/tmp",
        "PATH" to "${prefix.path}/bin:/usr/bin:/bin",
    )
    private val sshd: Process

    init {
        File(prefix, "tmp").mkdirs()
        File(home, ".ssh").mkdirs()
        writeCommand("apt", APT)
        writeCommand("pkg", "exec apt \"\$@\"\n")
        writeCommand("dpkg", "exit 0\n")
        writeCommand("am", "while [ \$# -gt 0 ]; do [ \"\$1\" = -d ] && printf '%s\\n' \"\$2\" >> '${links.path}'; shift; done\n")
        layOutCheckout()
        sshd = startSshd()
    }

    /** Runs a command line in Termux's shell, as the user does with the pairing command; gives its output. */
    fun run(command: String): String {
        val process = ProcessBuilder("bash", "-c", command).directory(home).redirectErrorStream(true)
            .apply { environment().putAll(environment) }.start()
        return process.inputStream.bufferedReader().readText().also { process.waitFor() }
    }

    /** The links `am start -d` was asked to open, oldest first. */
    fun openedLinks(): List<String> = if (links.exists()) links.readLines() else emptyList()

    override fun close() {
        // The companion server outlives the SSH session that started it, as nohup means it to.
        File(home, "DalraVex/logs/companion-server.pid").takeIf { it.exists() }?.readText()?.trim()?.toLongOrNull()
            ?.let { pid -> ProcessHandle.of(pid).ifPresent { it.destroy(); it.onExit().get(5, TimeUnit.SECONDS) } }
        sshd.destroy()
        sshd.waitFor(5, TimeUnit.SECONDS)
        root.deleteRecursively()
    }

    private fun writeCommand(name: String, body: String) {
        File(prefix, "bin/$name").apply { parentFile.mkdirs(); writeText("#!/bin/bash\n$body"); setExecutable(true) }
    }

    /** The checkout a first bootstrap leaves in ~/DalraVex, with the local copy of the repo as its origin. */
    private fun layOutCheckout() {
        val checkout = File(home, "DalraVex")
        // The companion server asks the model at the provider's host as the app does: through the hosts file and the stand-ins' trust store.
        val properties = listOf("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
            .mapNotNull { name -> System.getProperty(name)?.let { "'-D$name=$it' " } }.joinToString("")
        val server = "exec '${ProcessHandle.current().info().command().orElse("java")}' -Xmx64m $properties-cp '${System.getProperty("java.class.path")}' " +
            "ai.dalravex.companion.stubs.CompanionServerStandIn \"\${DALRAVEX_COMPANION_PORT:-8765}\"\n"
        File(checkout, "installer/termux-lite/dalravex").apply {
            parentFile.mkdirs()
            writeText(DALRAVEX.replace("%SERVER%", server))
            setExecutable(true)
        }
        git(checkout, "init", "-q", "-b", "main")
        git(checkout, "add", "-A")
        git(checkout, "-c", "user.name=DalraVex", "-c", "user.email=dalravex@localhost", "commit", "-q", "-m", "Termux installer")
        git(root, "clone", "-q", "--bare", checkout.path, repoUrl)
        git(checkout, "remote", "add", "origin", repoUrl)
        git(checkout, "fetch", "-q", "origin")
    }

    private fun git(dir: File, vararg args: String) {
        val process = ProcessBuilder(listOf("git") + args).directory(dir).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "git ${args.joinToString(" ")}: $output" }
    }

    private fun startSshd(): Process {
        val hostKey = File(root, "ssh_host_ed25519_key")
        ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", hostKey.path).start().waitFor()
        val config = File(root, "sshd_config")
        config.writeText(
            """
            Port $sshPort
            ListenAddress 127.0.0.1
            HostKey ${hostKey.path}
            PidFile none
            AuthorizedKeysFile ${home.path}/.ssh/authorized_keys
            StrictModes no
            UsePAM no
            PasswordAuthentication no
            KbdInteractiveAuthentication no
            PermitRootLogin prohibit-password
            SetEnv ${environment.entries.joinToString(" ") { "${it.key}=${it.value}" }}
            """.trimIndent() + "\n",
        )
        // sshd wants its privilege separation directory, which Debian makes at boot.
        File("/run/sshd").mkdirs()
        val process = ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", config.path)
            .redirectErrorStream(true).redirectOutput(File(root, "sshd.log")).start()
        val deadline = System.currentTimeMillis() + 10_000
        while (!File(root, "sshd.log").readText().contains("Server listening")) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "sshd did not start: " + File(root, "sshd.log").readText() }
            Thread.sleep(50)
        }
        return process
    }

    private companion object {
        /** apt and pkg: the prefix's packages are the host's commands, so only their presence is checked. */
        val APT = """
            command="${'$'}{1:-}"; shift || true
            case "${'$'}command" in
              update) echo "All packages are up to date." ;;
              upgrade|full-upgrade) echo "0 upgraded, 0 newly installed, 0 to remove." ;;
              install)
                for package in "${'$'}@"; do
                  case "${'$'}package" in -*) continue ;; esac
                  binary="${'$'}package"; [ "${'$'}package" = openssh ] && binary=ssh
                  if command -v "${'$'}binary" >/dev/null 2>&1; then
                    echo "${'$'}package is already the newest version."
                  else
                    echo "E: Unable to locate package ${'$'}package" >&2; exit 100
                  fi
                done ;;
              *) ;;
            esac
        """.trimIndent() + "\n"

        /** The checkout's Termux command: setup writes ~/.openclaw/.env from the install's environment; server runs the companion server. */
        val DALRAVEX = """
            #!/bin/bash
            set -euo pipefail
            case "${'$'}{1:-}" in
              setup)
                shift
                auth_choice=""; gateway_port="18789"
                while [ ${'$'}# -gt 0 ]; do
                  case "${'$'}1" in
                    --auth-choice) auth_choice="${'$'}2"; shift 2 ;;
                    --gateway-port) gateway_port="${'$'}2"; shift 2 ;;
                    *) shift ;;
                  esac
                done
                mkdir -p "${'$'}HOME/.openclaw"
                env_file="${'$'}HOME/.openclaw/.env"
                echo "GATEWAY_PORT=${'$'}gateway_port" > "${'$'}env_file"
                case "${'$'}auth_choice" in
                  openai-api-key) key_var=OPENAI_API_KEY ;;
                  anthropic-api-key) key_var=ANTHROPIC_API_KEY ;;
                  deepseek-api-key) key_var=DEEPSEEK_API_KEY ;;
                  *) key_var="" ;;
                esac
                if [ -n "${'$'}key_var" ] && [ -n "${'$'}{!key_var:-}" ]; then
                  echo "${'$'}key_var=${'$'}{!key_var}" >> "${'$'}env_file"
                  echo "Model key saved for ${'$'}auth_choice."
                else
                  echo "No model key saved."
                fi
                if [ -n "${'$'}{TELEGRAM_BOT_TOKEN:-}" ]; then
                  echo "TELEGRAM_BOT_TOKEN=${'$'}TELEGRAM_BOT_TOKEN" >> "${'$'}env_file"
                fi
                echo "OpenClaw configured with gateway port ${'$'}gateway_port."
                ;;
              server)
                %SERVER%
                ;;
              *) echo "usage: dalravex setup|server" >&2; exit 2 ;;
            esac
        """.trimIndent() + "\n"
    }
}
