/*
 * Generates an RSA key pair for SSH pairing and turns it into a PEM private key and an OpenSSH
 * public key line. It also makes a random setup nonce. The public key line and the nonce feed the
 * Termux command builder. That builder returns one shell line. The line authorizes the key, starts
 * sshd and opens a dalravex setup link that carries the username and the nonce.
 */
package ai.dalravex.companion.runtime.ssh

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import kotlin.text.Charsets

data class SshKeyMaterial(
    val privateKeyPem: String,
    val publicKeyOpenSsh: String,
)

internal fun generateSshKeyMaterial(): SshKeyMaterial {
    val generator = KeyPairGenerator.getInstance("RSA")
    generator.initialize(2048)
    val keyPair = generator.generateKeyPair()
    val privatePem = buildPem("PRIVATE KEY", keyPair.private.encoded)
    val publicKey = keyPair.public as RSAPublicKey
    return SshKeyMaterial(
        privateKeyPem = privatePem,
        publicKeyOpenSsh = toOpenSshPublicKey(publicKey),
    )
}

internal fun generateSetupCallbackNonce(): String {
    // 18 bytes encode to exactly 24 URL-safe Base64 characters with no padding, so the nonce fits
    // in a URI query.
    val bytes = ByteArray(18)
    SecureRandom().nextBytes(bytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

internal fun buildTermuxSshPairingCommand(
    publicKeyOpenSsh: String,
    setupCallbackNonce: String,
): String {
    // Trimming keeps the key identical to the line appended, so grep -x matches it on reruns and
    // no duplicate is added.
    val quotedPublicKey = shellSingleQuote(publicKeyOpenSsh.trim())
    val nonce = setupCallbackNonce.trim()
    // Steps are joined with &&, so a failure stops the rest; sshd gets || true so a failed or
    // already-running sshd doesn't stop it.
    return listOf(
        "pkg install -y openssh",
        "mkdir -p \"\$HOME/.ssh\"",
        "chmod 700 \"\$HOME/.ssh\"",
        "touch \"\$HOME/.ssh/authorized_keys\"",
        "{ grep -qxF $quotedPublicKey \"\$HOME/.ssh/authorized_keys\" || printf '%s\\n' $quotedPublicKey >> \"\$HOME/.ssh/authorized_keys\"; }",
        "chmod 600 \"\$HOME/.ssh/authorized_keys\"",
        "{ sshd >/dev/null 2>&1 || true; }",
        "username=\"\$(whoami)\"",
        "printf '\\nDalraVex SSH is ready. Username: %s\\n' \"\$username\"",
        "am start -a android.intent.action.VIEW -d \"dalravex://setup?host=127.0.0.1&port=8022&username=\$username&nonce=$nonce\" >/dev/null 2>&1 || true",
    ).joinToString(" && ")
}

private fun buildPem(label: String, der: ByteArray): String {
    // The MIME encoder wraps the Base64 body at 64 characters per line with plain newlines.
    val body = Base64.getMimeEncoder(64, "\n".toByteArray(Charsets.UTF_8)).encodeToString(der)
    return buildString {
        appendLine("-----BEGIN $label-----")
        appendLine(body)
        append("-----END $label-----")
        appendLine()
    }
}

// Encodes the key in the SSH wire format: string "ssh-rsa", mpint e, mpint n.
private fun toOpenSshPublicKey(rsaKey: RSAPublicKey): String {
    val output = ByteArrayOutputStream()
    output.writeSshString("ssh-rsa".toByteArray(Charsets.US_ASCII))
    output.writeSshMpint(rsaKey.publicExponent)
    output.writeSshMpint(rsaKey.modulus)
    val blob = output.toByteArray()
    return "ssh-rsa ${Base64.getEncoder().encodeToString(blob)} dalravex-companion"
}

private fun ByteArrayOutputStream.writeSshString(value: ByteArray) {
    // ByteBuffer writes big-endian, giving the 4-byte length prefix SSH strings need.
    write(ByteBuffer.allocate(4).putInt(value.size).array())
    write(value)
}

private fun ByteArrayOutputStream.writeSshMpint(value: BigInteger) {
    // toByteArray is big-endian two's complement, so a leading zero appears when the top bit is
    // set; 65537 becomes 01 00 01.
    writeSshString(value.toByteArray())
}

private fun shellSingleQuote(value: String): String =
    "'" + value.replace("'", "'\"'\"'") + "'"
