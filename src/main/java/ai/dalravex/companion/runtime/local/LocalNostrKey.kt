/*
 * Turns user-entered Nostr keys into lowercase 64-character hex, and turns hex back into bech32
 * npub or nsec strings. Both normalizers trim and lowercase the input and accept plain hex first.
 * Otherwise they decode bech32, check the prefix, and require exactly 32 bytes. A private key is
 * kept only if a key pair can be derived from it.
 */
package ai.dalravex.companion.runtime.local

object LocalNostrKey {
    fun normalizePublicKey(input: String): String? {
        val clean = input.trim().lowercase()
        if (clean.matches(Regex("[0-9a-f]{64}"))) {
            return clean
        }
        if (!clean.startsWith("npub1")) {
            return null
        }

        val decoded = Bech32.decode(clean) ?: return null
        if (decoded.hrp != "npub") {
            return null
        }

        // Regroup 5-bit bech32 words into bytes; a key must be exactly 32 bytes.
        val bytes = convertBits(decoded.data, 5, 8, false)
        return bytes.takeIf { it.size == 32 }?.toByteArray()?.toHex()
    }

    fun normalizePrivateKey(input: String): String? {
        val clean = input.trim().lowercase()
        val hex =
            when {
                clean.matches(Regex("[0-9a-f]{64}")) -> clean
                clean.startsWith("nsec1") -> {
                    val decoded = Bech32.decode(clean) ?: return null
                    if (decoded.hrp != "nsec") {
                        return null
                    }
                    val bytes = convertBits(decoded.data, 5, 8, false)
                    bytes.takeIf { it.size == 32 }?.toByteArray()?.toHex()
                }
                else -> null
            }
        // Rejects well-formed hex that fromPrivateKey turns down, so a 32-byte value outside the
        // valid secret range yields null.
        return hex?.takeIf { LocalNostrKeyPair.fromPrivateKey(it) != null }
    }

    /**
     * The 32 bytes are regrouped into 5-bit words, with the last word padded, before bech32
     * encoding; nsec below works the same way.
     */
    fun npub(publicKeyHex: String): String =
        Bech32.encode("npub", convertBits(publicKeyHex.hexToBytes().toList(), 8, 5, true))

    fun nsec(privateKeyHex: String): String =
        Bech32.encode("nsec", convertBits(privateKeyHex.hexToBytes().toList(), 8, 5, true))

    fun short(key: String): String {
        val clean = normalizePublicKey(key) ?: key
        // Keeps short or unparseable values whole. A normalized 64-character key becomes 8 + 3 + 4
        // = 15 characters, its head and tail joined by three dots.
        return if (clean.length <= 14) {
            clean
        } else {
            "${clean.take(8)}...${clean.takeLast(4)}"
        }
    }
}
