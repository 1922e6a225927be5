package ai.dalravex.companion.ui

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts setup secrets with an AES-GCM key that never leaves the Android keystore. The stored
 * form is "iv:ciphertext", both Base64 without line breaks, so one preference string holds both.
 * Failures come back as a failed Result rather than throwing.
 */
internal class SetupFormCrypto {
    fun encrypt(value: String): Result<String> = runCatching {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied, so the provider picks a fresh one for every value.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        "${encode(cipher.iv)}:${encode(encrypted)}"
    }

    fun decrypt(encoded: String): Result<String> = runCatching {
        val iv = encoded.substringBefore(':', missingDelimiterValue = "")
        require(iv.isNotBlank()) { "Not an encrypted setup value." }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(GCM_TAG_BITS, decode(iv)))
        String(cipher.doFinal(decode(encoded.substringAfter(':'))), Charsets.UTF_8)
    }

    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // Reusing the alias keeps values saved earlier decryptable.
        (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    private fun encode(value: ByteArray): String = Base64.encodeToString(value, Base64.NO_WRAP)

    private fun decode(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "dalravex_setup_form"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_BITS = 128
    }
}
