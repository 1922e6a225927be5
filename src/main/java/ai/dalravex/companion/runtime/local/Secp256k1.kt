package ai.dalravex.companion.runtime.local

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

internal object Secp256k1 {
    private data class Point(val x: BigInteger, val y: BigInteger)

    val P: BigInteger = hexToBigInteger(
        "fffffffffffffffffffffffffffffffffffffffffffffffffffffffefffffc2f",
    )!!

    val N: BigInteger = hexToBigInteger(
        "fffffffffffffffffffffffffffffffebaaedce6af48a03bbfd25e8cd0364141",
    )!!

    private val G = Point(
        x = hexToBigInteger("79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798")!!,
        y = hexToBigInteger("483ada7726a3c4655da4fbfc0e1108a8fd17b448a68554199c47d08ffb10d4b8")!!,
    )

    private val TWO: BigInteger = BigInteger.valueOf(2)

    /**
     * A key reducing to 0 mod N gives null.
     */
    fun publicKeyX(privateKey: BigInteger): BigInteger? = multiply(G, privateKey)?.x

    // BIP-340 Schnorr signature; returns the 64-byte signature as hex (R.x || s).
    fun signSchnorr(messageHashHex: String, privateKeyHex: String): String? {
        val messageHash = messageHashHex.hexToBytes().takeIf { it.size == 32 } ?: return null
        val rawPrivateKey = hexToBigInteger(privateKeyHex) ?: return null
        if (rawPrivateKey <= BigInteger.ZERO || rawPrivateKey >= N) return null

        val publicPoint = multiply(G, rawPrivateKey) ?: return null
        // BIP-340 keys are x-only, so the key is negated when its point has odd y. The signer then
        // uses the same even-y point a verifier lifts from x.
        val privateKey = if (publicPoint.y.testBit(0)) N - rawPrivateKey else rawPrivateKey
        // Fresh random data masks the key before the nonce is derived, so signing the same message
        // twice gives different signatures.
        val auxRand = ByteArray(32).also { secureRandom.nextBytes(it) }
        val auxHash = taggedHash("BIP0340/aux", auxRand)
        val maskedKey = toFixedBytes(privateKey).zip(auxHash) { key, mask ->
            (key.toInt() xor mask.toInt()).toByte()
        }.toByteArray()
        val nonceHash = taggedHash(
            "BIP0340/nonce",
            maskedKey + toFixedBytes(publicPoint.x) + messageHash,
        )
        val rawNonce = BigInteger(1, nonceHash).mod(N)
        // A zero nonce would make R the point at infinity, so signing fails instead.
        if (rawNonce == BigInteger.ZERO) return null

        val noncePoint = multiply(G, rawNonce) ?: return null
        // The same even-y rule applies to R, which the verifier checks.
        val nonce = if (noncePoint.y.testBit(0)) N - rawNonce else rawNonce
        val challenge = BigInteger(
            1,
            taggedHash(
                "BIP0340/challenge",
                toFixedBytes(noncePoint.x) + toFixedBytes(publicPoint.x) + messageHash,
            ),
        ).mod(N)
        // s = k + e·d mod N. The verifier rebuilds R as s·G − e·P.
        val s = (nonce + challenge * privateKey).mod(N)
        return noncePoint.x.toFixedHex() + s.toFixedHex()
    }

    fun verifySchnorr(
        messageHashHex: String,
        publicKeyHex: String,
        signatureHex: String,
    ): Boolean {
        val messageHash = messageHashHex.hexToBytes().takeIf { it.size == 32 } ?: return false
        val publicKeyX = hexToBigInteger(publicKeyHex) ?: return false
        if (publicKeyX >= P) return false
        val publicPoint = liftX(publicKeyX) ?: return false
        val r = hexToBigInteger(signatureHex.take(64)) ?: return false
        val s = hexToBigInteger(signatureHex.drop(64)) ?: return false
        // This requires exactly 64 hex characters each for r and s, with r below P and s below N.
        if (signatureHex.length != 128 || r >= P || s >= N) return false

        val challenge = BigInteger(
            1,
            taggedHash(
                "BIP0340/challenge",
                toFixedBytes(r) + toFixedBytes(publicKeyX) + messageHash,
            ),
        ).mod(N)
        val noncePoint = add(multiply(G, s), negate(multiply(publicPoint, challenge))) ?: return false
        // A null R (infinity), an odd y, or an x differing from r all reject.
        return !noncePoint.y.testBit(0) && noncePoint.x == r
    }

    // Recovers the point with even y for the given x, or null if x is not on the curve.
    private fun liftX(x: BigInteger): Point? {
        val y2 = (x.modPow(BigInteger.valueOf(3), P) + BigInteger.valueOf(7)).mod(P)
        // Since P ≡ 3 mod 4, y2^((P+1)/4) is a square root whenever one exists. The next line
        // rejects the case where none exists.
        var y = y2.modPow((P + BigInteger.ONE).shiftRight(2), P)
        if (y.modPow(TWO, P) != y2) return null
        if (y.testBit(0)) y = P - y
        return Point(x, y)
    }

    // Affine point addition; null stands for the point at infinity.
    private fun add(a: Point?, b: Point?): Point? {
        if (a == null) return b
        if (b == null) return a

        // a + (−a) is infinity, which also covers doubling a point with y = 0.
        if (a.x == b.x && (a.y + b.y).mod(P) == BigInteger.ZERO) return null

        val slope = if (a.x == b.x && a.y == b.y) {
            BigInteger.valueOf(3) * a.x * a.x * (TWO * a.y).modInverse(P)
        } else {
            (b.y - a.y) * (b.x - a.x).mod(P).modInverse(P)
        }

        val normalizedSlope = slope.mod(P)
        val x = (normalizedSlope * normalizedSlope - a.x - b.x).mod(P)
        val y = (normalizedSlope * (a.x - x) - a.y).mod(P)
        return Point(x, y)
    }

    private fun negate(point: Point?): Point? = point?.let { Point(it.x, (P - it.y).mod(P)) }

    // Double-and-add scalar multiplication.
    private fun multiply(point: Point?, scalar: BigInteger): Point? {
        var result: Point? = null
        var addend = point
        // Reducing mod N is sound because points used here have order N. A scalar of 0 or N yields
        // null (infinity).
        var remaining = scalar.mod(N)
        while (remaining > BigInteger.ZERO) {
            if (remaining.testBit(0)) result = add(result, addend)
            addend = add(addend, addend)
            remaining = remaining.shiftRight(1)
        }
        return result
    }
}

/**
 * One shared generator for key secrets and BIP-340 auxiliary randomness.
 */
internal val secureRandom = SecureRandom()

/**
 * Null for blank input or any character that isn't a hex digit (signs included), so callers can
 * reject malformed keys and signatures.
 */
internal fun hexToBigInteger(hex: String): BigInteger? =
    hex.takeIf { it.isNotEmpty() && it.all { char -> Character.digit(char, 16) >= 0 } }?.let { BigInteger(it, 16) }

/**
 * Malformed hex (odd length or a non-hex character) gives an empty array, which callers reject by
 * its length.
 */
internal fun String.hexToBytes(): ByteArray {
    if (length % 2 != 0 || any { Character.digit(it, 16) < 0 }) return ByteArray(0)
    return ByteArray(length / 2) { index ->
        ((Character.digit(this[index * 2], 16) shl 4) or Character.digit(this[index * 2 + 1], 16)).toByte()
    }
}

internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

internal fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

/**
 * BIP-340 tagged hash: sha256(sha256(tag) || sha256(tag) || data), so hashes made for one purpose
 * can't be replayed as another.
 */
internal fun taggedHash(tag: String, data: ByteArray): ByteArray {
    val tagHash = tag.toByteArray(Charsets.UTF_8).sha256()
    return (tagHash + tagHash + data).sha256()
}

/**
 * The 32-byte big-endian form BIP-340 hashes and serializes. BigInteger.toByteArray may add a sign
 * byte or be shorter, so it is trimmed or left-padded with zeros.
 */
internal fun toFixedBytes(value: BigInteger): ByteArray {
    val raw = value.toByteArray().takeLast(32).toByteArray()
    return ByteArray(32 - raw.size) + raw
}

internal fun BigInteger.toFixedHex(): String = toFixedBytes(this).toHex()
