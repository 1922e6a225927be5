/*
 * Builds shell scripts and helper values for installing and starting a DalraVex Companion server
 * in Termux over SSH, behind an interface of three suspend operations that each return an
 * SshConnectionResult. The validate function rejects incomplete connection settings, and
 * preferredAuthentications orders the SSH login methods. Failures are turned into readable hints
 * by toFriendlySshMessage. buildInstallScript writes every setting as an exported shell variable,
 * then appends a fixed Termux setup sequence, an optional model step, and either the Companion
 * start script or a skip notice. Each interpolated value goes through shellQuote or
 * installDirShellValue, and maskSecrets swaps credentials for "****".
 */
package ai.dalravex.companion.runtime.ssh

import java.io.IOException
import java.io.InputStream
import java.util.Locale

/**
 * The two script-running operations take an onOutput callback that defaults to a no-op, so callers
 * may omit it.
 */
interface SshMaintenanceClient {
    suspend fun testConnection(config: SshConnectionConfig): SshConnectionResult
    suspend fun startCompanionServer(
        config: SshConnectionConfig,
        installDir: String,
        companionPort: Int,
        onOutput: (String) -> Unit = {},
    ): SshConnectionResult
    suspend fun runInstall(
        config: SshConnectionConfig,
        installConfig: DalraVexInstallConfig,
        onOutput: (String) -> Unit = {},
    ): SshConnectionResult
}

/**
 * Patterns are checked in order, and the first match wins. For example, "Auth fail" lowercases to
 * "auth fail" and gives the login hint. A null message falls back to the class's simple name, and
 * a blank result gives the generic text. Any unmatched message is returned unchanged.
 */
internal fun Throwable.toFriendlySshMessage(): String {
  val message = message ?: javaClass.simpleName
  val lower = message.lowercase(Locale.ROOT)
  return when {
    lower.contains("read timed out") || lower.contains("timeout") ->
      "SSH timed out. Open Termux once, make sure sshd is running, then return here and retry."
    lower.contains("connection refused") ->
      "SSH was refused. Start sshd in Termux and check the port."
    lower.contains("auth fail") ||
      lower.contains("authentication") ||
      lower.contains("permission denied") ->
      "SSH login failed. Check the Termux username, pairing command, or password."
    lower.contains("unknownhost") || lower.contains("unable to resolve host") ->
      "SSH host was not found. Use 127.0.0.1 when this app and Termux are on the same phone."
    message.isBlank() -> "SSH command failed."
    else -> message
  }
}

/**
 * Gives a comma-separated list in order of preference. With both a key and a password, the key is
 * tried first and password methods follow. With only a key, only publickey is offered. Otherwise
 * only the password methods are offered, even when the password is blank.
 */
internal fun SshConnectionConfig.preferredAuthentications(): String = when {
  privateKeyPem.isNotBlank() && password.isNotBlank() -> "publickey,password,keyboard-interactive"
  privateKeyPem.isNotBlank() -> "publickey"
  else -> "password,keyboard-interactive"
}

/**
 * With maskSecrets set, the API key, the bot token and any proxy credentials become "****", and
 * everything else is identical. The Telegram user ID is never masked.
 */
fun buildInstallScript(
  config: DalraVexInstallConfig,
  maskSecrets: Boolean,
): String {
  val provider = config.provider
  // These export lines are placed right after "set -euo pipefail", so every later step and the
  // embedded start script see them.
  val lines = buildList {
    add("export DALRAVEX_REPO_URL=${config.repoUrl.shellQuote()}")
    // A blank branch becomes "main", both here and in the bootstrap download URLs built from this
    // variable.
    add("export DALRAVEX_REPO_BRANCH=${config.repoBranch.ifBlank { "main" }.shellQuote()}")
    add("export DALRAVEX_HOME=${config.installDir.installDirShellValue()}")
    add("export DEBIAN_FRONTEND=noninteractive")
    if (config.proxyUrl.isNotBlank()) {
      // The same quoted proxy is exported under upper- and lower-case names and as npm settings,
      // since tools differ in which name they read.
      val proxy = config.proxyUrl.maskProxyValue(maskSecrets).shellQuote()
      add("export HTTP_PROXY=$proxy")
      add("export HTTPS_PROXY=$proxy")
      add("export ALL_PROXY=$proxy")
      add("export http_proxy=$proxy")
      add("export https_proxy=$proxy")
      add("export all_proxy=$proxy")
      add("export npm_config_proxy=$proxy")
      add("export npm_config_https_proxy=$proxy")
    }
    add("export DALRAVEX_BOOTSTRAP_SOURCE=auto")
    add("export DALRAVEX_BOOTSTRAP_RUN_SETUP=0")
    add("export DALRAVEX_COMPANION_PORT=${config.companionPort}")
    add("export DALRAVEX_GATEWAY_PORT=${config.gatewayPort}")
    add("export GATEWAY_PORT=${config.gatewayPort}")
    add("export DALRAVEX_TERMUX_INSTALL_OCR=${if (config.installOcr) "1" else "0"}")
    add("export DALRAVEX_NPM_INSTALL_TIMEOUT_SECONDS=900")
    add("export NPM_CONFIG_FETCH_RETRIES=4")
    add("export NPM_CONFIG_FETCH_TIMEOUT=60000")
    add("export NPM_CONFIG_FETCH_RETRY_MINTIMEOUT=10000")
    add("export NPM_CONFIG_FETCH_RETRY_MAXTIMEOUT=60000")
    if (config.allowPlayTermux) {
      add("export DALRAVEX_ALLOW_PLAY_TERMUX=1")
    }
    // A key is exported only when the provider names an environment variable and the key is
    // non-blank. Otherwise it is dropped without notice.
    if (provider.envVar != null && config.apiKey.isNotBlank()) {
      add("export ${provider.envVar}=${config.apiKey.secretValue(maskSecrets).shellQuote()}")
    }
    if (config.telegramBotToken.isNotBlank()) {
      add("export TELEGRAM_BOT_TOKEN=${config.telegramBotToken.secretValue(maskSecrets).shellQuote()}")
    }
    if (config.telegramUserId.isNotBlank()) {
      add("export DALRAVEX_TELEGRAM_USER_ID=${config.telegramUserId.shellQuote()}")
    }
  }.joinToString("\n")

  // Each argument is single-quoted on its own. For example, port 8080 becomes "'setup'
  // '--non-interactive' '--auth-choice' '<choice>' '--gateway-port' '8080'".
  val setupArgs = listOf(
    "setup",
    "--non-interactive",
    "--auth-choice",
    provider.authChoice,
    "--gateway-port",
    config.gatewayPort.toString(),
  ).joinToString(" ") { it.shellQuote() }

  // No model step runs for the Skip provider or a blank model. The trailing "|| true" keeps set -e
  // from aborting the whole install when the config command fails.
  val modelCommand = if (provider == InstallAuthProvider.Skip || config.modelId.isBlank()) {
    ""
  } else {
    """
        |if command -v openclaw >/dev/null 2>&1; then
        |  openclaw config set agents.defaults.model.primary ${config.modelId.shellQuote()} </dev/null || true
        |fi
        """.trimMargin()
  }
  // The embedded start script exits with 1 or 2 on failure, which ends the install script before
  // its "setup finished" lines.
  val companionStartCommand = if (config.startRuntime) {
    buildCompanionServerStartScript(
      installDir = config.installDir,
      companionPort = config.companionPort,
    )
  } else {
    """
        |echo
        |echo "Companion server start skipped."
        """.trimMargin()
  }

  // The PREFIX check passes only when PREFIX contains "/com.termux/", because stripping up to that
  // marker must change the value. The trap uses ":-" defaults so set -u tolerates unset variables.
  // An existing checkout is only fast-forwarded, and a failed update keeps the local copy.
  // Otherwise the bootstrap is fetched from the primary URL and then the CDN; a second failure
  // stops the script under set -e. Commands that could prompt get stdin from /dev/null so they
  // cannot read the session's input.
  return """
        |set -euo pipefail
        |$lines
        |
        |echo "Setup plan:"
        |echo "- DalraVex checkout: ${'$'}DALRAVEX_HOME"
        |echo "- DalraVex branch: ${'$'}DALRAVEX_REPO_BRANCH"
        |echo "- Companion server port: ${'$'}DALRAVEX_COMPANION_PORT"
        |echo "- OpenClaw gateway port: ${'$'}DALRAVEX_GATEWAY_PORT"
        |if [ -n "${'$'}{TELEGRAM_BOT_TOKEN:-}" ]; then
        |  echo "- Telegram channel: token provided"
        |  if [ -n "${'$'}{DALRAVEX_TELEGRAM_USER_ID:-}" ]; then
        |    echo "- Telegram allowlist user ID: ${'$'}DALRAVEX_TELEGRAM_USER_ID"
        |  else
        |    echo "- Telegram user ID: pairing required"
        |  fi
        |else
        |  echo "- Telegram channel: skipped; bot token not provided"
        |fi
        |
        |if [ -z "${'$'}{PREFIX:-}" ] || [ "${'$'}{PREFIX#*/com.termux/}" = "${'$'}PREFIX" ]; then
        |  echo "This installer must run inside Termux." >&2
        |  exit 1
        |fi
        |
        |APT_DPKG_OPTIONS="-o Dpkg::Options::=--force-confdef -o Dpkg::Options::=--force-confold"
        |apt ${'$'}APT_DPKG_OPTIONS update
        |apt ${'$'}APT_DPKG_OPTIONS full-upgrade -y
        |dpkg --force-confdef --force-confold --configure -a
        |apt ${'$'}APT_DPKG_OPTIONS install -y openssl curl tar git
        |curl --version >/dev/null
        |
        |curl_config_dir="${'$'}(mktemp -d "${'$'}PREFIX/tmp/dalravex-curl.XXXXXX")"
        |cat > "${'$'}curl_config_dir/.curlrc" <<'CURLRC'
        |retry = 6
        |retry-delay = 2
        |retry-all-errors
        |connect-timeout = 20
        |CURLRC
        |export CURL_HOME="${'$'}curl_config_dir"
        |trap 'rm -rf "${'$'}{curl_config_dir:-}" "${'$'}{bootstrap_file:-}"' EXIT
        |
        |download_with_retry() {
        |  url="${'$'}1"
        |  output="${'$'}2"
        |  echo
        |  echo "Downloading ${'$'}url"
        |  curl --fail --location --show-error \
        |    --retry 5 --retry-delay 2 --retry-all-errors \
        |    --connect-timeout 20 --max-time 180 \
        |    --output "${'$'}output" "${'$'}url"
        |}
        |
        |bootstrap_file=""
        |if [ -x "${'$'}DALRAVEX_HOME/installer/termux-lite/dalravex" ]; then
        |  echo "Using existing DalraVex checkout: ${'$'}DALRAVEX_HOME"
        |  if [ -d "${'$'}DALRAVEX_HOME/.git" ]; then
        |    echo "Updating existing DalraVex checkout..."
        |    if git -C "${'$'}DALRAVEX_HOME" fetch --depth 1 origin "${'$'}DALRAVEX_REPO_BRANCH" && \
        |       git -C "${'$'}DALRAVEX_HOME" checkout "${'$'}DALRAVEX_REPO_BRANCH" && \
        |       git -C "${'$'}DALRAVEX_HOME" merge --ff-only "origin/${'$'}DALRAVEX_REPO_BRANCH"; then
        |      echo "DalraVex checkout is up to date."
        |    else
        |      echo "Could not fast-forward the existing checkout; continuing with the local copy." >&2
        |    fi
        |  fi
        |else
        |  bootstrap_file="${'$'}(mktemp)"
        |  bootstrap_url="https://raw.githubusercontent.com/DalraVex/DalraVex/${'$'}DALRAVEX_REPO_BRANCH/installer/termux-lite/bootstrap.sh"
        |  bootstrap_fallback_url="https://cdn.jsdelivr.net/gh/DalraVex/DalraVex@${'$'}DALRAVEX_REPO_BRANCH/installer/termux-lite/bootstrap.sh"
        |  if ! download_with_retry "${'$'}bootstrap_url" "${'$'}bootstrap_file"; then
        |    echo "Primary bootstrap download failed; trying CDN fallback."
        |    download_with_retry "${'$'}bootstrap_fallback_url" "${'$'}bootstrap_file"
        |  fi
        |  bash "${'$'}bootstrap_file" </dev/null
        |  rm -f "${'$'}bootstrap_file"
        |fi
        |cd "${'$'}DALRAVEX_HOME"
        |./installer/termux-lite/dalravex $setupArgs </dev/null
        |if [ -n "${'$'}{TELEGRAM_BOT_TOKEN:-}" ]; then
        |  echo
        |  echo "Verifying Telegram setup..."
        |  if [ -f "${'$'}HOME/.openclaw/.env" ] && grep -q '^TELEGRAM_BOT_TOKEN=' "${'$'}HOME/.openclaw/.env"; then
        |    echo "Telegram token is saved in ~/.openclaw/.env."
        |  else
        |    echo "Telegram token was provided, but it is not saved in ~/.openclaw/.env."
        |  fi
        |  if command -v openclaw >/dev/null 2>&1; then
        |    telegram_channels="${'$'}(openclaw channels list 2>/dev/null || true)"
        |    if printf '%s\n' "${'$'}telegram_channels" | grep -qi 'telegram'; then
        |      echo "Telegram channel is listed by OpenClaw."
        |    else
        |      echo "Telegram channel is not listed by OpenClaw yet."
        |      printf '%s\n' "${'$'}telegram_channels"
        |    fi
        |  fi
        |fi
        |$modelCommand
        |$companionStartCommand
        |echo
        |echo "DalraVex setup finished."
        |echo "Companion server command: dalravex server"
    """.trimMargin()
}

/**
 * The script starts the server only when the health URL fails. It exits 2 if the launcher is
 * missing. If a plain probe body says "No route for GET /v1/health", it kills the older server
 * first. The server is launched in the background with its PID and log under logs/, then polled up
 * to 12 times, one second apart with a 1-second curl limit, so about 24 seconds at most. Polling
 * stops early if the process dies. On failure it prints the last 80 log lines and exits 1.
 */
fun buildCompanionServerStartScript(
  installDir: String,
  companionPort: Int,
): String = """
    |set -euo pipefail
    |export DALRAVEX_HOME=${installDir.installDirShellValue()}
    |export DALRAVEX_COMPANION_PORT=$companionPort
    |companion_health_url="http://127.0.0.1:${'$'}DALRAVEX_COMPANION_PORT/v1/health"
    |echo "Checking Companion server on ${'$'}companion_health_url..."
    |if curl --fail --silent --show-error --max-time 2 "${'$'}companion_health_url" >/dev/null 2>&1; then
    |  echo "Companion server is already reachable."
    |else
    |  if [ ! -x "${'$'}DALRAVEX_HOME/installer/termux-lite/dalravex" ]; then
    |    echo "DalraVex checkout was not found at ${'$'}DALRAVEX_HOME."
    |    echo "Open Runtime Setup and run setup first."
    |    exit 2
    |  fi
    |  stale_probe="${'$'}(curl --silent --show-error --max-time 2 "${'$'}companion_health_url" 2>/dev/null || true)"
    |  if printf '%s\n' "${'$'}stale_probe" | grep -q 'No route for GET /v1/health'; then
    |    echo "Existing Companion server uses an older protocol; stopping it before restart..."
    |    pkill -f 'openclaw-plugin-mobile-ui/dist/companion/[s]erver\.js' 2>/dev/null || true
    |    sleep 1
    |  fi
    |  cd "${'$'}DALRAVEX_HOME"
    |  mkdir -p "${'$'}DALRAVEX_HOME/logs"
    |  companion_log="${'$'}DALRAVEX_HOME/logs/companion-server.log"
    |  companion_pid_file="${'$'}DALRAVEX_HOME/logs/companion-server.pid"
    |  : > "${'$'}companion_log"
    |  echo "Starting Companion server..."
    |  if command -v nohup >/dev/null 2>&1; then
    |    nohup ./installer/termux-lite/dalravex server > "${'$'}companion_log" 2>&1 < /dev/null &
    |  else
    |    ./installer/termux-lite/dalravex server > "${'$'}companion_log" 2>&1 < /dev/null &
    |  fi
    |  companion_pid="${'$'}!"
    |  echo "${'$'}companion_pid" > "${'$'}companion_pid_file"
    |  echo "Companion server start requested. PID: ${'$'}companion_pid"
    |  echo "Companion server logs: ${'$'}companion_log"
    |  companion_ready=0
    |  attempt=1
    |  while [ "${'$'}attempt" -le 12 ]; do
    |    if curl --fail --silent --show-error --max-time 1 "${'$'}companion_health_url" >/dev/null 2>&1; then
    |      companion_ready=1
    |      echo "Companion server is reachable."
    |      break
    |    fi
    |    if ! kill -0 "${'$'}companion_pid" 2>/dev/null; then
    |      echo "Companion server process exited before becoming reachable."
    |      break
    |    fi
    |    if [ "${'$'}attempt" -eq 1 ] || [ "${'$'}attempt" -eq 6 ] || [ "${'$'}attempt" -eq 12 ]; then
    |      echo "Waiting for Companion server health ${'$'}attempt/12..."
    |    fi
    |    sleep 1
    |    attempt="${'$'}((attempt + 1))"
    |  done
    |  if [ "${'$'}companion_ready" -ne 1 ]; then
    |    echo "--- recent companion server log ---"
    |    tail -n 80 "${'$'}companion_log" 2>/dev/null || true
    |    echo "--- end companion server log ---"
    |    exit 1
    |  fi
    |fi
    """.trimMargin()

// Reads a script from stdin into a temp file, runs it with bash and exits with its status.
internal fun remoteScriptCommand(): String = """
tmp_dir="${'$'}{TMPDIR:-${'$'}{PREFIX:-/tmp}/tmp}"
mkdir -p "${'$'}tmp_dir"
tmp_file="${'$'}(mktemp "${'$'}tmp_dir/dalravex-companion-ssh.XXXXXX")" || exit 1
cat > "${'$'}tmp_file"
cat_status="${'$'}?"
if [ "${'$'}cat_status" -ne 0 ]; then
  rm -f "${'$'}tmp_file"
  exit "${'$'}cat_status"
fi
chmod 700 "${'$'}tmp_file"
bash "${'$'}tmp_file"
script_status="${'$'}?"
rm -f "${'$'}tmp_file"
exit "${'$'}script_status"
""".trim()

/**
 * Returns null when the settings are usable, or else the first failing check's message. For
 * example, port 0 yields the range message even if the username is also blank.
 */
internal fun SshConnectionConfig.validate(): SshConnectionResult? {
  if (host.isBlank()) return SshConnectionResult(false, "Host is required.")
  if (port !in 1..65535) return SshConnectionResult(false, "Port must be between 1 and 65535.")
  if (username.isBlank()) return SshConnectionResult(false, "Username is required.")
  if (password.isBlank() && privateKeyPem.isBlank()) {
    return SshConnectionResult(false, "Run the Termux pairing command or enter an SSH password.")
  }
  return null
}

/**
 * Reads only what available() reports, so it does not wait for more data and returns "" when
 * nothing is buffered. Reads are in chunks of up to 4096 bytes, and a read of 0 or -1 ends the
 * loop. Every chunk goes through the caller's decoder instead of being turned into a String on its
 * own.
 */
@Throws(IOException::class)
internal fun InputStream.readAvailableText(decoder: Utf8ChunkDecoder): String {
  val buffer = ByteArray(4096)
  val output = StringBuilder()
  while (available() > 0) {
    val count = read(buffer)
    if (count <= 0) break
    output.append(decoder.decode(buffer, 0, count))
  }
  return output.toString()
}

/**
 * Replaces the whole value with "****", so the masked output does not reveal the value's length.
 */
private fun String.secretValue(maskSecrets: Boolean): String =
  if (maskSecrets) "****" else this

private fun String.maskProxyValue(maskSecrets: Boolean): String {
  if (!maskSecrets) return this
  val schemeEnd = indexOf("://")
  val credentialsEnd = indexOf("@")
  if (schemeEnd < 0 || credentialsEnd <= schemeEnd) return this
  return substring(0, schemeEnd + 3) + "****" + substring(credentialsEnd)
}

// Paths under $HOME stay shell-expandable; any other path is single-quoted as is.
private fun String.installDirShellValue(): String {
  // Trimmed after the blank default, so a whitespace-only value also gets "$HOME/DalraVex".
  val value = ifBlank { "\$HOME/DalraVex" }.trim()
  // For example, "~" and "$HOME" give an empty relative part. "~/apps/dv" gives "apps/dv".
  // "/data/dv" leaves the function right away as '/data/dv'.
  val relative = when {
    value == "\$HOME" || value == "~" -> ""
    value.startsWith("\$HOME/") -> value.removePrefix("\$HOME/")
    value.startsWith("~/") -> value.removePrefix("~/")
    else -> return value.shellQuote()
  }
  // A bare home path becomes "$HOME" in double quotes, so the shell expands it without word
  // splitting.
  if (relative.isBlank()) return "\"\$HOME\""
  return "\"\$HOME/${relative.shellDoubleQuoteContent()}\""
}

/**
 * Backslashes are escaped first so the backslashes added by later replacements are not doubled.
 * For example, a$b`c becomes a\$b\`c.
 */
private fun String.shellDoubleQuoteContent(): String =
  replace("\\", "\\\\")
    .replace("\"", "\\\"")
    .replace("`", "\\`")
    .replace("$", "\\$")

/**
 * Closes the quote, adds a double-quoted apostrophe, then reopens it. For example, it's becomes
 * 'it'"'"'s', which the shell reads back as it's.
 */
private fun String.shellQuote(): String =
  "'${replace("'", "'\"'\"'")}'"
