/*
 * Speaks the ADB wire protocol over an already-open socket. connect() sends a CNXN banner and
 * answers AUTH challenges until the device replies with CNXN. shellBytes then opens a shell
 * stream, gathers WRTE payloads and acknowledges each one with OKAY, and returns when the device
 * sends CLSE. All traffic goes through writeMessage and readMessage, which frame 24-byte
 * little-endian headers whose magic is the bitwise inverse of the command. connect must run first,
 * because it sets negotiatedVersion, which decides how outgoing checksums are computed.
 */
package ai.dalravex.companion.runtime.local

import java.io.ByteArrayOutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPair
import java.security.Signature

internal class ClassicAdbConnection(
  private val socket: Socket,
  private val keyPair: KeyPair,
) {
  /**
   * Each shell call takes the current value as its stream id, so ids run 1, 2, 3 and so on.
   */
  private var nextLocalId: Int = 1
  /**
   * Assumed until the device's CNXN arrives; writeMessage reads it for every outgoing message.
   */
  private var negotiatedVersion: Int = 0x01000000
  /**
   * The first token challenge is signed; any later challenge is answered with the public key
   * instead.
   */
  private var signatureAttempted = false

  fun connect() {
    // The banner is sent NUL-terminated by appending a zero byte.
    val hostBanner = "host::".toByteArray(Charsets.UTF_8)
    // Offer protocol version 0x01000001 with a 1 MiB maximum payload.
    writeMessage(A_CNXN, 0x01000001, 1048576, hostBanner + 0)

    // Every message read counts toward the six, including ignored ones, so a device that keeps
    // sending challenges ends in the exception below.
    repeat(6) {
      val message = readMessage()
      when (message.command) {
        A_CNXN -> {
          // Keeps the lower of the offered and reported versions; a device reporting 0x01000000
          // leaves the version at 0x01000000.
          negotiatedVersion = minOf(0x01000001, message.arg0)
          return
        }
        A_AUTH -> handleAuth(message)
        else -> Unit
      }
    }

    throw IllegalStateException(
      "ADB did not complete authorization. Accept the device authorization prompt, then test again.",
    )
  }

  /**
   * Output that is empty or only whitespace becomes the fixed completion text.
   */
  fun shell(command: String): String =
    shellBytes(command).toString(Charsets.UTF_8).trim().ifBlank { "ADB command completed." }

  fun shellBytes(
    command: String,
    readTimeoutAfterFirstResponseMs: Int? = null,
  ): ByteArray {
    val localId = nextLocalId++
    val destination = "shell:$command".toByteArray(Charsets.UTF_8)
    writeMessage(A_OPEN, localId, 0, destination + 0)

    val output = ByteArrayOutputStream()
    var remoteId = 0
    var firstResponseSeen = false
    repeat(4096) {
      val message = readMessage()
      if (!firstResponseSeen) {
        // The first reply still waits under the socket's current timeout; the new timeout then
        // stays on the socket after this call returns.
        readTimeoutAfterFirstResponseMs?.let(::setReadTimeout)
        firstResponseSeen = true
      }
      when (message.command) {
        // arg0 of OKAY is the device's stream id, which every later reply needs as arg1.
        A_OKAY -> remoteId = message.arg0
        A_WRTE -> {
          // The limit is checked before writing, so the buffer never grows past 16 MiB.
          check(output.size() + message.payload.size <= 16777216) {
            "ADB shell output exceeded 16777216 bytes."
          }
          output.write(message.payload)
          // The device sends no further data until each WRTE is acknowledged.
          writeMessage(A_OKAY, localId, remoteId, ByteArray(0))
        }
        A_CLSE -> {
          writeMessage(A_CLSE, localId, remoteId, ByteArray(0))
          return output.toByteArray()
        }
        A_AUTH -> handleAuth(message)
      }
    }
    throw IllegalStateException("ADB shell stream did not close.")
  }

  fun setReadTimeout(timeoutMs: Int) {
    socket.soTimeout = timeoutMs
  }

  /**
   * isConnected stays true after close(), so isClosed must also be checked.
   */
  fun isOpen(): Boolean = socket.isConnected && !socket.isClosed

  fun close() {
    runCatching { socket.close() }
  }

  private fun handleAuth(message: AdbMessage) {
    // Only token requests (type 1) are answered.
    if (message.arg0 != 1) return
    if (!signatureAttempted) {
      signatureAttempted = true
      // Type 2: signed token.
      writeMessage(A_AUTH, 2, 0, signToken(message.payload))
      return
    }

    // Type 3: send the public key so the device can prompt for authorization.
    val publicKey = adbPublicKey(keyPair.public).toByteArray(Charsets.UTF_8)
    writeMessage(A_AUTH, 3, 0, publicKey + 0)
  }

  private fun signToken(token: ByteArray): ByteArray {
    // NONEwithRSA signs the raw bytes, so the DigestInfo prefix is prepended by hand and the token
    // is treated as the digest.
    val signature = Signature.getInstance("NONEwithRSA")
    signature.initSign(keyPair.private)
    signature.update(SHA1_DIGEST_INFO_PREFIX + token)
    return signature.sign()
  }

  private fun writeMessage(
    command: Int,
    arg0: Int,
    arg1: Int,
    payload: ByteArray,
  ) {
    val checksum = adbPayloadChecksum(payload, adbProtocolSkipsChecksum(negotiatedVersion))
    val header =
      ByteBuffer.allocate(24)
        .order(ByteOrder.LITTLE_ENDIAN)
        .putInt(command)
        .putInt(arg0)
        .putInt(arg1)
        .putInt(payload.size)
        .putInt(checksum)
        .putInt(command.inv())
        .array()

    socket.getOutputStream().write(header)
    if (payload.isNotEmpty()) {
      socket.getOutputStream().write(payload)
    }
    socket.getOutputStream().flush()
  }

  private fun readMessage(): AdbMessage {
    val header = ByteBuffer.wrap(socket.getInputStream().readFully(24)).order(ByteOrder.LITTLE_ENDIAN)
    val command = header.int
    val arg0 = header.int
    val arg1 = header.int
    val payloadLength = header.int
    val checksum = header.int
    val magic = header.int
    // Rejects misaligned or corrupt streams before trusting the length field.
    require(magic == command.inv()) { "Invalid ADB message magic." }
    // Negative or oversized lengths fail here, before any buffer is allocated.
    require(payloadLength in 0..8388608) { "Invalid ADB payload length $payloadLength." }

    val payload = if (payloadLength > 0) socket.getInputStream().readFully(payloadLength) else ByteArray(0)
    require(isValidAdbPayloadChecksum(checksum, payload)) { "Invalid ADB payload checksum." }
    return AdbMessage(command = command, arg0 = arg0, arg1 = arg1, payload = payload)
  }
}
