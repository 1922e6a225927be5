package ai.dalravex.companion.runtime.local

import android.util.Base64
import java.io.EOFException
import java.io.InputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.PublicKey
import java.security.interfaces.RSAPublicKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Built-in ADB client for the endpoint saved in LocalAdbStore. One connection is kept open and
 * reused, so the CNXN/AUTH handshake (and the device's authorization prompt) happens once rather
 * than per command. The lock serialises callers because ClassicAdbConnection is not thread-safe.
 */
class LocalAdbClient(private val adbStore: LocalAdbStore) {
    private val lock = Any()
    /**
     * Volatile so connectedAddressOrNull() can read them without waiting for a command that holds
     * the lock.
     */
    @Volatile
    private var connection: ClassicAdbConnection? = null
    @Volatile
    private var connectedEndpoint: String? = null

    /**
     * Tests the saved endpoint on a fresh connection and stores the outcome as the last status, so a
     * pass marks the bridge verified (and enabled). Failures come back as status text.
     */
    suspend fun check(): String = withContext(Dispatchers.IO) {
        val config = adbStore.load()
        val result = runCatching {
            synchronized(lock) {
                // A reused connection would only prove the endpoint worked earlier.
                disconnect()
                openConnection(config).shellBytes("getprop ro.product.model").toString(Charsets.UTF_8).trim()
            }
        }
        val message = result.fold(
            onSuccess = { model ->
                "Built-in ADB connected to ${config.endpoint}${if (model.isBlank()) "" else " ($model)"}."
            },
            onFailure = { error ->
                synchronized(lock) { disconnect() }
                "Built-in ADB check failed at ${config.endpoint}: ${error.message ?: error.javaClass.simpleName}"
            },
        )
        adbStore.saveStatus(message, verified = result.isSuccess)
        message
    }

    /**
     * Runs one shell command on the saved endpoint. A failure drops the connection so the next call
     * reconnects, and is rethrown so the caller can tell it from command output.
     */
    fun shell(command: String): String = synchronized(lock) {
        val open = openConnection(adbStore.load())
        runCatching { open.shell(command) }
            .onFailure { disconnect() }
            .getOrThrow()
    }

    /**
     * The host:port of the open connection, or null when none is open.
     */
    fun connectedAddressOrNull(): String? {
        val endpoint = connectedEndpoint
        return endpoint?.takeIf { connection?.isOpen() == true }
    }

    /**
     * Reuses the open connection only while it still points at the saved endpoint, so an edited
     * host or port takes effect on the next command.
     */
    private fun openConnection(config: LocalAdbConfig): ClassicAdbConnection {
        connection?.takeIf { it.isOpen() && connectedEndpoint == config.endpoint }?.let { return it }
        disconnect()
        val socket = Socket()
        return runCatching {
            socket.connect(InetSocketAddress(config.host, config.port), CONNECT_TIMEOUT_MS)
            val opened = ClassicAdbConnection(socket, adbStore.keyPair())
            // Long enough for the user to accept the device's authorization prompt.
            opened.setReadTimeout(AUTH_TIMEOUT_MS)
            opened.connect()
            opened.setReadTimeout(COMMAND_TIMEOUT_MS)
            opened
        }.onFailure {
            runCatching { socket.close() }
        }.getOrThrow().also {
            connection = it
            connectedEndpoint = config.endpoint
        }
    }

    private fun disconnect() {
        connection?.close()
        connection = null
        connectedEndpoint = null
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 5_000
        const val AUTH_TIMEOUT_MS = 60_000
        const val COMMAND_TIMEOUT_MS = 30_000
    }
}

// ADB transport commands: each is its four ASCII letters read as a little-endian int.
internal const val A_CNXN = 0x4e584e43
internal const val A_AUTH = 0x48545541
internal const val A_OPEN = 0x4e45504f
internal const val A_OKAY = 0x59414b4f
internal const val A_CLSE = 0x45534c43
internal const val A_WRTE = 0x45545257

/**
 * ASN.1 DigestInfo header for a SHA-1 hash. adbd verifies the token signature as RSA/SHA-1 over
 * the token, so this goes in front of the raw 20-byte token before a NONEwithRSA signature.
 */
internal val SHA1_DIGEST_INFO_PREFIX = byteArrayOf(
    0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
)

/**
 * Version from which a peer may send and skip the payload checksum.
 */
private const val ADB_VERSION_SKIP_CHECKSUM = 0x01000001

/**
 * adbd only reads 2048-bit keys: the blob has a fixed 64-word modulus.
 */
private const val ADB_RSA_MODULUS_BYTES = 256

internal fun adbProtocolSkipsChecksum(version: Int): Boolean = version >= ADB_VERSION_SKIP_CHECKSUM

/**
 * The unsigned byte sum of the payload, or 0 when the negotiated version skips checksums.
 */
internal fun adbPayloadChecksum(payload: ByteArray, skipChecksum: Boolean): Int =
    if (skipChecksum) 0 else payload.sumOf { it.toInt() and 0xff }

/**
 * Accepts 0 as well as the byte sum, because a device past ADB_VERSION_SKIP_CHECKSUM sends 0.
 */
internal fun isValidAdbPayloadChecksum(checksum: Int, payload: ByteArray): Boolean =
    checksum == 0 || checksum == adbPayloadChecksum(payload, skipChecksum = false)

/**
 * The key in adbd's adb_keys format: the mincrypt RSAPublicKey struct (word count, n0inv, modulus,
 * R^2 mod n, exponent; all little-endian) in base64, then a user@host comment. The caller adds the
 * trailing NUL.
 */
internal fun adbPublicKey(publicKey: PublicKey): String {
    val rsaKey = publicKey as RSAPublicKey
    val modulus = rsaKey.modulus
    val wordBase = BigInteger.ONE.shiftLeft(32)
    // n0inv = -1 / n mod 2^32, used by adbd's Montgomery multiplication.
    val n0inv = wordBase.subtract(modulus.mod(wordBase).modInverse(wordBase))
    val rr = BigInteger.ONE.shiftLeft(ADB_RSA_MODULUS_BYTES * 8 * 2).mod(modulus)
    val blob = ByteBuffer.allocate(4 + 4 + ADB_RSA_MODULUS_BYTES * 2 + 4)
        .order(ByteOrder.LITTLE_ENDIAN)
        .putInt(ADB_RSA_MODULUS_BYTES / 4)
        .putInt(n0inv.toInt())
        .put(modulus.toLittleEndianBytes(ADB_RSA_MODULUS_BYTES))
        .put(rr.toLittleEndianBytes(ADB_RSA_MODULUS_BYTES))
        .putInt(rsaKey.publicExponent.toInt())
        .array()
    return Base64.encodeToString(blob, Base64.NO_WRAP) + " dalravex@companion"
}

/**
 * Little-endian words of little-endian bytes are just the whole number little-endian.
 */
private fun BigInteger.toLittleEndianBytes(size: Int): ByteArray {
    // toByteArray() is big-endian and may carry a leading sign byte.
    val bigEndian = toByteArray().takeLast(size)
    return ByteArray(size) { index -> bigEndian.getOrElse(bigEndian.size - 1 - index) { 0 } }
}

/**
 * Reads exactly length bytes; a stream that ends first means the device closed the connection.
 */
internal fun InputStream.readFully(length: Int): ByteArray {
    val buffer = ByteArray(length)
    var offset = 0
    while (offset < length) {
        val read = read(buffer, offset, length - offset)
        if (read < 0) throw EOFException("ADB connection closed.")
        offset += read
    }
    return buffer
}
