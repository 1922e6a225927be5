/*
 * Creates and validates secp256k1 key pairs held as hex strings, and forwards Schnorr signing and
 * verification to Secp256k1. Both constructors accept a secret only in the range 1 to N minus 1.
 * They take the public key from Secp256k1.publicKeyX and format both keys with toFixedHex.
 */
package ai.dalravex.companion.runtime.local

import java.math.BigInteger

data class LocalNostrKeyPair(
    val privateKeyHex: String,
    val publicKeyHex: String,
) {
    companion object {
        fun generate(): LocalNostrKeyPair {
            // Rejection sampling: a draw outside 1..N-1, or one with no public key, is thrown away
            // and redrawn, so the loop returns only a usable secret.
            while (true) {
                val secretBytes = ByteArray(32)
                secureRandom.nextBytes(secretBytes)
                // Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or more cannot
                // make the secret negative.
                val secret = BigInteger(1, secretBytes)
                if (secret > BigInteger.ZERO && secret < Secp256k1.N) {
                    val publicKey = Secp256k1.publicKeyX(secret) ?: continue
                    return LocalNostrKeyPair(
                        privateKeyHex = secret.toFixedHex(),
                        publicKeyHex = publicKey.toFixedHex(),
                    )
                }
            }
        }

        fun fromPrivateKey(privateKeyHex: String): LocalNostrKeyPair? {
            val secret = hexToBigInteger(privateKeyHex) ?: return null
            if (secret <= BigInteger.ZERO || secret >= Secp256k1.N) {
                return null
            }

            val publicKey = Secp256k1.publicKeyX(secret) ?: return null
            // The stored private key is rebuilt from the parsed number with toFixedHex rather than
            // copied from the argument.
            return LocalNostrKeyPair(
                privateKeyHex = secret.toFixedHex(),
                publicKeyHex = publicKey.toFixedHex(),
            )
        }

        fun sign(
            messageHashHex: String,
            privateKeyHex: String,
        ): String? = Secp256k1.signSchnorr(messageHashHex, privateKeyHex)

        fun verify(
            messageHashHex: String,
            publicKeyHex: String,
            signatureHex: String,
        ): Boolean =
            Secp256k1.verifySchnorr(
                messageHashHex = messageHashHex,
                publicKeyHex = publicKeyHex,
                signatureHex = signatureHex,
            )
    }
}
