/*
 * Stores the built-in ADB settings and an RSA authorization key pair in private SharedPreferences.
 * load and save pass settings through with host and port fallbacks, and saveStatus records each
 * connection check. keyPair returns the stored pair or creates one. The private half is written as
 * AES-GCM ciphertext under an Android Keystore key, and the public half as Base64 X.509 bytes. One
 * lock guards every public read and write, and the private key helpers run only inside keyPair's
 * lock.
 */
package ai.dalravex.companion.runtime.local

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class LocalAdbStore(context: Context) {
    /**
     * Uses the application context rather than the one passed in. Every value lives in the
     * "local_adb" preferences file.
     */
    private val prefs = context.applicationContext.getSharedPreferences("local_adb", Context.MODE_PRIVATE)
    private val lock = Any()

    /**
     * A missing or blank host reads as 127.0.0.1. An out-of-range port is clamped, so a stored 0
     * reads as 1 and 70000 as 65535.
     */
    fun load(): LocalAdbConfig = synchronized(lock) {
        LocalAdbConfig(
            enabled = prefs.getBoolean(KEY_ENABLED, false),
            host = prefs.getString(KEY_HOST, "127.0.0.1").orEmpty().ifBlank { "127.0.0.1" },
            port = prefs.getInt(KEY_PORT, 5555).coerceIn(1, 65535),
            lastVerifiedAt = prefs.getLong(KEY_LAST_VERIFIED_AT, 0L),
            lastStatus = prefs.getString(KEY_LAST_STATUS, "").orEmpty(),
        )
    }

    /**
     * save applies the same fallbacks as load, so a saved config reloads unchanged unless its host
     * was blank or its port was out of range.
     */
    fun save(config: LocalAdbConfig) {
        synchronized(lock) {
            prefs.edit()
                .putBoolean(KEY_ENABLED, config.enabled)
                .putString(KEY_HOST, config.host.ifBlank { "127.0.0.1" })
                .putInt(KEY_PORT, config.port.coerceIn(1, 65535))
                .putLong(KEY_LAST_VERIFIED_AT, config.lastVerifiedAt)
                .putString(KEY_LAST_STATUS, config.lastStatus)
                .apply()
        }
    }

    /**
     * A verified check stamps the current time and enables the endpoint. An unverified check
     * writes 0, which drops pairedDeviceCount to 0 but leaves enabled as it was.
     */
    fun saveStatus(message: String, verified: Boolean) {
        synchronized(lock) {
            prefs.edit()
                .putString(KEY_LAST_STATUS, message)
                .putLong(KEY_LAST_VERIFIED_AT, if (verified) System.currentTimeMillis() else 0L)
                .apply {
                    // This block is Kotlin's scope apply on the editor; the Editor.apply() call
                    // after it is what writes the batch.
                    if (verified) {
                        putBoolean(KEY_ENABLED, true)
                    }
                }
                .apply()
        }
    }

    /**
     * The store keeps one endpoint, so this is 1 once that endpoint is enabled and has passed a
     * check (a failed check clears lastVerifiedAt), otherwise 0.
     */
    fun pairedDeviceCount(): Int = load().let { config ->
        if (config.enabled && config.lastVerifiedAt > 0L) 1 else 0
    }

    /**
     * A pair is rebuilt only when both halves are stored. If either half is missing, a new
     * 2048-bit RSA pair replaces both, and any previously authorized key is lost.
     */
    fun keyPair(): KeyPair = synchronized(lock) {
        val privateBytes = privateKeyBytes()
        val publicEncoded = prefs.getString(KEY_PUBLIC_X509, null)
        if (privateBytes != null && !publicEncoded.isNullOrBlank()) {
            val factory = KeyFactory.getInstance("RSA")
            return@synchronized KeyPair(
                factory.generatePublic(X509EncodedKeySpec(decodeBase64(publicEncoded))),
                factory.generatePrivate(PKCS8EncodedKeySpec(privateBytes)),
            )
        }
        val generated = KeyPairGenerator.getInstance("RSA").apply {
            initialize(2048)
        }.generateKeyPair()
        savePrivateKeyBytes(generated.private.encoded)
        prefs.edit().putString(KEY_PUBLIC_X509, encodeBase64(generated.public.encoded)).apply()
        generated
    }

    // A private key that cannot be decrypted clears the whole stored pair.
    // Cleartext PKCS#8 bytes under the legacy key are re-encrypted, then the cleartext copy is removed.
    private fun privateKeyBytes(): ByteArray? {
        val encrypted = prefs.getString(KEY_PRIVATE_PKCS8_ENCRYPTED, null)
        val iv = prefs.getString(KEY_PRIVATE_PKCS8_IV, null)
        // Decryption runs only when both the ciphertext and the IV are present; otherwise only the
        // legacy cleartext entry is tried.
        if (!encrypted.isNullOrBlank() && !iv.isNullOrBlank()) {
            runCatching {
                val cipher = Cipher.getInstance(KEYSTORE_TRANSFORMATION)
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    keystoreSecretKey(),
                    GCMParameterSpec(GCM_TAG_BITS, decodeBase64(iv)),
                )
                // runCatching is inline, so this return leaves privateKeyBytes at once with the
                // decrypted PKCS#8 bytes.
                return cipher.doFinal(decodeBase64(encrypted))
            }.onFailure {
                // Clearing also removes the legacy entry, so the lookup below finds nothing. The
                // method then returns null, and keyPair generates a new pair.
                clearStoredKeyPair()
            }
        }
        val legacy = prefs.getString(KEY_PRIVATE_PKCS8, null)?.takeIf { it.isNotBlank() }?.let(::decodeBase64)
        if (legacy != null) {
            savePrivateKeyBytes(legacy)
            prefs.edit().remove(KEY_PRIVATE_PKCS8).apply()
        }
        return legacy
    }

    private fun clearStoredKeyPair() {
        prefs.edit()
            .remove(KEY_PRIVATE_PKCS8)
            .remove(KEY_PRIVATE_PKCS8_ENCRYPTED)
            .remove(KEY_PRIVATE_PKCS8_IV)
            .remove(KEY_PUBLIC_X509)
            .putString(
                KEY_LAST_STATUS,
                "ADB authorization key was reset. Re-authorize built-in ADB, then test again.",
            )
            .putLong(KEY_LAST_VERIFIED_AT, 0L)
            .apply()
    }

    private fun savePrivateKeyBytes(value: ByteArray) {
        val cipher = Cipher.getInstance(KEYSTORE_TRANSFORMATION)
        // No IV is passed, so the cipher picks a fresh one for each encryption. It is read back
        // from cipher.iv and stored beside the ciphertext because decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, keystoreSecretKey())
        val encrypted = cipher.doFinal(value)
        prefs.edit()
            .putString(KEY_PRIVATE_PKCS8_ENCRYPTED, encodeBase64(encrypted))
            .putString(KEY_PRIVATE_PKCS8_IV, encodeBase64(cipher.iv))
            .remove(KEY_PRIVATE_PKCS8)
            .apply()
    }

    /**
     * Returns the AES key under KEYSTORE_ALIAS and creates it on first use. The key is limited to
     * GCM without padding and needs no user authentication.
     */
    private fun keystoreSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // An alias whose entry is not a secret key is treated like a missing one.
        val existing = (keyStore.getEntry(KEYSTORE_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey
        if (existing != null) return existing

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(false)
                .build()
        )
        return generator.generateKey()
    }

    private fun decodeBase64(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)

    private fun encodeBase64(value: ByteArray): String = Base64.encodeToString(value, Base64.NO_WRAP)

    /**
     * These strings are the stored preference keys. Renaming one makes existing values
     * unreachable, and load then falls back to its defaults.
     */
    private companion object {
        const val KEY_ENABLED = "enabled"
        const val KEY_HOST = "host"
        const val KEY_PORT = "port"
        const val KEY_LAST_VERIFIED_AT = "last_verified_at"
        const val KEY_LAST_STATUS = "last_status"
        const val KEY_PRIVATE_PKCS8_ENCRYPTED = "private_pkcs8_encrypted"
        const val KEY_PRIVATE_PKCS8_IV = "private_pkcs8_iv"
        const val KEY_PRIVATE_PKCS8 = "private_pkcs8"
        const val KEY_PUBLIC_X509 = "public_x509"
        const val KEYSTORE_ALIAS = "dalravex_local_adb_auth"
        const val KEYSTORE_TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_BITS = 128
    }
}
