// Stand-in for adbd, the phone's ADB daemon behind wireless debugging, which the built-in ADB
// bridge reaches over TCP at the endpoint saved in Settings (127.0.0.1:5555 by default), so a test
// points that endpoint at this server's port. It speaks the classic ADB transport as the public
// protocol describes it (24-byte little-endian headers: command, arg0, arg1, length, checksum,
// magic): CNXN is answered with AUTH TOKEN (20 random bytes). An AUTH SIGNATURE that verifies
// against a key authorised earlier gets CNXN; otherwise a new TOKEN follows, and the
// AUTH RSAPUBLICKEY the host then sends (adbd's base64 RSAPublicKey blob) is authorised only when
// the signature of the first token verifies against it, standing in for the user accepting the
// device's prompt; a key that does not match closes the connection. OPEN "shell:<cmd>" runs the
// command for real (sh -c, stderr merged as the legacy shell's terminal does), answers OKAY,
// streams the output in WRTE messages, each waiting for the host's OKAY, then CLSE.
package ai.dalravex.companion.stubs

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class AdbdStandIn {
    private var server: ServerSocket? = null

    /** Keys the host proved it holds, kept across connections as adbd's adb_keys file is. */
    private val authorizedKeys = CopyOnWriteArrayList<PublicKey>()

    /** Starts on 127.0.0.1 at [port] (0: a free one) and returns the port bound. */
    fun start(port: Int = 0): Int {
        val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        server = socket
        thread(isDaemon = true, name = "adbd-stand-in") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { runCatching { Session(it).serve() } } }
            }
        }
        return socket.localPort
    }

    fun stop() {
        runCatching { server?.close() }
    }

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

    private inner class Session(socket: Socket) {
        private val input: InputStream = socket.getInputStream()
        private val output: OutputStream = socket.getOutputStream()
        private var token = ByteArray(0)
        private var firstToken: ByteArray? = null
        private var firstSignature: ByteArray? = null
        private var nextLocalId = 1

        fun serve() {
            while (true) {
                val message = read()
                when (message.command) {
                    CNXN -> sendToken()
                    AUTH -> if (!auth(message)) return
                    OPEN -> open(message)
                    // CLSE and OKAY of streams already closed here.
                    else -> Unit
                }
            }
        }

        private fun sendToken() {
            token = ByteArray(20).also { SecureRandom().nextBytes(it) }
            write(AUTH, AUTH_TOKEN, 0, token)
        }

        /** False when the connection is to be dropped. */
        private fun auth(message: Message): Boolean {
            when (message.arg0) {
                AUTH_SIGNATURE -> {
                    if (authorizedKeys.any { verifies(it, token, message.payload) }) return connected()
                    if (firstSignature == null) {
                        firstToken = token
                        firstSignature = message.payload
                    }
                    sendToken()
                }
                AUTH_RSAPUBLICKEY -> {
                    val key = runCatching { parsePublicKey(message.payload) }.getOrNull() ?: return false
                    val signed = firstSignature ?: return false
                    if (!verifies(key, firstToken!!, signed)) return false
                    authorizedKeys += key
                    return connected()
                }
                else -> return false
            }
            return true
        }

        private fun connected(): Boolean {
            write(CNXN, VERSION, MAX_PAYLOAD, "device::ro.product.model=AdbdStandIn;\u0000".toByteArray())
            return true
        }

        private fun open(message: Message) {
            val destination = message.payload.toString(Charsets.UTF_8).trimEnd('\u0000')
            val remoteId = message.arg0
            val localId = nextLocalId++
            if (!destination.startsWith("shell:")) {
                write(CLSE, 0, remoteId, ByteArray(0))
                return
            }
            val command = destination.removePrefix("shell:")
            write(OKAY, localId, remoteId, ByteArray(0))
            val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
            process.outputStream.close()
            val buffer = ByteArray(4096)
            process.inputStream.use { stream ->
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    write(WRTE, localId, remoteId, buffer.copyOf(count))
                    // The host acknowledges each WRTE before the next is sent.
                    while (read().let { it.command != OKAY || it.arg1 != localId }) Unit
                }
            }
            process.waitFor()
            write(CLSE, localId, remoteId, ByteArray(0))
        }

        private fun read(): Message {
            val header = ByteBuffer.wrap(input.readExactly(24)).order(ByteOrder.LITTLE_ENDIAN)
            val command = header.int
            val arg0 = header.int
            val arg1 = header.int
            val length = header.int
            val checksum = header.int
            check(header.int == command.inv()) { "bad magic" }
            val payload = input.readExactly(length)
            check(checksum == 0 || checksum == payload.sumOf { it.toInt() and 0xff }) { "bad checksum" }
            return Message(command, arg0, arg1, payload)
        }

        private fun write(command: Int, arg0: Int, arg1: Int, payload: ByteArray) {
            val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(payload.size)
                .putInt(payload.sumOf { it.toInt() and 0xff })
                .putInt(command.inv())
            output.write(header.array())
            output.write(payload)
            output.flush()
        }
    }

    private companion object {
        const val CNXN = 0x4e584e43
        const val AUTH = 0x48545541
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val AUTH_RSAPUBLICKEY = 3
        const val VERSION = 0x01000001
        const val MAX_PAYLOAD = 256 * 1024

        /** DER DigestInfo of a SHA-1 hash: the token is signed as if it were that hash. */
        val SHA1_DIGEST_INFO = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
        )

        fun verifies(key: PublicKey, token: ByteArray, signature: ByteArray): Boolean = runCatching {
            Signature.getInstance("NONEwithRSA").run {
                initVerify(key)
                update(SHA1_DIGEST_INFO + token)
                verify(signature)
            }
        }.getOrDefault(false)

        /**
         * adbd's key format: base64 of the RSAPublicKey struct (word count, n0inv, modulus, R^2,
         * exponent; little-endian), then a space and a comment, then NUL.
         */
        fun parsePublicKey(payload: ByteArray): PublicKey {
            val text = payload.toString(Charsets.UTF_8).trimEnd('\u0000').substringBefore(' ')
            val blob = ByteBuffer.wrap(Base64.getDecoder().decode(text)).order(ByteOrder.LITTLE_ENDIAN)
            val words = blob.int
            blob.int
            val modulus = ByteArray(words * 4).also { blob.get(it) }
            blob.position(blob.position() + words * 4)
            val exponent = blob.int
            val spec = RSAPublicKeySpec(BigInteger(1, modulus.reversedArray()), BigInteger.valueOf(exponent.toLong()))
            return KeyFactory.getInstance("RSA").generatePublic(spec)
        }

        fun InputStream.readExactly(length: Int): ByteArray {
            val out = ByteArrayOutputStream(length)
            val buffer = ByteArray(minOf(length, 65536).coerceAtLeast(1))
            while (out.size() < length) {
                val count = read(buffer, 0, minOf(buffer.size, length - out.size()))
                if (count < 0) throw EOFException()
                out.write(buffer, 0, count)
            }
            return out.toByteArray()
        }
    }
}
